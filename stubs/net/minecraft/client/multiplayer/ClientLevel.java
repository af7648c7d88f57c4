// Stand-in for Minecraft's ClientLevel: the client's world, here only its registry access.
package net.minecraft.client.multiplayer;

import net.minecraft.core.HolderLookup;

public class ClientLevel {
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }
}
