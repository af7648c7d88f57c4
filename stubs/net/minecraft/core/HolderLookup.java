// Stand-in for Minecraft's HolderLookup: access to the registries when (de)serializing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider BUILT_IN = new Provider() {};
    }
}
