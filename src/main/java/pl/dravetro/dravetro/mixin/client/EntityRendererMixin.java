/*
 * Lets the tier runtime rewrite the text that class_897's method_62426 returns for an entity. The
 * injection runs at each return of that method. When the entity is a class_742, the result is
 * non-null and TierTaggerGameProfileCompat yields a name, the returned text is swapped for what
 * TierTaggerRuntime.decorateForNameTag builds from it. In every other case the original text
 * stays.
 */
package pl.dravetro.dravetro.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_742;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.compat.TierTaggerGameProfileCompat;

/**
 * Hands each player's name tag to the runtime, which adds the player's tier.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public class EntityRendererMixin {
    /**
     * cancellable = true is what allows setReturnValue below, since a non-cancellable
     * CallbackInfoReturnable throws when its return value is replaced.
     */
    @Inject(method = "method_62426", at = @At("RETURN"), cancellable = true)
    private void dravetro$decorateNameTag(class_1297 entity, CallbackInfoReturnable<class_2561> cir) {
        if (entity instanceof class_742 player && cir.getReturnValue() != null) {
            String username = TierTaggerGameProfileCompat.name(player.method_7334());
            if (username != null) {
                cir.setReturnValue(TierTaggerRuntime.getInstance().decorateForNameTag(cir.getReturnValue(), username));
            }
        }
    }
}
