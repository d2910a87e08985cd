package net.minecraft;

/**
 * Stand-in for Minecraft's PlayerListHud (the tab list): the name it draws for an entry.
 */
public class class_355 {
    public class_2561 method_1918(class_640 entry) {
        return class_2561.method_43470(entry.method_2966().name());
    }
}
