// Stand-in for Minecraft's permission check: passes from a required operator level on.
package net.minecraft.server.permissions;

public record PermissionCheck(int requiredLevel) {
    public boolean check(PermissionSet permissions) {
        return permissions.level() >= requiredLevel;
    }
}
