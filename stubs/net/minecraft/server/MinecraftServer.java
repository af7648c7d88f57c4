// Stand-in for Minecraft's (integrated) server: players, recipes, the world folder and commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager;
    private final WorldData worldData = new WorldData(new FeatureFlagSet());
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer(Path worldDir, RecipeManager recipeManager) {
        this.worldDir = worldDir;
        this.recipeManager = recipeManager;
    }

    /** Runs the task on the server thread: the one thread, at once. */
    public void execute(Runnable task) { task.run(); }

    public PlayerList getPlayerList() { return playerList; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public WorldData getWorldData() { return worldData; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
}
