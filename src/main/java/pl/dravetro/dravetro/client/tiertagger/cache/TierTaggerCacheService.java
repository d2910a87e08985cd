/*
 * Caches tier profiles under trimmed, lower-cased names and fetches missing ones on a two-thread
 * pool. getOrFetch returns a live cache hit, or else joins or starts one fetch per name.
 * prefetchBulk fetches up to 50 stale names in one request and parks placeholder futures in the
 * same in-flight map, so the two paths do not fetch a registered name twice. Both paths store
 * results through put, which evicts the entry that expires first once 500 are held, and both bound
 * lifetimes with effectiveTtl.
 */
package pl.dravetro.dravetro.client.tiertagger.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import pl.dravetro.dravetro.client.tiertagger.api.TierTaggerApiClient;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;

/**
 * In-memory cache of player profiles with background async fetching.
 */
@Environment(EnvType.CLIENT)
public class TierTaggerCacheService {

    /**
     * Upper bound on stored entries: put evicts entries until the map is below this size before it
     * adds one.
     */
    private static final int MAX_CACHE_ENTRIES = 500;
    /**
     * Ceiling on any entry's lifetime, whatever the configured value or the client's
     * recommendation says.
     */
    private static final int MAX_EFFECTIVE_TTL_SECONDS = 60;

    private final TierTaggerApiClient apiClient;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Keyed by normalize(name). Expired entries stay until they are evicted or overwritten, so
     * size() can count them.
     */
    private final Map<String, CachedEntry> cache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Optional<TierTaggerProfile>>> inFlight = new ConcurrentHashMap<>();

