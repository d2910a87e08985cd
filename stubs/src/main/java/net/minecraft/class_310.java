package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for Minecraft's MinecraftClient: player, world, server connection, open screen, and
 * the tasks queued for the client thread.
 */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_634 networkHandler;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs on the client thread the tasks queued so far.
     */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
