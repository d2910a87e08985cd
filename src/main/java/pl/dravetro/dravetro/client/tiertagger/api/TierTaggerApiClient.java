/*
 * Looks up tier profiles for player names over an HTTP JSON endpoint, either one name per request
 * or many names in one request, and turns the JSON into TierTaggerProfile records. Every request
 * first passes canPerformRequest, a one-minute window limiter. That limiter also honours a
 * back-off deadline that onServerRateLimit sets when the server answers 429, and both share
 * limiterLock. Each response also updates the recommended cache TTL from its Cache-Control
 * max-age. Bodies are unwrapped from several envelope shapes before parsing, and network, status
 * and parse failures return an empty Optional or empty map instead of throwing.
 */
package pl.dravetro.dravetro.client.tiertagger.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;

/**
 * The limiter and TTL live in instance fields, so the per-minute cap and back-off apply per
 * instance, not across instances.
 */
@Environment(EnvType.CLIENT)
public class TierTaggerApiClient {
    /**
     * The system property dravetro.tiertagger.endpoint points the lookups at another server.
     */
    private static final String ENDPOINT = System.getProperty("dravetro.tiertagger.endpoint", "https://tiertagger-api.example/functions/v1/tier-tagger");
    private static final Logger LOGGER = LoggerFactory.getLogger("DraveTro-TierTagger");
    /**
     * With 60, the 61st call inside one window is refused without sending anything.
     */
    private static final int CLIENT_RATE_LIMIT_PER_MINUTE = 60;
    /**
     * Used until a usable max-age arrives, and also the upper bound for any header value.
     */
    private static final int FALLBACK_TTL_SECONDS = 60;
    /**
     * Applied to the lower-cased header, so "Max-Age=30" matches as well.
     */
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

    /**
     * Only the connect step is bounded here; each request sets its own overall timeout, 6 s for
     * single lookups and 8 s for bulk.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * Guards the three limiter fields below; the TTL field is volatile instead and is never read
     * under this lock.
     */
    private final Object limiterLock = new Object();
    /**
     * Zero means no window has been opened yet, so the first canPerformRequest call opens one.
     */
    private long requestWindowStartMillis;
    private int requestWindowCount;
    /**
     * Epoch milliseconds before which every request is refused; onServerRateLimit only ever moves
     * it later.
     */
    private long rateLimitedUntilMillis;
    private volatile int recommendedCacheTtlSeconds = FALLBACK_TTL_SECONDS;

    public boolean isRateLimitedNow() {
        synchronized (this.limiterLock) {
            return System.currentTimeMillis() < this.rateLimitedUntilMillis;
        }
    }

    public int recommendedCacheTtlSeconds() {
        // Read without locking; the stored value stays between 1 and 60 because updates ignore
        // non-positive max-age and are capped at FALLBACK_TTL_SECONDS.
        return Math.max(1, this.recommendedCacheTtlSeconds);
    }

    /**
     * Null or blank names return empty without using a limiter slot, but a miss can cost two slots
     * because the retry is a second request.
     */
    public Optional<TierTaggerProfile> fetchSingle(String username) {
        String trimmed = username == null ? "" : username.trim();
        if (trimmed.isBlank()) {
            return Optional.empty();
        }

        Optional<TierTaggerProfile> firstAttempt = this.fetchSingleOnce(trimmed);
        if (firstAttempt.isPresent()) {
            return firstAttempt;
        }

        // Retry with the lower-case name when the exact spelling gave no result
        String lowerCase = trimmed.toLowerCase(Locale.ROOT);
        // "Steve" missing leads to a second try as "steve"; if "steve" misses, no retry is sent
        // because the lower-cased name is identical.
        if (!lowerCase.equals(trimmed)) {
            return this.fetchSingleOnce(lowerCase);
        }

        return firstAttempt;
    }

    private Optional<TierTaggerProfile> fetchSingleOnce(String username) {
        if (!this.canPerformRequest()) {
            return Optional.empty();
        }

        try {
            // Encoding keeps spaces, '&' or '=' in a name from breaking the query string.
            String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8);
            URI uri = URI.create(ENDPOINT + "?username=" + encodedUsername);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(6))
                    .header("Accept", "application/json")
                    .header("User-Agent", "DraveTro-TierTaggerFabric/1.0")
                    .GET()
                    .build();
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Runs before the status check, so headers on 429 or error responses can also change
            // the TTL.
            updateTtlFromHeaders(response);

            // Setting the back-off makes later calls stop at canPerformRequest until Retry-After
            // has passed.
            if (response.statusCode() == 429) {
                this.onServerRateLimit(response);
                LOGGER.warn("TierTagger single request rate-limited (username={})", username);
                return Optional.empty();
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                LOGGER.warn("TierTagger single request failed (status={} username={})", response.statusCode(), username);
                return Optional.empty();
            }

            JsonElement root = JsonParser.parseString(response.body());
            if (!root.isJsonObject()) {
                return Optional.empty();
            }

