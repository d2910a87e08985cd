/*
 * Tests TierTaggerCacheService over an anonymous TierTaggerApiClient subclass that builds an empty
 * profile for any requested name. Both fetch methods block on the release latch, so a test can
 * hold lookups in flight; a count of 0 lets them through at once. singleFetches counts calls to
 * fetchSingle, which is how a test tells a cache hit or a shared lookup from a new request.
 */
package pl.dravetro.dravetro.client.tiertagger.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pl.dravetro.dravetro.client.tiertagger.api.TierTaggerApiClient;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cache over a client that answers every name at once, or when a test releases it.
 */
class TierTaggerCacheServiceTest {
    private final AtomicInteger singleFetches = new AtomicInteger();
    /**
     * Is volatile because fetch threads read it while a test replaces it with a latch of count 1.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final TierTaggerCacheService cache = new TierTaggerCacheService(new TierTaggerApiClient() {
        @Override
        public Optional<TierTaggerProfile> fetchSingle(String username) {
            singleFetches.incrementAndGet();
            awaitRelease();
            return Optional.of(profile(username));
        }

        @Override
        public Map<String, TierTaggerProfile> fetchBulk(Collection<String> usernames) {
            awaitRelease();
            // Lower-cases keys so the bulk result is keyed like the cache's normalized names.
            return usernames.stream().collect(Collectors.toMap(String::toLowerCase, TierTaggerCacheServiceTest::profile));
        }
    });

    @Test
    void aLookupUnderWayIsShared() throws Exception {
        release = new CountDownLatch(1);
        CompletableFuture<Optional<TierTaggerProfile>> first = cache.getOrFetch("Steve", 60, false);
        // "steve " normalizes to the same key as "Steve", so the lookup already in flight is
        // returned instead of a new one.
        assertSame(first, cache.getOrFetch("steve ", 60, false));
        cache.prefetchBulk(List.of("Alex"), 60);
        // Alex is served by the pending bulk prefetch, so after release only Steve's lookup has
        // called fetchSingle.
        CompletableFuture<Optional<TierTaggerProfile>> alex = cache.getOrFetch("alex", 60, false);
        release.countDown();
        assertEquals("Steve", first.get().orElseThrow().username());
        assertEquals("Alex", alex.get().orElseThrow().username());
        assertEquals(1, singleFetches.get());
    }

    @Test
    void entriesExpireAfterTheirTtl() throws Exception {
        cache.getOrFetch("Steve", 1, false).get();
        // "STEVE" finds the entry cached by the previous line, so fetchSingle is still called only
        // once.
        cache.getOrFetch("STEVE", 1, false).get();
        assertEquals(1, singleFetches.get());
        Thread.sleep(1100);
        assertTrue(cache.getCached("steve").isEmpty());
    }

    @Test
    void theCacheKeepsAtMostFiveHundredEntriesDroppingTheEarliestExpiry() throws Exception {
        // first gets a 1-second TTL, the earliest expiry of all. The 500 entries that follow make
        // 501, so first is the one evicted to keep the size at 500.
        cache.getOrFetch("first", 1, false).get();
        for (int i = 0; i < 500; i++) {
            cache.getOrFetch("player" + i, 60, false).get();
        }
        assertEquals(500, cache.size());
        assertTrue(cache.getCached("first").isEmpty());
        assertTrue(cache.getCached("player499").isPresent());
    }

    private void awaitRelease() {
        try {
            release.await();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    private static TierTaggerProfile profile(String username) {
        return new TierTaggerProfile(username, null, null, null, List.of(), List.of());
    }
}
