/*
 * Lets the tier runtime rewrite the tab-list text that class_355's method_1918 returns for a
 * class_640 entry. The injection runs at each return of that method, reads the entry's name
 * through TierTaggerGameProfileCompat and passes both to TierTaggerRuntime.decorateForTab. If no
 * name can be read, the original text is kept.
 */
package pl.dravetro.dravetro.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerGameProfileCompat;

/**
 * Hands each tab-list name to the runtime, which adds the player's tier.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public class PlayerListHudMixin {
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void dravetro$decorateTabName(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        // Unlike the name-tag hook, a null return value is not screened out here: it is passed to
        // decorateForTab as is, and only a missing username skips decoration.
        String username = TierTaggerGameProfileCompat.name(entry.method_2966());
        if (username != null) {
            cir.setReturnValue(TierTaggerRuntime.getInstance().decorateForTab(cir.getReturnValue(), username));
        }
    }
}
