package pl.dravetro.dravetro.client.tiertagger.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * One tier of a player, as the API lists it.
 */
@Environment(EnvType.CLIENT)
public record TierTaggerTier(String category, String categoryName, String tier, boolean retired, @Nullable String retiredTier) {
}
