// Stand-in for Minecraft's Items: the few vanilla items the stand-in game has, with English names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air", "Air", 64);
    public static final Item CHEST = register("chest", "Chest", 64);
    public static final Item STONE = register("stone", "Stone", 64);
    public static final Item DIRT = register("dirt", "Dirt", 64);
    public static final Item OAK_LOG = register("oak_log", "Oak Log", 64);
    public static final Item PAPER = register("paper", "Paper", 64);
    public static final Item STICK = register("stick", "Stick", 64);
    public static final Item COAL = register("coal", "Coal", 64);
    public static final Item COPPER_INGOT = register("copper_ingot", "Copper Ingot", 64);
    public static final Item IRON_INGOT = register("iron_ingot", "Iron Ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", "Gold Ingot", 64);
    public static final Item DIAMOND = register("diamond", "Diamond", 64);
    public static final Item EMERALD = register("emerald", "Emerald", 64);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", "Netherite Ingot", 64);
    public static final Item APPLE = register("apple", "Apple", 64);
    public static final Item BREAD = register("bread", "Bread", 64);
    public static final Item CARROT = register("carrot", "Carrot", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", "Ender Pearl", 16);
    public static final Item DIAMOND_SWORD = register("diamond_sword", "Diamond Sword", 1);

    private static Item register(String path, String englishName, int maxStackSize) {
        // English names are defined in code here; the game reads them from language files.
        Language.define("item.minecraft." + path, englishName);
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.register(BuiltInRegistries.ITEM, id,
                new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(maxStackSize)));
    }

    private Items() {}
}
