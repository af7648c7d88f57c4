// Stand-in for Minecraft's AbstractContainerMenu: slots, clicks with a carried stack, and the
// copy of the server menu's contents to the client menu (broadcastChanges).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    /** Stand-in link: the client copy of this server menu, refreshed by broadcastChanges. */
    public AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }


    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Button 0 is the primary (left) button, 1 the secondary (right) one. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Any slot id outside the list is ignored; in the game slot -999 means a click outside the
        // window and drops the carried stack.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Only two click types exist here; the game also handles swaps, cloning, throwing, drag
        // crafting and double-click gathering.
        if (type == ClickType.QUICK_MOVE) {
            // Calls quickMoveStack once; the game keeps calling it while it returns a non-empty
            // stack of the same item as the slot.
            if (slot.hasItem()) quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        // No mayPickup or stillValid check is made before taking from the slot, as the game does.
        if (carried.isEmpty()) {
            if (inSlot.isEmpty()) return;
            int taken = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            carried = inSlot.copyWithCount(taken);
            inSlot.shrink(taken);
            slot.set(inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                int moved = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (moved <= 0) return;
                slot.set(carried.copyWithCount(inSlot.getCount() + moved));
                carried.shrink(moved);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = inSlot;
            }
        }
    }

    /** Moves a stack into the slots from start (inclusive) to end (exclusive): matching stacks first. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack inSlot = slot.getItem();
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - inSlot.getCount());
                    if (amount > 0) {
                        inSlot.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.isEmpty() && slot.mayPlace(stack)) {
                    int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                    slot.set(stack.copyWithCount(amount));
                    stack.shrink(amount);
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Gives the carried stack back to the player when the menu closes. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives every stack of a container back to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                container.setItem(slot, ItemStack.EMPTY);
                player.placeItemBackInInventory(stack);
            }
        }
    }

    public void broadcastChanges() {
        // Instead of sending slot packets to a remote client, this copies stacks straight into the
        // linked client menu; slots backed by the same container object already show the same
        // stack and are skipped.
        if (clientMenu == null) return;
        for (int index = 0; index < slots.size() && index < clientMenu.slots.size(); index++) {
            Slot target = clientMenu.slots.get(index);
            if (target.container != slots.get(index).container) target.set(slots.get(index).getItem().copy());
        }
        clientMenu.carried = carried.copy();
    }
}