            JsonObject rootObject = root.getAsJsonObject();
            JsonObject payload = unwrapSinglePayload(rootObject);
            // The requested name becomes the profile's username when the payload has no username
            // field.
            return Optional.ofNullable(parseProfile(payload, username));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that send cleared, so code further up can still see it.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("TierTagger single request exception for username={}: {}", username, exception.toString());
            return Optional.empty();
        }
    }

    /**
     * The collection must not be null; an empty one returns at once without spending a limiter
     * slot, and results are keyed by lower-cased username.
     */
    public Map<String, TierTaggerProfile> fetchBulk(Collection<String> usernames) {
        if (usernames.isEmpty()) {
            return Map.of();
        }
        if (!this.canPerformRequest()) {
            return Map.of();
        }

        try {
            // Names are encoded one by one and then joined with raw commas, so a comma inside a
            // name becomes %2C and cannot be read as a separator; ["A b","c"] gives "A+b,c".
            String csv = usernames.stream()
                    .map(name -> URLEncoder.encode(name, StandardCharsets.UTF_8))
                    .reduce((left, right) -> left + "," + right)
                    .orElse("");

            // The whole list travels in one URL and costs one limiter slot, however many names it
            // holds.
            URI uri = URI.create(ENDPOINT + "?bulk=" + csv);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(8))
                    .header("Accept", "application/json")
                    .header("User-Agent", "DraveTro-TierTaggerFabric/1.0")
                    .GET()
                    .build();
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            updateTtlFromHeaders(response);

            if (response.statusCode() == 429) {
                this.onServerRateLimit(response);
                LOGGER.warn("TierTagger bulk request rate-limited (size={})", usernames.size());
                return Map.of();
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                LOGGER.warn("TierTagger bulk request failed (status={} size={})", response.statusCode(), usernames.size());
                return Map.of();
            }

            JsonElement root = JsonParser.parseString(response.body());
            if (!root.isJsonObject()) {
                return Map.of();
            }

            Map<String, TierTaggerProfile> result = new HashMap<>();
            JsonElement bulkPayload = unwrapBulkPayload(root.getAsJsonObject());
            if (bulkPayload.isJsonObject()) {
                JsonObject rootObject = bulkPayload.getAsJsonObject();
                // In the object form each key is a name, passed as the fallback username for
                // entries that lack one.
                for (Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }

                    TierTaggerProfile profile = parseProfile(entry.getValue().getAsJsonObject(), entry.getKey());
                    if (profile != null) {
                        // Lower-casing allows case-insensitive lookup; two profiles differing only
                        // in case overwrite each other, last one wins.
                        result.put(profile.username().toLowerCase(Locale.ROOT), profile);
                    }
                }
            } else if (bulkPayload.isJsonArray()) {
                JsonArray profiles = bulkPayload.getAsJsonArray();
                for (JsonElement profileElement : profiles) {
                    if (!profileElement.isJsonObject()) {
                        continue;
                    }

                    // The array form has no key to fall back on, so entries without a username
                    // field are stored under "unknown".
                    TierTaggerProfile profile = parseProfile(profileElement.getAsJsonObject(), "unknown");
                    if (profile != null) {
                        result.put(profile.username().toLowerCase(Locale.ROOT), profile);
                    }
                }
            }

            return result;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Map.of();
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("TierTagger bulk request exception for size={}: {}", usernames.size(), exception.toString());
            return Map.of();
        }
    }

    /**
     * Missing fields get defaults: null rank and points, region "unknown". Non-primitive badges
     * and non-object tiers are skipped, and both lists end up unmodifiable copies.
     */
    @Nullable
    private TierTaggerProfile parseProfile(JsonObject object, String fallbackUsername) {
        String username = getAsString(object, "username", fallbackUsername);
        Integer rank = getAsInteger(object, "rank");
        Integer points = getAsInteger(object, "points");
        String region = getAsString(object, "region", "unknown");

        List<String> badges = new ArrayList<>();
        JsonElement badgesElement = object.get("badges");
        if (badgesElement instanceof JsonArray badgesArray) {
            for (JsonElement badgeElement : badgesArray) {
                if (badgeElement.isJsonPrimitive()) {
                    badges.add(badgeElement.getAsString());
                }
            }
        }

        List<TierTaggerTier> tiers = new ArrayList<>();
        JsonElement tiersElement = object.get("tiers");
        if (tiersElement instanceof JsonArray tiersArray) {
            for (JsonElement tierElement : tiersArray) {
                if (!tierElement.isJsonObject()) {
                    continue;
                }

                JsonObject tierObject = tierElement.getAsJsonObject();
                tiers.add(new TierTaggerTier(
                        getAsString(tierObject, "category", "unknown"),
                        getAsString(tierObject, "category_name", "Unknown"),
                        getAsString(tierObject, "tier", "N/A"),
                        Boolean.parseBoolean(getAsString(tierObject, "is_retired", "false")),
                        getAsNullableString(tierObject, "retired_tier")
                ));
            }
        }

        return new TierTaggerProfile(
                username,
                rank,
                points,
                region,
                List.copyOf(badges),
                List.copyOf(tiers)
        );
    }

    // The profile may be the root object itself or wrapped under one of several keys
    private static JsonObject unwrapSinglePayload(JsonObject rootObject) {
        // For {"data":{"username":"x"}} the root has none of the profile keys, so the loop below
        // tries "data" and returns the inner object.
        if (looksLikeProfile(rootObject)) {
            return rootObject;
        }

        for (String key : List.of("data", "result", "profile", "player")) {
            JsonElement nested = rootObject.get(key);
            if (nested != null && nested.isJsonObject() && looksLikeProfile(nested.getAsJsonObject())) {
                return nested.getAsJsonObject();
            }
        }

        // If no key holds a profile, the root is parsed anyway, giving a profile with the fallback
        // username and empty lists.
        return rootObject;
    }

    private static JsonElement unwrapBulkPayload(JsonObject rootObject) {
        // The first key holding an object or array wins, and a key holding a primitive is passed
        // over; without a match the root itself is read as a name-to-profile map.
        for (String key : List.of("data", "results", "players")) {
            JsonElement nested = rootObject.get(key);
            if (nested == null || nested.isJsonNull()) {
                continue;
            }
            if (nested.isJsonObject() || nested.isJsonArray()) {
                return nested;
            }
        }

        return rootObject;
    }

    private static boolean looksLikeProfile(JsonObject object) {
        return object.has("username")
                || object.has("tiers")
                || object.has("badges");
    }

    // Fixed one-minute window limiter, also blocked while the server asked us to back off
    private boolean canPerformRequest() {
        long now = System.currentTimeMillis();

        synchronized (this.limiterLock) {
            // The back-off check comes first, so calls refused during back-off do not use up
            // window slots.
            if (now < this.rateLimitedUntilMillis) {
                return false;
            }

            // With a window opened at t=0, up to 60 calls succeed until t=59999; at t=60000 the
            // window restarts and the count goes back to zero.
            if (this.requestWindowStartMillis == 0L || (now - this.requestWindowStartMillis) >= 60_000L) {
                this.requestWindowStartMillis = now;
                this.requestWindowCount = 0;
            }

            if (this.requestWindowCount >= CLIENT_RATE_LIMIT_PER_MINUTE) {
                return false;
            }

            this.requestWindowCount++;
            return true;
        }
    }

    private void onServerRateLimit(HttpResponse<String> response) {
        // A missing or non-integer Retry-After, such as the HTTP-date form, falls back to 60 s,
        // and zero or negative values still wait 1 s.
        int retryAfterSeconds = parseRetryAfterSeconds(response).orElse(60);
        long until = System.currentTimeMillis() + Math.max(1, retryAfterSeconds) * 1000L;

        synchronized (this.limiterLock) {
            // Taking the max keeps the later deadline when several 429 responses arrive close
            // together.
            this.rateLimitedUntilMillis = Math.max(this.rateLimitedUntilMillis, until);
        }
    }

    // Follows the server's max-age, capped at the fallback TTL
    private void updateTtlFromHeaders(HttpResponse<String> response) {
        Optional<String> cacheControl = response.headers().firstValue("Cache-Control");
        if (cacheControl.isEmpty()) {
            return;
        }

        // find rather than matches lets max-age sit anywhere: "public, max-age=30" gives 30, while
        // max-age=300 is capped to 60.
        Matcher matcher = MAX_AGE_PATTERN.matcher(cacheControl.get().toLowerCase(Locale.ROOT));
        if (!matcher.find()) {
            return;
        }

        try {
            // A digit string too long for an int throws here and is ignored, so the previous TTL
            // stays.
            int maxAge = Integer.parseInt(matcher.group(1));
            // max-age=0 is ignored, keeping the previous TTL rather than disabling caching.
            if (maxAge > 0) {
                this.recommendedCacheTtlSeconds = Math.min(maxAge, FALLBACK_TTL_SECONDS);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private static Optional<Integer> parseRetryAfterSeconds(HttpResponse<String> response) {
        Optional<String> value = response.headers().firstValue("Retry-After");
        if (value.isEmpty()) {
            return Optional.empty();
        }

        try {
            // Only plain integer seconds are accepted; surrounding spaces are trimmed first.
            return Optional.of(Integer.parseInt(value.get().trim()));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static String getAsString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // Numbers and booleans come back as their text, while objects and multi-element arrays
        // throw, which callers catch as RuntimeException.
        return element.getAsString();
    }

    @Nullable
    private static String getAsNullableString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    @Nullable
    private static Integer getAsInteger(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            // A numeric string such as "12" still parses, while "abc" or a non-primitive ends up
            // as null through the catch.
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
