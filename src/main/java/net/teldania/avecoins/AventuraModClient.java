/*
 * Gives Fabric a client-side entry point whose initializer performs no setup.
 */
package net.teldania.avecoins;

import net.fabricmc.api.ClientModInitializer;

public class AventuraModClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
