package pl.dravetro.dravetro.client.tiertagger.model;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;

/**
 * A player's profile on the tier list. Rank and points are null when the API leaves them out.
 */
@Environment(EnvType.CLIENT)
public record TierTaggerProfile(String username, Integer rank, Integer points, String region, List<String> badges, List<TierTaggerTier> tiers) {
    /**
     * Categories are compared after normalizeCategory, so "nodebuff" finds an "npot" tier.
     */
    public Optional<TierTaggerTier> findTierForCategory(String category) {
        String wanted = TierTaggerConfig.normalizeCategory(category);
        return tiers.stream()
            .filter(tier -> TierTaggerConfig.normalizeCategory(tier.category()).equals(wanted))
            .findFirst();
    }
}
