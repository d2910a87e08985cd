/*
 * Registers the tier tagger key bindings and turns their presses into runtime actions: cycling the
 * selected category, opening the config screen, toggling the feature and looking up the tiers of
 * the nearest other player. Feedback goes to the local player as chat or action-bar messages. The
 * nearest-player lookup fetches the profile asynchronously and builds its reply inside
 * client.execute once the fetch completes.
 */
package pl.dravetro.dravetro.client.tiertagger.input;

import java.util.Comparator;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_742;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.command.TierTaggerLookupFormatter;
import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerGameProfileCompat;
import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerKeybindCompat;
import pl.dravetro.dravetro.client.tiertagger.render.TierTaggerText;

@Environment(EnvType.CLIENT)
public final class TierTaggerKeybinds {
   /**
    * Each binding is registered in the static initializer; the numbers are default key codes
    * passed unchanged to TierTaggerKeybindCompat.create.
    */
   private static final class_304 NEAREST_PLAYER_TIERS = KeyBindingHelper.registerKeyBinding(
      TierTaggerKeybindCompat.create("key.dravetro.tiertagger.nearest_player_tiers", 71)
   );
   private static final class_304 CYCLE_MODE_LEFT = KeyBindingHelper.registerKeyBinding(
      TierTaggerKeybindCompat.create("key.dravetro.tiertagger.cycle_left", 91)
   );
   private static final class_304 CYCLE_MODE_RIGHT = KeyBindingHelper.registerKeyBinding(
      TierTaggerKeybindCompat.create("key.dravetro.tiertagger.cycle_right", 93)
   );
   private static final class_304 OPEN_CONFIG = KeyBindingHelper.registerKeyBinding(
      TierTaggerKeybindCompat.create("key.dravetro.tiertagger.open_config", 79)
   );
   private static final class_304 TOGGLE_ENABLED = KeyBindingHelper.registerKeyBinding(
      TierTaggerKeybindCompat.create("key.dravetro.tiertagger.toggle_enabled", 72)
   );

   private TierTaggerKeybinds() {
   }

   // Calling this forces class initialization, which registers the key bindings
   public static void register() {
   }

   /**
    * Each while loop repeats its action for as long as method_1436 keeps returning true, so
    * several presses in one call run the action several times. The loop order fixes the order of
    * actions within one call.
    */
   public static void tick(class_310 client) {
      while (CYCLE_MODE_LEFT.method_1436()) {
         // Passing -1 steps the category backward and passing 1 steps it forward; the mode that
         // comes back is passed as both arguments of displayCategoryName.
         String mode = TierTaggerRuntime.getInstance().cycleCategory(-1);
         String modeName = TierTaggerText.displayCategoryName(mode, mode);
         sendActionbar(client, class_2561.method_43469("message.dravetro.tiertagger.mode_changed", modeName).method_27692(class_124.field_1075));
      }

      while (CYCLE_MODE_RIGHT.method_1436()) {
         String mode = TierTaggerRuntime.getInstance().cycleCategory(1);
         String modeName = TierTaggerText.displayCategoryName(mode, mode);
         sendActionbar(client, class_2561.method_43469("message.dravetro.tiertagger.mode_changed", modeName).method_27692(class_124.field_1075));
      }

      while (NEAREST_PLAYER_TIERS.method_1436()) {
         lookupNearestPlayer(client);
      }

      while (OPEN_CONFIG.method_1436()) {
         TierTaggerRuntime.getInstance().openConfigScreen(client.field_1755);
      }

      while (TOGGLE_ENABLED.method_1436()) {
         // toggleEnabled returns the new state, which selects both the message key and the
         // formatting applied to it.
         boolean enabled = TierTaggerRuntime.getInstance().toggleEnabled();
         class_5250 state = class_2561.method_43471(enabled ? "message.dravetro.tiertagger.enabled" : "message.dravetro.tiertagger.disabled");
         sendActionbar(client, prefix().method_10852(state.method_27692(enabled ? class_124.field_1060 : class_124.field_1061)));
      }
   }

   private static void lookupNearestPlayer(class_310 client) {
      // Does nothing unless both client.field_1724 and client.field_1687 are set.
      if (client.field_1724 != null && client.field_1687 != null) {
         // Picks, among players from method_18456, the one with the smallest method_5858 value
         // against the local player, skipping the local player itself and any player for which
         // method_31481 is true.
         Optional<class_742> nearest = client.field_1687
            .method_18456()
            .stream()
            .filter(player -> player != client.field_1724)
            .filter(player -> !player.method_31481())
            .min(Comparator.comparingDouble(player -> player.method_5858(client.field_1724)));
         if (nearest.isEmpty()) {
            sendChat(
               client,
               prefix().method_10852(class_2561.method_43471("message.dravetro.tiertagger.no_players_nearby").method_27692(class_124.field_1080))
            );
         } else {
            class_742 target = nearest.get();
            // The name is read by reflection and can be null; it is used as is in the message and
            // in the fetch.
            String username = TierTaggerGameProfileCompat.name(target.method_7334());
            sendChat(
               client,
               prefix()
                  .method_10852(
                     class_2561.method_43469(
                           "message.dravetro.tiertagger.checking_tiers", class_2561.method_43470(username).method_27692(class_124.field_1068)
                        )
                        .method_27692(class_124.field_1080)
                  )
            );
            // The thenAccept callback may run on whatever thread completes the future, so it only
            // hands the message work to client.execute rather than sending anything itself.
            TierTaggerRuntime.getInstance()
               .fetchProfile(username, false)
               .thenAccept(optionalProfile -> client.execute(() -> {
                  // An empty result is reported as rate limiting when isApiRateLimited is true,
                  // and otherwise as a lookup error for that username.
                  if (optionalProfile.isEmpty()) {
                     if (TierTaggerRuntime.getInstance().isApiRateLimited()) {
                        sendChat(
                           client,
                           prefix().method_10852(class_2561.method_43471("message.dravetro.tiertagger.rate_limited").method_27692(class_124.field_1061))
                        );
                     } else {
                        sendChat(client, TierTaggerLookupFormatter.formatError(username));
                     }
                  } else {
                     // Each line that formatSuccess returns is sent as a separate chat message.
                     TierTaggerLookupFormatter.formatSuccess(optionalProfile.get()).forEach(line -> sendChat(client, line));
                  }
               }));
         }
      }
   }

   private static class_5250 prefix() {
      return class_2561.method_43471("message.dravetro.tiertagger.prefix").method_27692(class_124.field_1075);
   }

   /**
    * Both send helpers call method_7353 on the local player and differ only in the boolean, false
    * here and true for sendActionbar; when there is no local player the message is dropped.
    */
   private static void sendChat(class_310 client, class_2561 text) {
      if (client.field_1724 != null) {
         client.field_1724.method_7353(text, false);
      }
   }

   private static void sendActionbar(class_310 client, class_2561 text) {
      if (client.field_1724 != null) {
         client.field_1724.method_7353(text, true);
      }
   }
}
