/*
 * Builds a literal text component for one glyph, styled from class_2583.field_24360 with the given
 * font id wrapped in class_11719.class_11721 and the value 0xFFFFFF applied through method_36139.
 */
package pl.dravetro.dravetro.client.tiertagger.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class TierTaggerFontCompat {
   private TierTaggerFontCompat() {
   }

   public static class_5250 iconGlyphText(String glyph, class_2960 fontId) {
      class_2583 style = class_2583.field_24360
         .method_27704(new class_11719.class_11721(fontId))
         .method_36139(0xFFFFFF);
      return class_2561.method_43470(glyph).method_10862(style);
   }
}
