/*
 * Creates key bindings that all share one category, built once from the dravetro:tiertagger
 * identifier, so callers pass only a translation key and a default key code.
 */
package pl.dravetro.dravetro.client.tiertagger.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public final class TierTaggerKeybindCompat {
   private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("dravetro", "tiertagger"));

   private TierTaggerKeybindCompat() {
   }

   public static class_304 create(String translationKey, int defaultKey) {
      return new class_304(translationKey, class_3675.class_307.field_1668, defaultKey, CATEGORY);
   }
}
