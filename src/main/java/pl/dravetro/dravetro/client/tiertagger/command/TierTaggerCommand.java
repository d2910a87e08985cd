/*
 * Registers client-side commands under two roots, /tiertagger and /tier, which share one tree
 * built by buildRootCommand. Each handler reads or changes state through the TierTaggerRuntime
 * singleton and answers with chat lines that start with a translated prefix. A bare nick starts an
 * asynchronous profile fetch. Its result is passed back through the client's execute and rendered
 * by sendLookupResult, which leaves the layout to TierTaggerLookupFormatter.
 */
package pl.dravetro.dravetro.client.tiertagger.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.render.TierTaggerText;

/**
 * Client-side commands:
 * - /tiertagger [nick]
 * - /tiertagger cache
 * - /tiertagger config
 * - /tiertagger toggle
 * - /tiertagger mode
 * - /tiertagger status
 */
@Environment(EnvType.CLIENT)
public final class TierTaggerCommand {

    private TierTaggerCommand() {
    }

    /**
     * Each call adds another listener to the event, and each time the event fires, both roots are
     * registered on the given dispatcher.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(buildRootCommand("tiertagger"));
            dispatcher.register(buildRootCommand("tier"));
        });
    }

    /**
     * The literal children and the nick argument are siblings. Brigadier prefers a literal child
     * that matches the input, so /tiertagger cache clears the cache and never looks up a player
     * named cache. word() accepts one unquoted word, so a nick cannot contain spaces.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRootCommand(String name) {
        // With no argument the root shows help; mode on its own cycles the category, and mode
        // followed by a word sets that category.
        return ClientCommandManager.literal(name)
            .executes(context -> showHelp(context.getSource()))
            .then(ClientCommandManager.literal("cache")
                .executes(context -> clearCache(context.getSource())))
            .then(ClientCommandManager.literal("config")
                .executes(context -> openConfig(context.getSource())))
            .then(ClientCommandManager.literal("toggle")
                .executes(context -> toggle(context.getSource())))
            .then(ClientCommandManager.literal("mode")
                .executes(context -> cycleMode(context.getSource()))
                .then(ClientCommandManager.argument("category", StringArgumentType.word())
                    .executes(context -> setMode(
                        context.getSource(),
                        StringArgumentType.getString(context, "category")
                    ))
                )
            )
            .then(ClientCommandManager.literal("status")
                .executes(context -> showStatus(context.getSource())))
            .then(ClientCommandManager.argument("nick", StringArgumentType.word())
                .executes(context -> lookupPlayer(
                    context.getSource(),
                    StringArgumentType.getString(context, "nick")
                )));
    }

    /**
     * Sends six separate lines, one per subcommand, each pairing a literal usage string with a
     * translated description; the usage text always reads /tiertagger, even when the command was
     * run as /tier.
     */
    private static int showHelp(FabricClientCommandSource source) {
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger [nick]")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.lookup")
                .method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger cache")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.cache")
                .method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger config")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.config")
                .method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger toggle")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.toggle")
                .method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger mode [category]")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.mode")
                .method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43470("/tiertagger status")
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.help.status")
                .method_27692(class_124.field_1080)));
        return Command.SINGLE_SUCCESS;
    }

    private static int toggle(FabricClientCommandSource source) {
        // toggleEnabled returns the state after flipping, so the message and its color report the
        // new state.
        boolean enabled = TierTaggerRuntime.getInstance().toggleEnabled();
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43471(enabled
                ? "message.dravetro.tiertagger.enabled"
                : "message.dravetro.tiertagger.disabled")
                .method_27692(enabled ? class_124.field_1060 : class_124.field_1061)));
        return Command.SINGLE_SUCCESS;
    }

    private static int cycleMode(FabricClientCommandSource source) {
        // Advances the selected category by one step and gets back the category now selected; the
        // raw name is passed as both arguments to displayCategoryName.
        String mode = TierTaggerRuntime.getInstance().cycleCategory(1);
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.mode_changed",
                TierTaggerText.displayCategoryName(mode, mode)
            ).method_27692(class_124.field_1075)));
        return Command.SINGLE_SUCCESS;
    }

    private static int setMode(FabricClientCommandSource source, String category) {
        // A false result means the word was rejected; the error then lists selectableCategories
        // joined by commas.
        if (!TierTaggerRuntime.getInstance().setSelectedCategory(category)) {
            String choices = TierTaggerConfig.selectableCategories().stream()
                .collect(Collectors.joining(", "));
            source.sendError(prefix()
                .method_10852(class_2561.method_43469(
                    "message.dravetro.tiertagger.mode_invalid",
                    class_2561.method_43470(category).method_27692(class_124.field_1068),
                    class_2561.method_43470(choices).method_27692(class_124.field_1080)
                ).method_27692(class_124.field_1061)));
            // Returning 0 tells the dispatcher the command did not succeed, unlike the
            // SINGLE_SUCCESS of 1 returned elsewhere.
            return 0;
        }

        String mode = TierTaggerRuntime.getInstance().selectedCategory();
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.mode_changed",
                TierTaggerText.displayCategoryName(mode, mode)
            ).method_27692(class_124.field_1075)));
        return Command.SINGLE_SUCCESS;
    }

    private static int showStatus(FabricClientCommandSource source) {
        // Sends four lines: the enabled flag, the selected mode, the cache entry count and the
        // rate-limit state.
        TierTaggerRuntime runtime = TierTaggerRuntime.getInstance();
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.status.enabled",
                class_2561.method_43471(runtime.config().enabled ? "message.dravetro.tiertagger.enabled" : "message.dravetro.tiertagger.disabled")
            ).method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.status.mode",
                TierTaggerText.displayCategoryName(runtime.selectedCategory(), runtime.selectedCategory())
            ).method_27692(class_124.field_1080)));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.status.cache",
                class_2561.method_43470(String.valueOf(runtime.cacheSize())).method_27692(class_124.field_1068)
            ).method_27692(class_124.field_1080)));
        // YES and NO are literal text, not translated; isApiRateLimited is read twice, once for
        // the word and once for its color.
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.status.rate_limited",
                class_2561.method_43470(runtime.isApiRateLimited() ? "YES" : "NO")
                    .method_27692(runtime.isApiRateLimited() ? class_124.field_1061 : class_124.field_1060)
            ).method_27692(class_124.field_1080)));
        return Command.SINGLE_SUCCESS;
    }

    private static int lookupPlayer(FabricClientCommandSource source, String username) {
        // The checking line goes out at once, and the result follows later as separate messages.
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.checking_tiers",
                class_2561.method_43470(username).method_27692(class_124.field_1068)
            ).method_27692(class_124.field_1080)));

        // The callback may run on a fetch thread, so sending is moved into client.execute; if the
        // future completes exceptionally, thenAccept skips the callback and no result line
        // follows.
        TierTaggerRuntime.getInstance()
            .fetchProfile(username, true)
            .thenAccept(optionalProfile -> {
                class_310 client = class_310.method_1551();
                client.execute(() -> sendLookupResult(source, username, optionalProfile.orElse(null)));
            });

        // Returns success as soon as the fetch has started, so this value never reflects the
        // lookup's own outcome.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Public so other callers can render a finished lookup; a null profile counts as not found.
     */
    public static void sendLookupResult(
        FabricClientCommandSource source,
        String username,
        TierTaggerProfile profile
    ) {
        if (profile == null) {
            // A missing profile during rate limiting gets the rate-limit message in place of the
            // per-name error.
            if (TierTaggerRuntime.getInstance().isApiRateLimited()) {
                source.sendError(prefix()
                    .method_10852(class_2561.method_43471("message.dravetro.tiertagger.rate_limited")
                        .method_27692(class_124.field_1061)));
                return;
            }

            source.sendError(TierTaggerLookupFormatter.formatError(username));
            return;
        }

        // Each formatted line is sent as its own feedback message, header first.
        TierTaggerLookupFormatter.formatSuccess(profile).forEach(source::sendFeedback);
    }

    private static int clearCache(FabricClientCommandSource source) {
        // The count shown in the message is whatever the runtime's clearCache returns.
        int removed = TierTaggerRuntime.getInstance().clearCache();
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43469(
                "message.dravetro.tiertagger.cache_cleared",
                class_2561.method_43470(String.valueOf(removed)).method_27692(class_124.field_1068)
            ).method_27692(class_124.field_1080)));
        return Command.SINGLE_SUCCESS;
    }

    private static int openConfig(FabricClientCommandSource source) {
        class_310 client = class_310.method_1551();
        // The screen is opened inside client.execute, and field_1755 is read when that task runs,
        // not when the command is parsed; the confirmation below is sent without waiting for the
        // screen.
        client.execute(() -> TierTaggerRuntime.getInstance().openConfigScreen(client.field_1755));
        source.sendFeedback(prefix()
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.config_opened")
                .method_27692(class_124.field_1080)));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Built fresh on each call, since every message appends its own parts to the prefix it
     * receives.
     */
    private static class_5250 prefix() {
        return class_2561.method_43471("message.dravetro.tiertagger.prefix")
            .method_27692(class_124.field_1075);
    }
}
