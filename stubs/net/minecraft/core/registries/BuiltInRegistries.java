// Stand-in for Minecraft's BuiltInRegistries: the item and menu registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    public static final MappedRegistry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, (Identifier) null);

    private BuiltInRegistries() {}
}
