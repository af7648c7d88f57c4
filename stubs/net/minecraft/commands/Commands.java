// Stand-in for Minecraft's Commands: permission levels and the literal node factory.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.server.permissions.PermissionCheck;

public final class Commands {
    public static final PermissionCheck LEVEL_OWNERS = new PermissionCheck(4);

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private Commands() {}
}
