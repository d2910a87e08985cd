/*
 * Turns a fetched profile into chat lines for a player lookup: a header with name, rank, points
 * and region, then one line for each visible tier, sorted by category. Categories that the config
 * hides in the UI are dropped before sorting. formatError builds the single not-found line that
 * the command sends when no profile came back.
 */
package pl.dravetro.dravetro.client.tiertagger.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;
import pl.dravetro.dravetro.client.tiertagger.render.TierTaggerText;

/**
 * Formats detailed player lookup responses used by /tiertagger <username>.
 */
@Environment(EnvType.CLIENT)
public final class TierTaggerLookupFormatter {

    private TierTaggerLookupFormatter() {
    }

    public static List<class_2561> formatSuccess(TierTaggerProfile profile) {
        List<class_2561> lines = new ArrayList<>();
        // A missing rank or missing points show as -, a missing region as ?; the username is used
        // as given.
        String rank = profile.rank() == null ? "-" : profile.rank().toString();
        String points = profile.points() == null ? "-" : profile.points().toString();
        String region = profile.region() == null ? "?" : profile.region();

        lines.add(prefix()
            .method_10852(class_2561.method_43470(profile.username())
                .method_27695(class_124.field_1068, class_124.field_1067))
            .method_10852(class_2561.method_43469("message.dravetro.tiertagger.lookup.header.rank", rank)
                .method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43469("message.dravetro.tiertagger.lookup.header.points", points)
                .method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470("  " + region)
                .method_27692(class_124.field_1080)));

        // Filtering runs before the empty check, so a profile whose only tiers are hidden still
        // gets the no-tiers line.
        List<TierTaggerTier> visibleTiers = profile.tiers().stream()
            .filter(tier -> !TierTaggerConfig.isUiHiddenCategory(tier.category()))
            .toList();

        // In that case the result holds exactly two lines: the header and the no-tiers notice.
        if (visibleTiers.isEmpty()) {
            lines.add(class_2561.method_43471("message.dravetro.tiertagger.lookup.no_tiers")
                .method_27692(class_124.field_1063));
            return lines;
        }

        // Sorted by category key, not by display name or by the order the profile lists them.
        // Example: three tiers with one hidden give a header plus two tier lines.
        visibleTiers.stream()
            .sorted(Comparator.comparing(TierTaggerTier::category))
            .forEach(tier -> {
                // The category key picks the icon and the color, and categoryName is the second
                // argument used for the shown name.
                String modeName = TierTaggerText.displayCategoryName(tier.category(), tier.categoryName());
                // A tier with no value is shown as N/A rather than left out.
                String tierName = tier.tier() == null ? "N/A" : tier.tier();

                class_5250 line = class_2561.method_43470("  - ")
                    .method_27692(class_124.field_1063)
                    .method_10852(TierTaggerText.iconForCategory(tier.category()))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(class_2561.method_43470(modeName)
                        .method_27694(style -> style.method_36139(TierTaggerText.modeColor(tier.category())).method_10982(true)))
                    .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(tierName).method_27692(class_124.field_1068));

                lines.add(line);
            });

        return lines;
    }

    public static class_2561 formatError(String username) {
        // The username sits between two translated halves, so the sentence can be worded around
        // it.
        return prefix()
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.lookup.error.start")
                .method_27692(class_124.field_1061))
            .method_10852(class_2561.method_43470(username).method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43471("message.dravetro.tiertagger.lookup.error.end")
                .method_27692(class_124.field_1080));
    }

    /**
     * Same prefix as the command class, built anew on each call because callers append to it.
     */
    public static class_5250 prefix() {
        return class_2561.method_43471("message.dravetro.tiertagger.prefix")
            .method_27692(class_124.field_1075);
    }
}
