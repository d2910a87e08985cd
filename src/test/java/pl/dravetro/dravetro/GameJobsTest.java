/*
 * Exercises the mod's features end to end, with one game instance shared by the whole class and
 * driven by text lines through game.handle. Each line the game displays is captured in SHOWN.
 * Tier-list requests reach a local HttpServer that logs each query in REQUESTS and hands the
 * exchange to whichever handler is in api, so a test can swap in a failing server. Because the
 * game, the runtime and the config file are shared, reset restores the config fields, the handler
 * and the request log before every test. The play, playUntil and await helpers turn asynchronous
 * lookups into polling with 50 ms waits.
 */
package pl.dravetro.dravetro;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.config.TierTaggerConfig;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerProfile;
import pl.dravetro.dravetro.client.tiertagger.model.TierTaggerTier;
import tierlist.server.TierListServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the mod, played through the stand-in game against the stand-in tier-list server.
 */
class GameJobsTest {
    /**
     * Uses a CopyOnWriteArrayList because lookups finish on other threads while the test thread
     * reads the list. play clears it first, so each call returns only its own output.
     */
    private static final List<String> SHOWN = new CopyOnWriteArrayList<>();
    /**
     * Holds raw query strings as received, for example "username=Steve" or
     * "bulk=Player,Steve,Alex,Herobrine". It is cleared in reset so each test sees only its own
     * requests.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Keeps the normal profile handler so reset can switch api back after a test installs a 429
     * handler.
     */
    private static HttpHandler tierList;
    /**
     * Is volatile because the server's threads read it while test code replaces it.
     */
    private static volatile HttpHandler api;
    /**
     * saved reads the config file under this directory, which checks what was written to disk
     * rather than what is held in memory.
     */
    private static Path gameDir;
    private static Main game;
    private static TierTaggerRuntime runtime;
    /**
     * Holds what game.start printed, copied before any test runs, because play later clears SHOWN.
     */
    private static List<String> startup;
    /**
     * Is captured before the first reset overwrites the config, so the migrated values loaded from
     * the file are still visible.
     */
    private static List<String> statusAtStart;
    private static String configAtStart;

    @BeforeAll
    static void startGame() throws Exception {
        // The game directory property and the config file have to exist before game.start, so that
        // loading migrates "nodebuff" and the 5-second TTL from this file.
        gameDir = Files.createTempDirectory("dravetro-game");
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/dravetro-tiertagger.json"),
            "{\"selectedCategory\": \"nodebuff\", \"cacheTtlSeconds\": 5, \"refreshIntervalSeconds\": 30}");