    public TierTaggerCacheService(TierTaggerApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public Optional<TierTaggerProfile> getCached(String username) {
        String key = normalize(username);
        CachedEntry entry = cache.get(key);
        // An entry is still valid at the exact millisecond it expires, and isStale uses the
        // opposite comparison, so the two always agree.
        if (entry != null && entry.expiresAt >= System.currentTimeMillis()) {
            return Optional.of(entry.profile);
        }
        return Optional.empty();
    }

    public CompletableFuture<Optional<TierTaggerProfile>> getOrFetch(String username, int cacheTtlSeconds, boolean forceRefresh) {
        String key = normalize(username);
        // The request keeps the caller's case while the key is lower-cased; a null name is sent as
        // an empty string.
        String requestUsername = username == null ? "" : username.trim();

        // forceRefresh skips only this cache check, so a forced call still joins a fetch that is
        // already in flight for the name.
        if (!forceRefresh) {
            Optional<TierTaggerProfile> cached = getCached(key);
            if (cached.isPresent()) {
                return CompletableFuture.completedFuture(cached);
            }
        }

        // Concurrent calls for the same normalized name share one future, so only one fetch runs
        // per name. The TTL of the first caller applies. The entry is removed on another thread:
        // a fetch that ends at once would otherwise remove it from inside computeIfAbsent.
        return inFlight.computeIfAbsent(key, ignored ->
            CompletableFuture.supplyAsync(() -> apiClient.fetchSingle(requestUsername), executor)
                .thenApply(optionalProfile -> {
                    // Only found profiles are stored; an empty result is returned but not cached,
                    // so the next call fetches again.
                    optionalProfile.ifPresent(profile -> put(key, profile, effectiveTtl(cacheTtlSeconds)));
                    return optionalProfile;
                })
                .whenCompleteAsync((ignoredResult, ignoredError) -> inFlight.remove(key))
        );
    }

    public CompletableFuture<Void> prefetchBulk(Collection<String> usernames, int cacheTtlSeconds) {
        // distinct compares raw names, before normalizing. The limit caps one bulk request at 50
        // names; the names beyond it are not fetched by this call.
        List<String> toFetch = usernames.stream()
            .filter(name -> name != null && !name.isBlank())
            .filter(name -> isStale(normalize(name)))
            .filter(name -> !inFlight.containsKey(normalize(name)))
            .distinct()
            .limit(50)
            .toList();

        if (toFetch.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Placeholders are registered before the task starts, so getOrFetch calls made meanwhile
        // wait on them instead of fetching each name again. They are kept here too, so a clear()
        // meanwhile cannot leave them uncompleted.
        Map<String, CompletableFuture<Optional<TierTaggerProfile>>> placeholders = new HashMap<>();
        for (String username : toFetch) {
            placeholders.put(username, new CompletableFuture<>());
            inFlight.put(normalize(username), placeholders.get(username));
        }

        // The returned future completes, normally or with fetchBulk's exception, only after the
        // finally block has completed every placeholder.
        return CompletableFuture.runAsync(() -> {
            try {
                // put normalizes these keys again, so the case used by the bulk result does not
                // matter.
                Map<String, TierTaggerProfile> fetched = apiClient.fetchBulk(toFetch);
                for (Map.Entry<String, TierTaggerProfile> entry : fetched.entrySet()) {
                    put(entry.getKey(), entry.getValue(), effectiveTtl(cacheTtlSeconds));
                }
            } finally {
                // Complete the placeholders so callers waiting on them are released
                placeholders.forEach((username, pending) -> {
                    // The two-argument remove drops the mapping only while it still points at this
                    // placeholder, so a newer fetch for the same name stays registered.
                    inFlight.remove(normalize(username), pending);
                    // Names missing from the bulk result, or evicted in the meantime, complete
                    // with an empty Optional; placeholders complete normally even when fetchBulk
                    // threw.
                    pending.complete(getCached(username));
                });
            }
        }, executor);
    }

    public void clear() {
        cache.clear();
        inFlight.clear();
    }

    public int size() {
        return cache.size();
    }

    private boolean isStale(String username) {
        CachedEntry entry = cache.get(username);
        return entry == null || entry.expiresAt < System.currentTimeMillis();
    }

    private void put(String username, TierTaggerProfile profile, int ttlSeconds) {
        trimCacheIfNeeded();
        // Multiplying by 1000L keeps the product in long, and a TTL of 0 or less still lives one
        // second. Example: ttl 30 at time T gives T + 30000.
        long expiresAt = System.currentTimeMillis() + (Math.max(1, ttlSeconds) * 1000L);
        cache.put(normalize(username), new CachedEntry(profile, expiresAt));
    }

    /**
     * Takes the smallest of the configured value, the client's recommended TTL and 60, then raises
     * the result to at least 1. Example: configured 300 with hint 120 gives 60; configured 300
     * with hint 20 gives 20; configured 0 gives 1.
     */
    private int effectiveTtl(int configuredTtlSeconds) {
        int serverHint = apiClient.recommendedCacheTtlSeconds();
        return Math.max(1, Math.min(Math.min(configuredTtlSeconds, serverHint), MAX_EFFECTIVE_TTL_SECONDS));
    }

    private void trimCacheIfNeeded() {
        // Each pass scans every entry for the earliest expiry, so already-expired entries go
        // first, at a cost linear in the map size for each removal.
        while (cache.size() >= MAX_CACHE_ENTRIES) {
            Optional<Map.Entry<String, CachedEntry>> oldest = cache.entrySet().stream()
                .min(Map.Entry.comparingByValue((left, right) -> Long.compare(left.expiresAt(), right.expiresAt())));
            // The scan finds nothing only if the map was emptied between the size check and the
            // stream.
            if (oldest.isEmpty()) {
                return;
            }
            cache.remove(oldest.get().getKey());
        }
    }

    private static String normalize(String username) {
        // Null maps to the empty key, so every null name shares one entry.
        return username == null ? "" : username.trim().toLowerCase();
    }

    @Environment(EnvType.CLIENT)
    private record CachedEntry(TierTaggerProfile profile, long expiresAt) {
    }
}
