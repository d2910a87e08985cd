package net.minecraft;

/**
 * Stand-in for Minecraft's Style: the font, colour and boldness of a text.
 */
public record class_2583(class_11719 font, Integer color, Boolean bold) {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(font, color, bold);
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(font, rgb, bold);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(font, color, bold);
    }
}
