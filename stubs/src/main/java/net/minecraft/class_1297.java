package net.minecraft;

/**
 * Stand-in for Minecraft's Entity: a position along one axis, enough to measure distances.
 */
public class class_1297 {
    public final double x;
    public boolean removed;

    public class_1297(double x) {
        this.x = x;
    }

    public double method_5858(class_1297 other) {
        return (x - other.x) * (x - other.x);
    }

    public boolean method_31481() {
        return removed;
    }
}
