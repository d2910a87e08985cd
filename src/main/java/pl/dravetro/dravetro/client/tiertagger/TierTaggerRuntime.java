/*
 * Process-wide singleton that owns the config store, the tier API client and a profile cache built
 * on that client, and exposes config, cache and formatting operations to callers. On each eligible
 * client tick it bulk-prefetches tiers for every name in the player list at the configured
 * interval and empties the whole cache every 48 hours. Name decoration only reads the cache: a
 * name without a cached tier comes back unchanged and triggers a fetch request, so tiers appear on
 * later calls. A join resets both timers and a disconnect empties the cache.
 */
package pl.dravetro.dravetro.client.tiertagger;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

import pl.dravetro.dravetro.client.tiertagger.api.TierTaggerApiClient;
import pl.dravetro.dravetro.client.tiertagger.cache.TierTaggerCacheService;
import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerGameProfileCompat;
import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfigStore;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;
import pl.dravetro.dravetro.client.tiertagger.render.TierTaggerText;

@Environment(EnvType.CLIENT)
public final class TierTaggerRuntime {
    private static final TierTaggerRuntime INSTANCE = new TierTaggerRuntime();
    /**
     * 48 hours in milliseconds: 48 * 60 * 60 * 1000 = 172,800,000.
     */
    private static final long AUTO_CACHE_CLEAR_MILLIS = 48L * 60L * 60L * 1000L;

    private final TierTaggerConfigStore configStore = new TierTaggerConfigStore();
    private final TierTaggerApiClient apiClient = new TierTaggerApiClient();
    private final TierTaggerCacheService cacheService = new TierTaggerCacheService(apiClient);

    /**
     * Earliest time of the next bulk prefetch; 0 means it is due on the next eligible tick.
     */
    private long nextBulkRefreshAtMillis;
    /**
     * Deadline of the periodic full cache clear; 0 means not yet scheduled, and tick then
     * schedules it.
     */
    private long nextAutoCacheClearAtMillis;

    private TierTaggerRuntime() {
    }

    public static TierTaggerRuntime getInstance() {
        return INSTANCE;
    }

    public TierTaggerConfig config() {
        return configStore.config();
    }

    public void saveConfig() {
        configStore.save();
    }

    public boolean toggleEnabled() {
        TierTaggerConfig config = config();
        config.enabled = !config.enabled;
        configStore.save();
        return config.enabled;
    }

    public void cycleCategory() {
        cycleCategory(1);
    }

    /**
     * A negative direction steps back one, while zero or positive steps forward one, wrapping at
     * both ends; an unknown stored category counts as index 0. The return value is read back from
     * the config after the store has set it.
     */
    public String cycleCategory(int direction) {
        TierTaggerConfig config = config();
        List<String> categories = TierTaggerConfig.selectableCategories();
        if (categories.isEmpty()) {
            return config.selectedCategory;
        }

        int index = categories.indexOf(TierTaggerConfig.normalizeCategory(config.selectedCategory));
        if (index < 0) {
            index = 0;
        }

        int step = direction < 0 ? -1 : 1;
        // With 3 categories at index 0 and step -1: (0 - 1 + 3) % 3 = 2, the last entry.
        int next = (index + step + categories.size()) % categories.size();
        configStore.setSelectedCategory(categories.get(next));
        configStore.save();
        return config().selectedCategory;
    }

    /**
     * Accepts the category only if its normalized form is selectable; otherwise nothing is stored
     * or saved and false is returned.
     */
    public boolean setSelectedCategory(String category) {
        String normalized = TierTaggerConfig.normalizeCategory(category);
        if (!TierTaggerConfig.selectableCategories().contains(normalized)) {
            return false;
        }

        configStore.setSelectedCategory(normalized);
        configStore.save();
        return true;
    }

    public String selectedCategory() {
        return config().selectedCategory;
    }

    public void onJoinWorld() {
        // Zeroing the deadline makes the first eligible tick prefetch at once.
        nextBulkRefreshAtMillis = 0L;
        nextAutoCacheClearAtMillis = System.currentTimeMillis() + AUTO_CACHE_CLEAR_MILLIS;
    }

    public void onDisconnect() {
        cacheService.clear();
    }

