// The stand-in game's host part: boots the mods from fabric.mod.json, starts and stops the
// integrated server, joins and removes players, and runs their chat commands.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public final class Game {
    private static Path gameDir;
    private static MinecraftServer server;

    /** Sets the game folder, then calls every main and then every client entrypoint of every fabric.mod.json. */
    public static void boot(Path folder) {
        gameDir = folder.toAbsolutePath();
        net.fabricmc.loader.api.FabricLoader.getInstance().setGameDir(gameDir);
        Items.AIR.getDefaultMaxStackSize();
        List<JsonObject> mods = Resources.read("fabric.mod.json", "fabric\\.mod\\.json").values().stream()
                .map(text -> JsonParser.parseString(text).getAsJsonObject()).toList();
        for (JsonObject mod : mods) entrypoints(mod, "main").forEach(entry -> ((ModInitializer) entry).onInitialize());
        for (JsonObject mod : mods) entrypoints(mod, "client").forEach(entry -> ((ClientModInitializer) entry).onInitializeClient());
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) {
        List<Object> entrypoints = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return entrypoints;
        for (JsonElement name : all.getAsJsonArray(kind)) {
            try {
                entrypoints.add(Class.forName(name.getAsString()).getConstructor().newInstance());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not create entrypoint " + name, exception);
            }
        }
        return entrypoints;
    }

    /** Loads the data packs' recipes, registers the commands, then fires SERVER_STARTED. */
    public static MinecraftServer startServer() {
        server = new MinecraftServer(gameDir.resolve("world"), new RecipeManager(RecipeMap.create(loadRecipes())));
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(server.getCommands(), new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);
        }
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(listener -> listener.onServerStarted(server));
        return server;
    }

    public static void stopServer() {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) leave(player);
        ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(listener -> listener.onServerStopping(server));
        server = null;
    }

    public static MinecraftServer server() { return server; }

    public static Path gameDir() { return gameDir; }

    /** Joins a player (offline-mode UUID from the name); the first one is the client's player. */
    public static ServerPlayer join(String name, int operatorLevel) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, uuid, name, operatorLevel);
        server.getPlayerList().getPlayers().add(player);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            minecraft.player = new LocalPlayer(player);
            minecraft.level = new ClientLevel();
        }
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener ->
                listener.onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender(player), server));
        return player;
    }

    public static void leave(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener ->
                listener.onPlayDisconnect(new ServerGamePacketListenerImpl(player), server));
        if (player.containerMenu != player.inventoryMenu) player.doCloseContainer();
        server.getPlayerList().getPlayers().remove(player);
        if (player.isLocalClient()) {
            Minecraft.getInstance().gui.setScreen(null);
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().level = null;
        }
    }

    /** A chat command as the player types it (with or without the leading "/"). */
    public static void command(ServerPlayer player, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            // /give is handled before the command dispatcher and checks no operator level; the
            // game's /give needs level 2 and takes no custom name argument.
            if (input.startsWith("give ")) give(player, input.substring(5).trim().split("\\s+", 3));
            else server.getCommands().execute(input, new CommandSourceStack(player));
        } catch (CommandSyntaxException | IllegalArgumentException exception) {
            player.sendSystemMessage(Component.literal(exception.getMessage()));
        }
    }

    /** /give <item> [count] [custom name]: as the game's /give, with an optional custom name. */
    private static void give(ServerPlayer player, String[] args) throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(args[0]);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + args[0] + "'");
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        for (int left = count; left > 0; left -= item.getDefaultMaxStackSize()) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            if (args.length > 2) stack.setCustomName(args[2]);
            player.getInventory().add(stack);
        }
        player.sendSystemMessage(Component.literal("Gave " + count + " [").append(item.getName()).append("] to " + player.getScoreboardName()));
    }

    private static List<RecipeHolder<?>> loadRecipes() {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Map.Entry<String, String> file : Resources.read("data", "data/[^/]+/recipe/.+\\.json").entrySet()) {
            String[] parts = file.getKey().split("/", 4);
            Identifier id = Identifier.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
            parseRecipe(JsonParser.parseString(file.getValue()).getAsJsonObject()).ifPresent(recipe ->
                    recipes.add(new RecipeHolder<Recipe<?>>(ResourceKey.create(Registries.RECIPE, id), recipe)));
        }
        return recipes;
    }

    private static Optional<Recipe<?>> parseRecipe(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        ItemStackTemplate template = new ItemStackTemplate(item(result.get("id").getAsString()),
                result.has("count") ? result.get("count").getAsInt() : 1);
        // Every recipe gets the MISC book category and an empty group, whatever the JSON says; the
        // game reads both from the recipe file.
        CraftingRecipe.CraftingBookInfo book = new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "");
        switch (json.get("type").getAsString()) {
            case "minecraft:crafting_shaped" -> {
                List<String> rows = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
                JsonObject key = json.getAsJsonObject("key");
                List<Optional<Ingredient>> cells = new ArrayList<>();
                for (String row : rows) {
                    for (char symbol : row.toCharArray()) {
                        cells.add(symbol == ' ' ? Optional.empty()
                                : Optional.of(Ingredient.of(item(key.get(String.valueOf(symbol)).getAsString()))));
                    }
                }
                return Optional.of(new ShapedRecipe(new Recipe.CommonInfo(true), book,
                        new ShapedRecipePattern(rows.getFirst().length(), rows.size(), cells, Optional.empty()), template));
            }
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = json.getAsJsonArray("ingredients").asList().stream()
                        .map(element -> Ingredient.of(item(element.getAsString()))).toList();
                return Optional.of(new ShapelessRecipe(new Recipe.CommonInfo(true), book, template, ingredients));
            }
            // Recipe types other than shaped and shapeless crafting, such as smelting, are
            // skipped.
            default -> {
                return Optional.empty();
            }
        }
    }

    private static Item item(String id) {
        Identifier parsed = Identifier.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(parsed)) throw new IllegalArgumentException("Unknown recipe item " + id);
        return BuiltInRegistries.ITEM.getValue(parsed);
    }

    /** Writes a file into the game folder (config files a player edits by hand). */
    public static void writeFile(String relative, String text) {
        try {
            Path file = gameDir.resolve(relative);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private Game() {}
}
