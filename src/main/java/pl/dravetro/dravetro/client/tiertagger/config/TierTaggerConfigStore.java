/*
 * Owns one in-memory config, loaded from the JSON file in the Fabric config directory when the
 * store is constructed and written back by save. Callers change fields on the object returned by
 * config and then call save to persist them; nothing here saves automatically.
 */
package pl.dravetro.dravetro.client.tiertagger.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class TierTaggerConfigStore {
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final String FILE_NAME = "dravetro-tiertagger.json";
   /**
    * Runs during construction, so a missing, empty or unreadable file already yields defaults
    * before any method is called.
    */
   private TierTaggerConfig config = loadConfig();

   public TierTaggerConfig config() {
      return this.config;
   }

   public void save() {
      Path configPath = getConfigPath();

      try {
         // Creates the config directory if it is absent; any I/O failure is rethrown unchecked, so
         // a failed save surfaces to the caller.
         Files.createDirectories(configPath.getParent());

         try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(this.config, writer);
         }
      } catch (IOException exception) {
         throw new IllegalStateException("Could not save tier tagger config", exception);
      }
   }

   /**
    * Null or blank input leaves the previous selection in place. The value is normalized but not
    * checked against selectableCategories, and it is not written to disk until save.
    */
   public void setSelectedCategory(String category) {
      if (category != null && !category.isBlank()) {
         this.config.selectedCategory = TierTaggerConfig.normalizeCategory(category);
      }
   }

   private TierTaggerConfig loadConfig() {
      Path configPath = getConfigPath();
      if (!Files.exists(configPath)) {
         return new TierTaggerConfig();
      } else {
         try (Reader reader = Files.newBufferedReader(configPath)) {
            TierTaggerConfig loaded = GSON.fromJson(reader, TierTaggerConfig.class);
            // Gson returns null for an empty file, which falls back to defaults.
            TierTaggerConfig config = loaded == null ? new TierTaggerConfig() : loaded;
            migrate(config);
            return config;
         } catch (IOException | JsonSyntaxException exception) {
            return new TierTaggerConfig();
         }
      }
   }

   private static void migrate(TierTaggerConfig config) {
      config.cacheTtlSeconds = 900;
      config.selectedCategory = TierTaggerConfig.normalizeCategory(config.selectedCategory);
      // normalizeCategory never returns null, so this resets blank, unknown or UI-hidden values; a
      // stored "dsmp" normalizes to "diamondsmp", which is not selectable and therefore becomes
      // "sword".
      if (config.selectedCategory == null
         || config.selectedCategory.isBlank()
         || !TierTaggerConfig.selectableCategories().contains(config.selectedCategory)) {
         config.selectedCategory = "sword";
      }
   }

   private static Path getConfigPath() {
      return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
   }
}
