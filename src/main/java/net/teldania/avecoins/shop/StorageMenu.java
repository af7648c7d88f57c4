/*
 * A base menu laying out 63 slots: 27 storage slots, then 27 main inventory slots, then 9 hotbar
 * slots. Shift-clicking moves stacks between the storage block and the player block. Subclasses
 * supply the predicate that decides what the storage slots accept, and share the snapshot field.
 */
package net.teldania.avecoins.shop;

import java.util.function.Predicate;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.AtomicJsonStore;

/** 27 storage slots over the player's inventory, where the sell box and wallet screens draw them. */
abstract class StorageMenu extends AbstractContainerMenu {
    static final int STORAGE_SLOTS = 27;
    /**
     * Menu indices 0 to 26 are this container, 27 to 53 are inventory slots 9 to 35, and 54 to 62
     * are the hotbar (inventory 0 to 8).
     */
    protected final SimpleContainer storage;
    protected ShopService.ShopSnapshot snapshot;

    StorageMenu(MenuType<?> type, int id, Inventory inventory, SimpleContainer storage,
            ShopService.ShopSnapshot snapshot, Predicate<ItemStack> accepts) {
        super(type, id);
        this.storage = storage;
        this.snapshot = snapshot;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            // Storage slot 10 is column 1, row 1, so it sits at x = 31 + 18 = 49, y = 102 + 18 =
            // 120.
            addSlot(new Slot(storage, slot, 31 + 18 * (slot % 9), 102 + 18 * (slot / 9)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The predicate applies only to storage slots. The player's slots below are
                    // plain slots and accept anything.
                    return accepts.test(stack);
                }
            });
        }
        for (int slot = 0; slot < 27; slot++) {
            // Inventory index 9 onward is used because 0 to 8 are the hotbar, which is added
            // separately below.
            addSlot(new Slot(inventory, 9 + slot, 31 + 18 * (slot % 9), 202 + 18 * (slot / 9)));
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 31 + 18 * column, 260));
        }
    }

    static ShopService.ShopSnapshot parseSnapshot(String data) {
        return AtomicJsonStore.parseStrict(data, ShopService.ShopSnapshot.class);
    }

    public ShopService.ShopSnapshot snapshot() {
        return snapshot;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack original = stack.copy();
        // From storage, stacks go to the player slots starting at the last index, so the hotbar
        // fills first. From the player, they go into storage starting at slot 0.
        boolean moved = index < STORAGE_SLOTS
                ? moveItemStackTo(stack, STORAGE_SLOTS, slots.size(), true)
                : moveItemStackTo(stack, 0, STORAGE_SLOTS, false);
        // moveItemStackTo shrinks the stack in place. An empty return tells the caller that
        // nothing moved.
        if (!moved) return ItemStack.EMPTY;
        // set runs after a partial move too, so the slot records its reduced or emptied stack.
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes on its own, for example because of distance.
        return true;
    }
}
