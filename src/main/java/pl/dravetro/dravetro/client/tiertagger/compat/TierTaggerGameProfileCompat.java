/*
 * Reads a player's name from a GameProfile by reflection, so the same code works whether the
 * profile class offers a name() accessor or a getName() getter. The result is null for a null
 * profile or when neither call yields a String.
 */
package pl.dravetro.dravetro.client.tiertagger.compat;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TierTaggerGameProfileCompat {
   private TierTaggerGameProfileCompat() {
   }

   public static String name(GameProfile profile) {
      if (profile == null) {
         return null;
      } else {
         // Newer authlib exposes the name as a record accessor, older versions as a getter
         String fromRecord = tryInvoke(profile, "name");
         return fromRecord != null ? fromRecord : tryInvoke(profile, "getName");
      }
   }

   private static String tryInvoke(GameProfile profile, String methodName) {
      try {
         Method method = profile.getClass().getMethod(methodName);
         Object value = method.invoke(profile);
         // A non-String result, including null, counts as a miss, so name falls through to the
         // next method name.
         return value instanceof String string ? string : null;
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }
}
