// Stand-in for Minecraft's player permission set: here, the operator level 0-4.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
}
