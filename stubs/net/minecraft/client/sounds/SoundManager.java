// Stand-in for Minecraft's SoundManager: the stand-in game plays no sound.
package net.minecraft.client.sounds;

public final class SoundManager {
}
