package pl.dravetro.dravetro.client.tiertagger.render;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerFontCompat;
import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;

/**
 * Names, icons and colours of the categories, and the tier shown after a player's name.
 */
@Environment(EnvType.CLIENT)
public final class TierTaggerText {
    /**
     * assets/dravetro/font/tiertagger_icons.json: one private-use glyph per default category, from
     * U+E000 in DEFAULT_CATEGORIES order.
     */
    private static final class_2960 ICON_FONT = class_2960.method_60655("dravetro", "tiertagger_icons");
    private static final Map<String, Mode> MODES = Map.ofEntries(
        Map.entry("peak", new Mode("Peak", 0xFFD700)),
        Map.entry("sword", new Mode("Sword", 0x55FFFF)),
        Map.entry("mace", new Mode("Mace", 0xAAAAAA)),
        Map.entry("axe", new Mode("Axe", 0x55FF55)),
        Map.entry("uhc", new Mode("UHC", 0xFF5555)),
        Map.entry("smp", new Mode("SMP", 0x5555FF)),
        Map.entry("diamondsmp", new Mode("Diamond SMP", 0x55FFAA)),
        Map.entry("npot", new Mode("NethPot", 0xAA00AA)),
        Map.entry("guilds", new Mode("Guilds", 0xFFAA00)),
        Map.entry("ogvanilla", new Mode("OG Vanilla", 0xFFFF55)),
        Map.entry("vanilla", new Mode("Vanilla", 0xFF55FF)),
        Map.entry("potpvp", new Mode("Pot PvP", 0xFF55AA))
    );

    private TierTaggerText() {
    }

    /**
     * Aliases count after normalizing; any other category gives the fallback.
     */
    public static String displayCategoryName(String category, String fallback) {
        Mode mode = MODES.get(TierTaggerConfig.normalizeCategory(category));
        return mode == null ? fallback : mode.name();
    }

    /**
     * An empty text for a category without a glyph.
     */
    public static class_5250 iconForCategory(String category) {
        int index = TierTaggerConfig.DEFAULT_CATEGORIES.indexOf(TierTaggerConfig.normalizeCategory(category));
        if (index < 0) {
            return class_2561.method_43470("");
        }
        return TierTaggerFontCompat.iconGlyphText(String.valueOf((char) (0xE000 + index)), ICON_FONT);
    }

    /**
     * White for a category without a colour of its own.
     */
    public static int modeColor(String category) {
        Mode mode = MODES.get(TierTaggerConfig.normalizeCategory(category));
        return mode == null ? 0xFFFFFF : mode.color();
    }

    /**
     * A copy of the name, then a space, the category's icon and the tier in the category's colour.
     */
    public static class_2561 appendTier(class_2561 baseName, TierTaggerTier tier) {
        String label = tier.tier() == null ? "N/A" : tier.tier();
        return baseName.method_27661()
            .method_10852(class_2561.method_43470(" "))
            .method_10852(iconForCategory(tier.category()))
            .method_10852(class_2561.method_43470(" " + label)
                .method_27694(style -> style.method_36139(modeColor(tier.category()))));
    }

    @Environment(EnvType.CLIENT)
    private record Mode(String name, int color) {
    }
}
