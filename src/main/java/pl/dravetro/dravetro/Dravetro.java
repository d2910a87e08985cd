/*
 * Common Fabric mod entrypoint whose initializer registers nothing and does no work.
 */
package pl.dravetro.dravetro;

import net.fabricmc.api.ModInitializer;

public class Dravetro implements ModInitializer {
	@Override
	public void onInitialize() {
	}
}