    public void tick(class_310 client) {
        // While disabled or outside a world nothing here runs, so a cache clear that came due
        // meanwhile fires on the first eligible tick.
        if (!config().enabled || client.field_1724 == null || client.method_1562() == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Covers ticks before any join event was seen, scheduling the first clear 48 hours out.
        if (nextAutoCacheClearAtMillis == 0L) {
            nextAutoCacheClearAtMillis = now + AUTO_CACHE_CLEAR_MILLIS;
        }

        if (now >= nextAutoCacheClearAtMillis) {
            cacheService.clear();
            nextAutoCacheClearAtMillis = now + AUTO_CACHE_CLEAR_MILLIS;
        }

        // Inside the refresh interval only the prefetch is skipped; the cache-clear check above
        // still runs on every eligible tick.
        if (now < nextBulkRefreshAtMillis) {
            return;
        }

        // Collects player-list names and drops null or empty ones; duplicates are passed on as
        // they are.
        Collection<String> usernames = client.method_1562().method_2880().stream()
                .map(class_640::method_2966)
                .map(TierTaggerGameProfileCompat::name)
                .filter(value -> value != null && !value.isEmpty())
                .toList();

        cacheService.prefetchBulk(usernames, config().cacheTtlSeconds);
        // The interval has a floor of 3 seconds, so a configured 0 or 1 still waits 3 s; with 10
        // the next prefetch comes 10,000 ms later.
        nextBulkRefreshAtMillis = now + Math.max(3, config().refreshIntervalSeconds) * 1000L;
    }

    public Optional<TierTaggerProfile> getCachedProfile(String username) {
        return cacheService.getCached(username);
    }

    public void requestProfile(String username) {
        cacheService.getOrFetch(username, config().cacheTtlSeconds, false);
    }

    public CompletableFuture<Optional<TierTaggerProfile>> fetchProfile(String username, boolean forceRefresh) {
        return cacheService.getOrFetch(username, config().cacheTtlSeconds, forceRefresh);
    }

    public boolean isApiRateLimited() {
        return apiClient.isRateLimitedNow();
    }

    public class_2561 decorateForTab(class_2561 baseName, String username) {
        if (!config().enabled || !config().showOnTab) {
            return baseName;
        }
        return decorate(baseName, username);
    }

    public class_2561 decorateForNameTag(class_2561 baseName, String username) {
        if (!config().enabled || !config().showOnNametag) {
            return baseName;
        }
        return decorate(baseName, username);
    }

    public int clearCache() {
        // Returns the entry count taken before clearing.
        int before = cacheService.size();
        cacheService.clear();
        return before;
    }

    public int cacheSize() {
        return cacheService.size();
    }

    public void openConfigScreen(@Nullable class_437 parent) {
        class_310 client = class_310.method_1551();
        client.method_1507(new TierTaggerConfigScreen(parent));
    }

    public class_2561 formatAllTiers(TierTaggerProfile profile) {
        // Builds a line of the form "name | rank #4 | points 120 | region X | ...", where a null
        // rank or null points show "-" and a null region shows "?".
        String rank = profile.rank() == null ? "-" : profile.rank().toString();
        String points = profile.points() == null ? "-" : profile.points().toString();
        String region = profile.region() == null ? "?" : profile.region();
        class_2561 headline = class_2561.method_43470(profile.username()
                + " | rank #" + rank
                + " | points " + points
                + " | region " + region);

        if (profile.tiers().isEmpty()) {
            return headline.method_27661().method_10852(class_2561.method_43470(" | no tiers"));
        }

        // Tiers are sorted by category name and joined as "category:tier" pairs separated by ", ";
        // the orElse is reached only on an empty list, which is already handled above.
        String tiers = profile.tiers().stream()
                .sorted(Comparator.comparing(TierTaggerTier::category))
                .map(tier -> tier.category() + ":" + tier.tier())
                .reduce((left, right) -> left + ", " + right)
                .orElse("no tiers");

        return headline.method_27661().method_10852(class_2561.method_43470(" | " + tiers));
    }

    private class_2561 decorate(class_2561 baseName, String username) {
        // Prefer the selected category, then fall back to peak and overall tiers.
        Optional<TierTaggerTier> selectedTier = getCachedProfile(username)
                .flatMap(profile -> profile.findTierForCategory(config().selectedCategory)
                        .or(() -> profile.findTierForCategory("peak"))
                        .or(() -> profile.findTierForCategory("all")));

        if (selectedTier.isPresent()) {
            return TierTaggerText.appendTier(baseName, selectedTier.get());
        }

        // On a miss a non-forced fetch is requested and the plain name is returned now. This also
        // happens whenever a cached profile lacks all three categories.
        requestProfile(username);
        return baseName;
    }
}
