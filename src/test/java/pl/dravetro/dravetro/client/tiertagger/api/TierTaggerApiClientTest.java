/*
 * Checks TierTaggerApiClient's parsing, retries, rate limits and cache hints against one local
 * HttpServer. That server answers every request with the status, body and headers last stored by
 * answer, and logs each raw query in QUERIES. reset restores a 200 answer carrying PROFILE and
 * builds a new client before each test, so request counts and back-off from one test do not reach
 * the next.
 */
package pl.dravetro.dravetro.client.tiertagger.api;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client against a local server that answers what each test sets.
 */
class TierTaggerApiClientTest {
    /**
     * rank is a string and badges mixes a string with a number, so the first test checks that "12"
     * is read as 12 and 1 as "1".
     */
    private static final String PROFILE = "{\"username\": \"Steve\", \"rank\": \"12\", \"points\": 310, \"region\": \"EU\", \"badges\": [\"a\", 1],"
        + " \"tiers\": [{\"category\": \"sword\", \"category_name\": \"Sword\", \"tier\": \"HT1\", \"is_retired\": true, \"retired_tier\": \"HT2\"}]}";
    private static final List<String> QUERIES = new CopyOnWriteArrayList<>();
    /**
     * These fields are volatile because the server's threads read them while the test thread
     * changes them through answer.
     */
    private static volatile int status;
    private static volatile String body;
    private static volatile Map<String, String> headers;

    private TierTaggerApiClient client;

    @BeforeAll
    static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            QUERIES.add(exchange.getRequestURI().getRawQuery());
            // Headers are added before sendResponseHeaders, because they are sent with the status
            // line.
            headers.forEach(exchange.getResponseHeaders()::add);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // A raw query, rather than a decoded one, is stored so the test can see how the client
        // encodes names.
        System.setProperty("dravetro.tiertagger.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @BeforeEach
    void reset() {
        QUERIES.clear();
        answer(200, PROFILE, Map.of());
        client = new TierTaggerApiClient();
    }

    @Test
    void singleLookupReadsBareAndWrappedProfiles() {
        assertEquals(new TierTaggerProfile("Steve", 12, 310, "EU", List.of("a", "1"), List.of(new TierTaggerTier("sword", "Sword", "HT1", true, "HT2"))),
            client.fetchSingle("Steve").orElseThrow());
        // The same profile must also be found when wrapped under any of these four keys.
        for (String wrapper : List.of("data", "result", "profile", "player")) {
            answer(200, "{\"" + wrapper + "\": " + PROFILE + "}", Map.of());
            assertEquals(1, client.fetchSingle("Steve").orElseThrow().tiers().size());
        }
        // A null is_retired is read as not retired.
        answer(200, PROFILE.replace("true", "null"), Map.of());
        assertFalse(client.fetchSingle("Steve").orElseThrow().tiers().get(0).retired());
    }

    @Test
    void bulkLookupReadsObjectsAndArraysKeyedInLowerCase() {
        answer(200, "{\"Steve\": " + PROFILE + ", \"count\": 1}", Map.of());
        // Keys come back lower-cased. The "count" field is not taken as a profile, and the comma
        // inside "a,b" is sent as %2C so it stays inside one name.
        assertEquals(Set.of("steve"), client.fetchBulk(List.of("Steve", "a,b")).keySet());
        assertEquals("bulk=Steve,a%2Cb", QUERIES.get(0));
        // Inside a "results" array, the non-object 5 is skipped.
        answer(200, "{\"results\": [" + PROFILE + ", 5]}", Map.of());
        assertEquals(Set.of("steve"), client.fetchBulk(List.of("Steve")).keySet());
    }

    @Test
    void aMissIsRetriedInLowerCaseOnce() {
        answer(404, "{}", Map.of());
        assertTrue(client.fetchSingle(" Steve ").isEmpty());
        assertTrue(client.fetchSingle("alex").isEmpty());
        // " Steve " is trimmed and, after the 404, retried once as "steve"; "alex" is already
        // lower case, so it is sent only once.
        assertEquals(List.of("username=Steve", "username=steve", "username=alex"), QUERIES);
    }

    @Test
    void serverBackOffBlocksRequestsUntilRetryAfterPasses() throws Exception {
        answer(429, "{}", Map.of("Retry-After", "1"));
        assertTrue(client.fetchBulk(List.of("Steve")).isEmpty());
        assertTrue(client.isRateLimitedNow());
        answer(200, PROFILE, Map.of());
        // During the back-off the client returns empty without sending anything, which keeps
        // QUERIES at 1.
        assertTrue(client.fetchSingle("steve").isEmpty());
        assertEquals(1, QUERIES.size());
        Thread.sleep(1100);
        assertTrue(client.fetchSingle("steve").isPresent());
    }

    @Test
    void atMostSixtyRequestsGoOutInAMinute() {
        for (int i = 0; i < 60; i++) {
            assertTrue(client.fetchSingle("steve").isPresent());
        }
        // The 61st request, single or bulk, is refused locally without reaching the server, and
        // this limit does not count as a server rate limit.
        assertTrue(client.fetchSingle("steve").isEmpty());
        assertTrue(client.fetchBulk(List.of("steve")).isEmpty());
        assertEquals(60, QUERIES.size());
        assertFalse(client.isRateLimitedNow());
    }

    @Test
    void cacheControlMaxAgeSetsTheRecommendedTtlUpToSixtySeconds() {
        // Max-Age is matched case-insensitively, giving 20. A 404 carrying max-age=0 leaves 20 in
        // place, and 300 is capped at 60.
        answer(200, PROFILE, Map.of("Cache-Control", "public, Max-Age=20"));
        client.fetchSingle("steve");
        assertEquals(20, client.recommendedCacheTtlSeconds());
        answer(404, "{}", Map.of("Cache-Control", "max-age=0"));
        client.fetchSingle("steve");
        assertEquals(20, client.recommendedCacheTtlSeconds());
        answer(200, PROFILE, Map.of("Cache-Control", "max-age=300"));
        client.fetchSingle("steve");
        assertEquals(60, client.recommendedCacheTtlSeconds());
    }

    private static void answer(int newStatus, String newBody, Map<String, String> newHeaders) {
        status = newStatus;
        body = newBody;
        headers = newHeaders;
    }
}
