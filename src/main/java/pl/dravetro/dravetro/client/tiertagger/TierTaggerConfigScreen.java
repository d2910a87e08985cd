/*
 * Settings screen that lays out a centred column of 220-pixel buttons, each editing one field of
 * the runtime's shared config object in place. A click changes the field, relabels the pressed
 * button from the new value and saves through the runtime, so every change persists at once with
 * no separate apply step. Closing the screen hands control back to the screen it was opened from.
 */
package pl.dravetro.dravetro.client.tiertagger;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.render.TierTaggerText;

@Environment(EnvType.CLIENT)
public class TierTaggerConfigScreen extends class_437 {
    private final class_437 parent;

    public TierTaggerConfigScreen(class_437 parent) {
        super(class_2561.method_43470("TierTagger Config"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The button callbacks capture this config instance, so they edit the very object the
        // runtime returns rather than a copy held by the screen.
        TierTaggerConfig config = TierTaggerRuntime.getInstance().config();

        int buttonWidth = 220;
        // Centres the column: with a screen width of 427, x = 213 - 110 = 103. Rows start a
        // quarter of the way down and advance 24 pixels, a 20-pixel button plus a 4-pixel gap.
        int x = this.field_22789 / 2 - buttonWidth / 2;
        int y = this.field_22790 / 4;

        method_37063(class_4185.method_46430(modeText(config), button -> {
                    cycleMode(config);
                    button.method_25355(modeText(config));
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());
        y += 24;

        method_37063(class_4185.method_46430(toggleText("Enabled", config.enabled), button -> {
                    config.enabled = !config.enabled;
                    button.method_25355(toggleText("Enabled", config.enabled));
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());
        y += 24;

        method_37063(class_4185.method_46430(toggleText("Show on tab", config.showOnTab), button -> {
                    config.showOnTab = !config.showOnTab;
                    button.method_25355(toggleText("Show on tab", config.showOnTab));
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());
        y += 24;

        method_37063(class_4185.method_46430(toggleText("Show on nametag", config.showOnNametag), button -> {
                    config.showOnNametag = !config.showOnNametag;
                    button.method_25355(toggleText("Show on nametag", config.showOnNametag));
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());
        y += 24;

        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh interval: " + config.refreshIntervalSeconds + "s"), button -> {
                    // Steps by 5 seconds and wraps after 60 back to 5, so 55 becomes 60 and 60
                    // becomes 5. Any value above 60 also resets to 5, and a value below 60 keeps
                    // its offset, so 3 becomes 8.
                    config.refreshIntervalSeconds = config.refreshIntervalSeconds >= 60 ? 5 : config.refreshIntervalSeconds + 5;
                    button.method_25355(class_2561.method_43470("Refresh interval: " + config.refreshIntervalSeconds + "s"));
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());
        y += 24;

        method_37063(class_4185.method_46430(cacheTtlText(), button -> {
                    // Not a cycle: every click sets the TTL to 15 * 60 = 900 seconds, the same
                    // value the fixed label shows.
                    config.cacheTtlSeconds = 15 * 60;
                    button.method_25355(cacheTtlText());
                    TierTaggerRuntime.getInstance().saveConfig();
                })
                .method_46434(x, y, buttonWidth, 20)
                .method_46431());

        // Done is placed 40 pixels above the bottom edge, independent of how many rows sit above
        // it, and calls the close method below.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(x, this.field_22790 - 40, buttonWidth, 20)
                .method_46431());
    }

    /**
     * Swaps this screen for the parent it was built with.
     */
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    private static class_2561 modeText(TierTaggerConfig config) {
        // Passes the stored category for both arguments of the display-name helper.
        return class_2561.method_43470("Mode: " + TierTaggerText.displayCategoryName(config.selectedCategory, config.selectedCategory));
    }

    private static class_2561 toggleText(String label, boolean enabled) {
        return class_2561.method_43470(label + ": " + (enabled ? "ON" : "OFF"));
    }

    private static class_2561 cacheTtlText() {
        return class_2561.method_43470("Cache TTL: 15m");
    }

    /**
     * Advances the selection one step forward through the selectable list, wrapping at the end,
     * and does nothing on an empty list. Unlike the runtime's cycleCategory, it writes the field
     * directly instead of going through the config store.
     */
    private static void cycleMode(TierTaggerConfig config) {
        List<String> modes = TierTaggerConfig.selectableCategories();
        if (modes.isEmpty()) {
            return;
        }

        // Compares in normalized form; a stored value missing from the list counts as index 0, so
        // the next press selects the second entry, not the first.
        int index = modes.indexOf(TierTaggerConfig.normalizeCategory(config.selectedCategory));
        if (index < 0) {
            index = 0;
        }

        // With 4 modes at index 3, (3 + 1 + 4) % 4 = 0 wraps to the first.
        int next = (index + 1 + modes.size()) % modes.size();
        config.selectedCategory = modes.get(next);
    }
}
