package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_355;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_897;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stand-in for the game client. It loads the mods from fabric.mod.json as Fabric Loader does,
 * applies their RETURN-injecting mixins where the game calls the targets, runs the client loop at
 * 20 ticks a second and takes a player's input a line at a time:
 * /command, join NAME@DISTANCE..., leave, key G, tab, nametags, screen, click N, esc, wait MS, quit.
 * Options: --username NAME, --gameDir DIR, --datagen.
 */
public final class Main {
    private final class_310 client = class_310.method_1551();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    /**
     * Mixin handlers by "target class.method".
     */
    private final Map<String, List<Method>> handlers = new HashMap<>();
    private final String username;
    private final Consumer<String> out;
    private final FabricClientCommandSource source;
    private class_437 shownScreen;
    private boolean running = true;

    public Main(String username, Consumer<String> out) {
        this.username = username;
        this.out = out;
        this.source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                out.accept("[chat] " + message.getString());
            }

            @Override
            public void sendError(class_2561 message) {
                out.accept("[chat] " + message.getString());
            }
        };
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        if (options.contains("--gameDir")) {
            System.setProperty(FabricLoader.GAME_DIR_PROPERTY, options.get(options.indexOf("--gameDir") + 1));
        }
        if (options.contains("--datagen")) {
            runDatagen(System.out::println);
            return;
        }
        // Without --username the name is always Player; Minecraft's Main adds digits taken from
        // the clock to that default.
        String username = options.contains("--username") ? options.get(options.indexOf("--username") + 1) : "Player";
        Main game = new Main(username, System.out::println);
        game.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis();
        while (game.running) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                try {
                    game.handle(line);
                } catch (Exception exception) {
                    System.out.println("[game] " + line + ": " + exception);
                }
            }
            if (System.currentTimeMillis() >= nextTick) {
                game.tick();
                nextTick = System.currentTimeMillis() + 50;
            }
        }
        System.exit(0);
    }

    /**
     * Runs the fabric-datagen entrypoints instead of the game.
     */
    public static void runDatagen(Consumer<String> out) throws Exception {
        for (String entrypoint : entrypoints(readJson("fabric.mod.json"), "fabric-datagen")) {
            // Nothing is generated: each entrypoint gets a fresh generator whose packs are only
            // counted, while Fabric API goes on to run the packs' providers and write their
            // output.
            FabricDataGenerator generator = new FabricDataGenerator();
            ((DataGeneratorEntrypoint) create(entrypoint)).onInitializeDataGenerator(generator);
            out.accept("[datagen] " + entrypoint + " created " + generator.packs.size() + " pack(s)");
        }
    }

    /**
     * Loads the mod: its lang file, main then client entrypoints, its mixins, then fires the client
     * command registration once.
     */
    public void start() throws Exception {
        JsonObject mod = readJson("fabric.mod.json");
        String id = mod.get("id").getAsString();
        // Only this mod's en_us file is loaded; the game merges the lang files of every loaded mod
        // and resource pack for the chosen language.
        readJson("assets/" + id + "/lang/en_us.json").entrySet()
                .forEach(entry -> class_5250.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
        for (String entrypoint : entrypoints(mod, "main")) {
            ((ModInitializer) create(entrypoint)).onInitialize();
        }
        for (String entrypoint : entrypoints(mod, "client")) {
            ((ClientModInitializer) create(entrypoint)).onInitializeClient();
        }
        // Mixins are read only after the entrypoints have run; under Fabric Loader they are set up
        // before any entrypoint class loads.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            loadMixins(config.getAsString());
        }
        // This fires once, into one dispatcher kept for the whole run; Fabric API fires it with a
        // fresh dispatcher whenever a server sends its command tree.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        });

        out.accept("[game] loaded " + id + ": main " + entrypoints(mod, "main") + ", client " + entrypoints(mod, "client")
                + ", mixins " + handlers.keySet().stream().sorted().toList());
        out.accept("[game] commands: " + dispatcher.commandNames().stream().map(name -> "/" + name).toList());
        for (class_304 binding : KeyBindingHelper.KEY_BINDINGS) {
            out.accept("[key] " + (char) binding.keyCode + ": " + translate(binding.category.translationKey())
                    + " / " + translate(binding.translationKey));
        }
        out.accept("[game] listeners: tick " + ClientTickEvents.END_CLIENT_TICK.listenerCount()
                + ", join " + ClientPlayConnectionEvents.JOIN.listenerCount()
                + ", disconnect " + ClientPlayConnectionEvents.DISCONNECT.listenerCount());
    }

    /**
     * Handles one line of input on the client thread.
     */
    public void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException exception) {
                // A line that no client command matches ends here; in the game, Fabric API passes
                // an unknown command on to the server.
                out.accept("[chat] " + exception.getMessage());
            }
        } else {
            switch (words[0]) {
                case "join" -> join(Arrays.copyOfRange(words, 1, words.length));
                case "leave" -> leave();
                case "key" -> KeyBindingHelper.KEY_BINDINGS.stream()
                        .filter(binding -> binding.keyCode == Character.toUpperCase(words[1].charAt(0)))
                        .forEach(class_304::press);
                case "tab" -> {
                    for (class_640 entry : client.method_1562().method_2880()) {
                        class_2561 name = applyMixins(class_355.class, "method_1918", new class_355().method_1918(entry), entry);
                        out.accept("[tab] " + name.getString());
                    }
                }
                case "nametags" -> {
                    for (class_742 player : client.field_1687.method_18456()) {
                        if (player != client.field_1724) {
                            class_2561 name = applyMixins(class_897.class, "method_62426", new class_897().method_62426(player), player);
                            out.accept("[nametag] " + (name == null ? "-" : name.getString()));
                        }
                    }
                }
                case "screen" -> {
                    out.accept("[screen] " + client.field_1755.title.getString());
                    for (int i = 0; i < client.field_1755.buttons.size(); i++) {
                        out.accept("[button " + (i + 1) + "] " + client.field_1755.buttons.get(i).getMessage().getString());
                    }
                }
                case "click" -> client.field_1755.buttons.get(Integer.parseInt(words[1]) - 1).press();
                case "esc" -> client.field_1755.method_25419();
                case "wait" -> {
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                    while (System.currentTimeMillis() < end) {
                        tick();
                        Thread.sleep(50);
                    }
                }
                case "quit" -> running = false;
                case "" -> {
                }
                default -> out.accept("[game] unknown input: " + line);
            }
        }
        reportScreen();
    }

    /**
     * One client tick: the queued tasks, then the END_CLIENT_TICK listeners.
     */
    public void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        reportScreen();
    }

    private void join(String[] players) {
        client.field_1724 = new class_746(profile(username), (message, overlay) ->
                out.accept((overlay ? "[actionbar] " : "[chat] ") + message.getString()));
        List<class_742> inWorld = new ArrayList<>(List.of(client.field_1724));
        for (String player : players) {
            String[] nameAndDistance = player.split("@");
            double distance = nameAndDistance.length > 1 ? Double.parseDouble(nameAndDistance[1]) : 0;
            inWorld.add(new class_742(profile(nameAndDistance[0]), distance));
        }
        client.field_1687 = new class_638(inWorld);
        client.networkHandler = new class_634(inWorld.stream().map(player -> new class_640(player.method_7334())).toList());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, new PacketSender() {
        }, client);
        out.accept("[game] joined a server with " + inWorld.size() + " players");
    }

    private void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
        client.field_1724 = null;
        client.field_1687 = null;
        client.networkHandler = null;
        out.accept("[game] left the server");
    }

    private void reportScreen() {
        if (client.field_1755 != shownScreen) {
            shownScreen = client.field_1755;
            out.accept(shownScreen == null ? "[screen] closed" : "[screen] opened " + shownScreen.title.getString());
        }
    }

    /**
     * Calls each @Inject(at = @At("RETURN")) handler of target.method with the call's arguments and
     * a CallbackInfoReturnable holding the result, and returns what the handlers leave in it.
     */
    @SuppressWarnings("unchecked")
    private <R> R applyMixins(Class<?> target, String method, R returned, Object... args) throws Exception {
        // Handlers run only where this class calls applyMixins, and only RETURN injections are
        // kept; Mixin weaves them into the target's bytecode, so every call of the target runs
        // them.
        for (Method handler : handlers.getOrDefault(target.getName() + "." + method, List.of())) {
            CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, handler.getAnnotation(Inject.class).cancellable(), returned);
            Object[] callArgs = Arrays.copyOf(args, args.length + 1);
            callArgs[args.length] = callback;
            handler.invoke(handler.getDeclaringClass().getDeclaredConstructor().newInstance(), callArgs);
            returned = callback.getReturnValue();
        }
        return returned;
    }

    private void loadMixins(String configName) throws Exception {
        JsonObject config = readJson(configName);
        // Mixin also reads a server list from the config; this loop reads only mixins and client.
        for (String side : List.of("mixins", "client")) {
            if (!config.has(side)) {
                continue;
            }
            for (JsonElement name : config.getAsJsonArray(side)) {
                String className = config.get("package").getAsString() + "." + name.getAsString();
                ClassNode node = new ClassNode();
                try (InputStream in = resource(className.replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                // @Mixin is kept in the class file only, so its targets are read from there.
                for (AnnotationNode annotation : node.invisibleAnnotations) {
                    if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                        // Only the classes in @Mixin's value are taken, not the class names that
                        // Mixin also accepts in targets.
                        List<?> targets = (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1);
                        addHandlers(Class.forName(className), targets);
                    }
                }
            }
        }
    }

    private void addHandlers(Class<?> mixin, List<?> targets) {
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("RETURN"))) {
                continue;
            }
            handler.setAccessible(true);
            for (Object target : targets) {
                for (String method : inject.method()) {
                    handlers.computeIfAbsent(((Type) target).getClassName() + "." + method, key -> new ArrayList<>()).add(handler);
                }
            }
        }
    }

    private static String translate(String key) {
        return class_2561.method_43471(key).getString();
    }

    private static GameProfile profile(String name) {
        // The id hashes the bare name, unlike the game's offline ids, which hash OfflinePlayer:
        // followed by the name.
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonElement list = mod.getAsJsonObject("entrypoints").get(kind);
        // Only plain class-name strings are read; Fabric Loader also accepts entry objects with an
        // adapter, and references to fields or methods.
        return list == null ? List.of() : list.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Main.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing resource " + name);
        }
        return in;
    }

    private static JsonObject readJson(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
