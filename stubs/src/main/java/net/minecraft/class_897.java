package net.minecraft;

/**
 * Stand-in for Minecraft's EntityRenderer: the name tag drawn above an entity, null for none.
 */
public class class_897 {
    public class_2561 method_62426(class_1297 entity) {
        return entity instanceof class_742 player ? class_2561.method_43470(player.method_7334().name()) : null;
    }
}
