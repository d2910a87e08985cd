/*
 * Tests category normalization and how TierTaggerConfigStore loads and migrates the config file.
 * useTemporaryGameDir points Fabric's game directory at a new temporary directory before the
 * config path is resolved. load writes the given text to that file and builds a new store each
 * time, so every check reads the file afresh.
 */
package pl.dravetro.dravetro.client.tiertagger.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TierTaggerConfigTest {
    private static Path configFile;

    @BeforeAll
    static void useTemporaryGameDir() throws Exception {
        Path gameDir = Files.createTempDirectory("dravetro-config");
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, gameDir.toString());
        configFile = FabricLoader.getInstance().getConfigDir().resolve("dravetro-tiertagger.json");
        Files.createDirectories(configFile.getParent());
    }

    @Test
    void categoriesAreNormalisedThroughTheirAliases() {
        // Aliases map to one code, such as No_Debuff to npot or D-SMP to diamondsmp. An unknown
        // name is only trimmed and lower-cased, and null gives "".
        assertEquals("npot", TierTaggerConfig.normalizeCategory("No_Debuff"));
        assertEquals("diamondsmp", TierTaggerConfig.normalizeCategory("D-SMP"));
        assertEquals("guilds", TierTaggerConfig.normalizeCategory("Gildia"));
        assertEquals("ogvanilla", TierTaggerConfig.normalizeCategory("OG"));
        assertEquals("potpvp", TierTaggerConfig.normalizeCategory("pot fight"));
        assertEquals("chess", TierTaggerConfig.normalizeCategory(" Chess"));
        assertEquals("", TierTaggerConfig.normalizeCategory(null));
        assertTrue(TierTaggerConfig.isUiHiddenCategory("ALL") && TierTaggerConfig.isUiHiddenCategory("dsmp"));
        // The selectable categories leave out diamondsmp and ogvanilla, and keep the order of the
        // list the cycle keys step through.
        assertEquals(List.of("peak", "sword", "mace", "axe", "uhc", "smp", "npot", "guilds", "vanilla", "potpvp"),
            TierTaggerConfig.selectableCategories());
    }

    @Test
    void loadingMigratesAliasesHiddenOrUnknownModesAndTheCacheTtl() throws Exception {
        // nodebuff migrates to npot and a 5-second TTL is raised to 900, while other fields such
        // as enabled load as written.
        TierTaggerConfig config = load("{\"selectedCategory\": \"nodebuff\", \"cacheTtlSeconds\": 5, \"enabled\": false}");
        assertEquals("npot", config.selectedCategory);
        assertEquals(900, config.cacheTtlSeconds);
        assertEquals(false, config.enabled);
        // A mode hidden from the UI (dsmp) or an unknown one (chess) falls back to sword.
        assertEquals("sword", load("{\"selectedCategory\": \"dsmp\"}").selectedCategory);
        assertEquals("sword", load("{\"selectedCategory\": \"chess\"}").selectedCategory);
    }

    @Test
    void missingEmptyOrMalformedFilesGiveDefaults() throws Exception {
        // An empty file, a truncated object and a JSON array all give the defaults.
        for (String content : List.of("", "{\"enabled\": false", "[1, 2]")) {
            TierTaggerConfig config = load(content);
            assertTrue(config.enabled);
            assertEquals("sword", config.selectedCategory);
        }
        Files.delete(configFile);
        // Without a file the store uses the default refresh interval of 20 seconds.
        assertEquals(20, new TierTaggerConfigStore().config().refreshIntervalSeconds);
    }

    private static TierTaggerConfig load(String content) throws Exception {
        Files.writeString(configFile, content);
        return new TierTaggerConfigStore().config();
    }
}
