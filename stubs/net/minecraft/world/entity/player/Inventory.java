// Stand-in for Minecraft's player Inventory: 36 main slots (hotbar 0-8), armour 36-39, offhand 40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(MAIN_SIZE, ItemStack.EMPTY));
    private final List<ItemStack> equipment = new ArrayList<>(Collections.nCopies(5, ItemStack.EMPTY));
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public List<ItemStack> getNonEquipmentItems() { return items; }

    @Override public int getContainerSize() { return MAIN_SIZE + equipment.size(); }

    @Override public ItemStack getItem(int slot) {
        return slot < MAIN_SIZE ? items.get(slot) : equipment.get(slot - MAIN_SIZE);
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < MAIN_SIZE) items.set(slot, stack);
        else equipment.set(slot - MAIN_SIZE, stack);
    }


    public void setSelectedSlot(int slot) { selected = slot; }

    public ItemStack getSelectedItem() { return items.get(selected); }

    /** Merges into matching stacks, then fills empty main slots; the given stack shrinks by what went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Matching main slots are topped up in index order and the offhand never is; the real
        // Inventory tries the selected and offhand stacks first.
        for (ItemStack existing : items) {
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
                if (stack.isEmpty()) return true;
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.getCount() < before;
    }
}
