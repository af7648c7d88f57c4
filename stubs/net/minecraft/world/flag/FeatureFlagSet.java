// Stand-in for Minecraft's FeatureFlagSet (the enabled experimental features).
package net.minecraft.world.flag;

public record FeatureFlagSet() {
}