        tierList = new TierListServer(Path.of("stubs/tierlist-profiles.json"), 30, 0);
        // Port 0 lets the system pick a free port; it is read back below to build the endpoint
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The query is recorded before delegating, so requests that the api handler answers
            // with 429 are counted too.
            REQUESTS.add(exchange.getRequestURI().getQuery());
            api.handle(exchange);
        });
        server.start();
        // The property is set before game.start so the mod sends its requests to this server.
        System.setProperty("dravetro.tiertagger.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/tier-tagger");

        // Appends every line the game displays to SHOWN.
        game = new Main("Player", SHOWN::add);
        game.start();
        startup = List.copyOf(SHOWN);
        runtime = TierTaggerRuntime.getInstance();
        statusAtStart = play("/tiertagger status");
        configAtStart = new Gson().toJson(runtime.config());
    }

    @BeforeEach
    void reset() throws Exception {
        // leaving the world first drops the previous test's players and cache, as the bulk-refresh
        // test shows the cache at 0 after "leave".
        play("leave");
        TierTaggerConfig config = runtime.config();
        // Restores the fields that tests change directly or through commands; sword mode and a 20
        // s interval are what the expected outputs assume.
        config.enabled = config.showOnTab = config.showOnNametag = true;
        config.selectedCategory = "sword";
        config.refreshIntervalSeconds = 20;
        api = tierList;
        REQUESTS.clear();
    }

    @Test
    void startRunsEntrypointsAndRegistersCommandsKeysAndHandlers() {
        // The first startup line names the main and client entrypoints in that order.
        assertTrue(startup.get(0).contains("main [pl.dravetro.dravetro.Dravetro], client [pl.dravetro.dravetro.client.DravetroClient]"));
        assertTrue(startup.contains("[game] commands: [/tier, /tiertagger]"));
        assertEquals(List.of("[key] G: TierTagger / Nearest player's tiers", "[key] [: TierTagger / Previous mode",
                "[key] ]: TierTagger / Next mode", "[key] O: TierTagger / Open the settings", "[key] H: TierTagger / Turn tier tags on or off"),
            startup.stream().filter(line -> line.startsWith("[key]")).toList());
        assertTrue(startup.contains("[game] listeners: tick 1, join 1, disconnect 1"));
    }

    @Test
    void helpListsEachCommandWithItsDescription() throws Exception {
        List<String> help = play("/tiertagger");
        // Six commands give six help lines, and /tier must print exactly the same list.
        assertEquals(6, help.size());
        assertEquals("[chat] [TierTagger] /tiertagger [nick] - look up a player's tiers", help.get(0));
        assertEquals("[chat] [TierTagger] /tiertagger status - show the current state", help.get(5));
        assertEquals(help, play("/tier"));
    }

    @Test
    void lookupShowsHeaderAndVisibleTiersSortedByCategory() throws Exception {
        assertEquals(List.of(
            "[chat] [TierTagger] Checking the tiers of Steve...",
            "[chat] [TierTagger] Steve  rank #12  310 points  EU",
            "[chat]   - \uE003 Axe: LT2",
            "[chat]   - \uE000 Peak: HT1",
            "[chat]   - \uE001 Sword: HT1"), playUntil("Sword: HT1", "/tiertagger Steve"));
    }

    @Test
    void lookupReportsNoTiersUnknownNamesAndServerBackOff() throws Exception {
        // Herobrine has a profile but no tiers to show, while Nobody has no profile at all.
        assertEquals("[chat]   No tiers to show", last(playUntil("No tiers", "/tier Herobrine")));
        assertEquals("[chat] [TierTagger] Could not find Nobody on the tier list", last(playUntil("Could not", "/tier Nobody")));

        // Every request is now answered with 429 and Retry-After: 1, which the runtime reports as
        // a back-off.
        api = exchange -> {
            exchange.getResponseHeaders().add("Retry-After", "1");
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        };
        assertEquals("[chat] [TierTagger] The tier list asked us to slow down; try again shortly",
            last(playUntil("slow down", "/tier Steve")));
        assertEquals("[chat] [TierTagger] Rate limited: YES", last(play("/tiertagger status")));
        // Waiting past the one-second Retry-After stops the back-off from blocking requests in
        // later tests, because the client is shared.
        Thread.sleep(1100);
    }

    @Test
    void cacheCommandEmptiesTheCacheAndCountsWhatWasRemoved() throws Exception {
        playUntil("Sword", "/tier Steve");
        playUntil("Mace", "/tier Alex");
        // Steve and Alex were cached by the two lookups, so exactly 2 entries are removed and the
        // size drops to 0.
        assertEquals("[chat] [TierTagger] Removed 2 cached profiles", last(play("/tiertagger cache")));
        assertEquals(0, runtime.cacheSize());
    }

    @Test
    void configCommandConfirmsAndOpensTheSettings() throws Exception {
        assertEquals(List.of("[chat] [TierTagger] Opening the settings", "[screen] opened TierTagger Config"),
            play("/tiertagger config", "wait 50", "esc").subList(0, 2));
    }

    @Test
    void toggleCommandFlipsEnabledAndSavesIt() throws Exception {
        assertEquals("[chat] [TierTagger] Disabled", last(play("/tiertagger toggle")));
        assertEquals("false", saved("enabled"));
        assertEquals("[chat] [TierTagger] Enabled", last(play("/tiertagger toggle")));
        assertEquals("true", saved("enabled"));
    }

    @Test
    void modeCommandStepsSetsByAliasAndRefusesHiddenModes() throws Exception {
        // With no argument the mode steps from sword to the next selectable category, mace.
        assertEquals("[chat] [TierTagger] Mode set to Mace", last(play("/tiertagger mode")));
        assertEquals("[chat] [TierTagger] Mode set to Guilds", last(play("/tiertagger mode gildia")));
        assertEquals("guilds", saved("selectedCategory"));
        // dsmp normalizes to diamondsmp, which is hidden from the UI, so it is refused. The
        // offered list leaves out diamondsmp and ogvanilla, and the mode stays guilds.
        assertEquals("[chat] [TierTagger] Unknown mode dsmp; choose one of: peak, sword, mace, axe, uhc, smp, npot, guilds, vanilla, potpvp",
            last(play("/tiertagger mode dsmp")));
        assertEquals("guilds", runtime.selectedCategory());
    }

    @Test
    void statusShowsStateModeCacheSizeAndRateLimit() throws Exception {
        playUntil("Sword", "/tier Steve");
        assertEquals(List.of("[chat] [TierTagger] State: Enabled", "[chat] [TierTagger] Mode: Sword",
            "[chat] [TierTagger] Cached profiles: 1", "[chat] [TierTagger] Rate limited: NO"), play("/tiertagger status"));
    }

    @Test
    void nearestPlayerKeyLooksUpTheClosestOtherPlayer() throws Exception {
        // With only the local player present there is nobody to look up.
        assertEquals("[chat] [TierTagger] No players nearby", last(play("join", "key G", "wait 50")));
        // The key looks up Alex, whose @2 is lower than Steve's @9.
        List<String> shown = playUntil("Mace", "join Steve@9 Alex@2", "key G");
        assertTrue(shown.contains("[chat] [TierTagger] Checking the tiers of Alex..."));
        assertTrue(shown.contains("[chat]   - \uE002 Mace: HT2"));
    }

    @Test
    void cycleKeysStepBothWaysWrapAndSave() throws Exception {
        play("/tiertagger mode peak", "join");
        // From peak, the first selectable mode, "[" wraps back to the last one, potpvp, and "]"
        // below wraps forward to peak again.
        assertEquals("[actionbar] Mode set to Pot PvP", last(play("key [", "wait 50")));
        assertEquals("potpvp", saved("selectedCategory"));
        assertEquals("[actionbar] Mode set to Peak", last(play("key ]", "wait 50")));
    }

    @Test
    void settingsKeyOpensTheSettings() throws Exception {
        assertEquals("[screen] opened TierTagger Config", play("key O", "wait 50", "esc").get(0));
    }

    @Test
    void toggleKeyFlipsEnabledSavesAndShowsIt() throws Exception {
        assertEquals("[actionbar] [TierTagger] Disabled", last(play("join", "key H", "wait 50")));
        assertEquals("false", saved("enabled"));
    }

    @Test
    void settingsButtonsChangeAndSaveAndDoneReturnsToTheParent() throws Exception {
        // Starting from these values (sword, all switches on, 20 s refresh, 60 s TTL), the six
        // clicks below end at mace, OFF, OFF, OFF, 25 s and 15m, that is 900 s.
        runtime.config().cacheTtlSeconds = 60;
        // The settings are opened twice, so the second screen's parent is the first; Done then
        // shows the first again, and only esc closes it.
        play("key O", "wait 50", "/tiertagger config", "wait 50");
        assertEquals(List.of("[screen] TierTagger Config", "[button 1] Mode: Mace", "[button 2] Enabled: OFF",
                "[button 3] Show on tab: OFF", "[button 4] Show on nametag: OFF", "[button 5] Refresh interval: 25s",
                "[button 6] Cache TTL: 15m", "[button 7] Done"),
            play("click 1", "click 2", "click 3", "click 4", "click 5", "click 6", "screen"));
        assertEquals(List.of("mace", "false", "false", "false", "25", "900"), List.of(saved("selectedCategory"),
            saved("enabled"), saved("showOnTab"), saved("showOnNametag"), saved("refreshIntervalSeconds"), saved("cacheTtlSeconds")));
        assertEquals(List.of("[screen] opened TierTagger Config", "[screen] closed"), play("click 7", "esc"));
    }

    @Test
    void configFileIsReadAndMigratedAtStart() {
        // "nodebuff" was read as the NethPot mode (npot), and the 5-second TTL was raised to 900
        // when the file was loaded.
        assertEquals("[chat] [TierTagger] Mode: NethPot", statusAtStart.get(1));
        assertTrue(configAtStart.contains("\"selectedCategory\":\"npot\",\"cacheTtlSeconds\":900,\"refreshIntervalSeconds\":30"));
    }

    @Test
    void backgroundRefreshFetchesTheTabListInOneBulkRequestUntilDisconnect() throws Exception {
        // Despite a 1-second interval and a 2-second wait, REQUESTS must hold exactly one bulk
        // query naming every tab entry, including the local Player.
        runtime.config().refreshIntervalSeconds = 1;
        play("join Steve Alex Herobrine");
        await(() -> runtime.cacheSize() == 3);
        play("wait 2000");
        assertEquals(List.of("bulk=Player,Steve,Alex,Herobrine"), REQUESTS);
        play("leave");
        // Leaving the world empties the cache.
        assertEquals(0, runtime.cacheSize());
    }

    @Test
    void tabListShowsTheSelectedTierElsePeakElseOverallOnceCached() throws Exception {
        // Before any profile is cached, the tab shows bare names.
        assertEquals(List.of("[tab] Player", "[tab] Steve", "[tab] Alex", "[tab] Herobrine"), play("join Steve Alex Herobrine", "tab").subList(1, 5));
        await(() -> runtime.cacheSize() == 3);
        assertTrue(REQUESTS.contains("username=Steve"));
        assertEquals(List.of("[tab] Player", "[tab] Steve \uE001 HT1", "[tab] Alex  LT2", "[tab] Herobrine"), play("tab"));
        runtime.config().showOnTab = false;
        assertEquals("[tab] Steve", play("tab").get(1));
        runtime.config().showOnTab = true;
        runtime.config().enabled = false;
        // Turning off either showOnTab or enabled removes the tier from the tab.
        assertEquals("[tab] Steve", play("tab").get(1));
    }

    @Test
    void nameTagsShowTheSelectedTierElsePeakUnlessSwitchedOff() throws Exception {
        play("/tiertagger mode mace", "join Steve Alex");
        assertEquals(List.of("[nametag] Steve", "[nametag] Alex"), play("nametags"));
        await(() -> runtime.cacheSize() == 2);
        assertEquals(List.of("[nametag] Steve \uE000 HT1", "[nametag] Alex \uE002 HT2"), play("nametags"));
        runtime.config().showOnNametag = false;
        assertEquals(List.of("[nametag] Steve", "[nametag] Alex"), play("nametags"));
    }

    @Test
    void dataGenerationCreatesItsPack() throws Exception {
        List<String> shown = new ArrayList<>();
        Main.runDatagen(shown::add);
        assertEquals(List.of("[datagen] pl.dravetro.dravetro.client.DravetroDataGenerator created 1 pack(s)"), shown);
    }

    @Test
    void oneLineSummaryListsTiersByCategory() {
        TierTaggerProfile profile = new TierTaggerProfile("Steve", 12, null, "EU", List.of(),
            List.of(new TierTaggerTier("sword", "Sword", "HT1", false, null), new TierTaggerTier("axe", "Axe", "LT2", false, null)));
        // Tiers are joined as category:tier in category order, and a null rank or null points
        // print as "-". Below, a null region prints "?" and an empty tier list prints "no tiers".
        assertEquals("Steve | rank #12 | points - | region EU | axe:LT2, sword:HT1", runtime.formatAllTiers(profile).getString());
        assertEquals("Nobody | rank #- | points - | region ? | no tiers",
            runtime.formatAllTiers(new TierTaggerProfile("Nobody", null, null, null, List.of(), List.of())).getString());
    }

    /**
     * Clears SHOWN before running the lines, so the returned copy holds only what these lines
     * displayed, including lines from lookups that finished in the meantime.
     */
    private static List<String> play(String... lines) throws Exception {
        SHOWN.clear();
        for (String line : lines) {
            game.handle(line);
        }
        return List.copyOf(SHOWN);
    }

    /**
     * Returns after a line containing expected appears or after about 5 s; if it never appears,
     * the caller's assertion fails on what was shown.
     */
    private static List<String> playUntil(String expected, String... lines) throws Exception {
        play(lines);
        await(() -> SHOWN.stream().anyMatch(line -> line.contains(expected)));
        return List.copyOf(SHOWN);
    }

    /**
     * Polls at most 100 times, each step a 50 ms "wait" line, so it gives up after about 5 s. It
     * returns without error when the condition stays false, leaving the next assertion to fail.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            game.handle("wait 50");
        }
    }

    /**
     * An empty list makes this throw IndexOutOfBoundsException rather than return null.
     */
    private static String last(List<String> shown) {
        return shown.get(shown.size() - 1);
    }

    /**
     * Reads the saved file, not runtime.config(), so it proves the change was written; getAsString
     * turns a JSON false or 900 into "false" or "900".
     */
    private static String saved(String field) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/dravetro-tiertagger.json")))
            .getAsJsonObject().get(field).getAsString();
    }
}
