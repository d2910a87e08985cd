package net.minecraft;

/**
 * Stand-in for Minecraft's KeyBinding: a named key that counts its queued presses.
 */
public class class_304 {
    public final String translationKey;
    public final int keyCode;
    public final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        this.translationKey = translationKey;
        this.keyCode = keyCode;
        this.category = category;
    }

    /**
     * True once for each queued press.
     */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void press() {
        timesPressed++;
    }

    /**
     * Stand-in for a key-binding category; its label key is key.category.namespace.path.
     */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }

        public String translationKey() {
            return "key.category." + id.namespace() + "." + id.path();
        }
    }
}
