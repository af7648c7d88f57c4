// Stand-in for Minecraft's RegistryOps: a serialization format with registry access.
package net.minecraft.resources;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public record RegistryOps<T>(HolderLookup.Provider registries) {
    public static RegistryOps<Tag> create(NbtOps format, HolderLookup.Provider registries) {
        return new RegistryOps<>(registries);
    }
}
