/*
 * Client entrypoint that registers the tier command and keybinds once, then connects game events
 * to the shared runtime singleton. At the end of every client tick, the runtime's refresh logic
 * runs before keybind handling. Joining a server resets the runtime's refresh and cache-clear
 * timers, and disconnecting empties the profile cache.
 */
package pl.dravetro.dravetro.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import pl.dravetro.dravetro.client.tiertagger.TierTaggerRuntime;
import pl.dravetro.dravetro.client.tiertagger.command.TierTaggerCommand;
import pl.dravetro.dravetro.client.tiertagger.input.TierTaggerKeybinds;

@Environment(EnvType.CLIENT)
public class DravetroClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TierTaggerCommand.register();
        TierTaggerKeybinds.register();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            TierTaggerRuntime.getInstance().tick(client);
            TierTaggerKeybinds.tick(client);
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> TierTaggerRuntime.getInstance().onJoinWorld());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TierTaggerRuntime.getInstance().onDisconnect());
    }
}
