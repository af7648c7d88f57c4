// Stand-in for Minecraft's Player: an inventory and the menu that is open.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final UUID uuid;
    private final String name;
    protected final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(UUID uuid, String name, Inventory sharedInventory) {
        this.uuid = uuid;
        this.name = name;
        this.inventory = sharedInventory != null ? sharedInventory : new Inventory(this);
        this.inventoryMenu = new InventoryMenu(this.inventory);
        this.containerMenu = inventoryMenu;
    }

    public UUID getUUID() { return uuid; }

    public String getScoreboardName() { return name; }

    public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    /** Puts a stack into the inventory; what does not fit is dropped (lost in the stand-in world). */
    public void placeItemBackInInventory(ItemStack stack) {
        inventory.add(stack);
    }
}
