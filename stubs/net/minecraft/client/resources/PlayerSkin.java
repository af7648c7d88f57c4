// Stand-in for Minecraft's PlayerSkin: which player's face to draw.
package net.minecraft.client.resources;

import java.util.UUID;

public record PlayerSkin(UUID owner) {
}
