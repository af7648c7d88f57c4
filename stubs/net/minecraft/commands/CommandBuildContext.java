// Stand-in for Minecraft's CommandBuildContext (registry access for command arguments).
package net.minecraft.commands;

public final class CommandBuildContext {
}
