/*
 * Holds the user settings that the config store serializes to JSON, plus the category lists and
 * name normalization that the store and the UI share. Categories are compared only after
 * normalizeCategory, so aliases and spelling variants collapse to one canonical name before any
 * set lookup.
 */
package pl.dravetro.dravetro.client.tiertagger.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TierTaggerConfig {
   public static final List<String> DEFAULT_CATEGORIES = List.of(
      "peak",
      "sword",
      "mace",
      "axe",
      "uhc",
      "smp",
      "diamondsmp",
      "npot",
      "guilds",
      "ogvanilla",
      "vanilla",
      "potpvp"
   );
   /**
    * Hidden everywhere; isUiHiddenCategory checks this set as well as its own.
    */
   private static final Set<String> HIDDEN_CATEGORIES = Set.of(
      "all",
      "c"
   );
   /**
    * Still listed in DEFAULT_CATEGORIES but left out of selectableCategories, so the store resets
    * a saved selection of either one to "sword".
    */
   private static final Set<String> UI_HIDDEN_CATEGORIES = Set.of(
      "ogvanilla",
      "diamondsmp"
   );
   public boolean enabled = true;
   public boolean showOnTab = true;
   public boolean showOnNametag = true;
   public String selectedCategory = "sword";
   /**
    * A loaded file's value never survives, because the store's migrate sets this back to 900 on
    * every load.
    */
   public int cacheTtlSeconds = 900;
   public int refreshIntervalSeconds = 20;

   public static boolean isHiddenCategory(String category) {
      return HIDDEN_CATEGORIES.contains(normalizeCategory(category));
   }

   public static boolean isUiHiddenCategory(String category) {
      String normalized = normalizeCategory(category);
      return HIDDEN_CATEGORIES.contains(normalized) || UI_HIDDEN_CATEGORIES.contains(normalized);
   }

   /**
    * Keeps the DEFAULT_CATEGORIES order minus the UI-hidden entries, giving ten names; migrate
    * uses this list to validate selectedCategory.
    */
   public static List<String> selectableCategories() {
      return DEFAULT_CATEGORIES.stream()
         .filter(category -> !isUiHiddenCategory(category))
         .toList();
   }

   /**
    * Null or blank input gives an empty string. Otherwise the input is lowercased with the root
    * locale and underscores, hyphens and spaces are removed before the alias switch, so "Neth_Pot"
    * becomes "nethpot" and then "npot", and "OG Vanilla" becomes "ogvanilla". Unknown names pass
    * through unchanged.
    */
   public static String normalizeCategory(String category) {
      if (category != null && !category.isBlank()) {
         String normalized = category.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
         // Map known aliases onto their canonical category names
         String result = normalized;
         switch (normalized) {
            case "og":
            case "ogv":
            case "ogvanila":
            case "ogclassic":
               result = "ogvanilla";
               break;
            case "nethpot":
            case "nopot":
            case "nodebuff":
               result = "npot";
               break;
            case "dsmp":
            case "diasmp":
               result = "diamondsmp";
               break;
            case "gildia":
            case "gildie":
            case "guild":
               result = "guilds";
               break;
            case "pot":
            case "potfight":
            case "pvp":
               result = "potpvp";
         }

         return result;
      } else {
         return "";
      }
   }
}
