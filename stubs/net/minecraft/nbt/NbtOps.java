// Stand-in for Minecraft's NbtOps (NBT as the serialization format).
package net.minecraft.nbt;

public final class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
