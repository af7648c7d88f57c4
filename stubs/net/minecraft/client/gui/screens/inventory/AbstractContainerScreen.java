// Stand-in for Minecraft's AbstractContainerScreen: shows a menu's slots with their items; a click on a
// slot is done on the server menu (Shift held: quick move) and synced back; closing closes the menu.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's screen, keys other than Escape do nothing here (no inventory-key close, no
 * number-key swaps) and there is no drag splitting.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    static {
        Language.define("container.inventory", "Inventory");
    }

    private static final int SLOT_SIZE = 16;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Widgets, then (relative to leftPos / topPos) the slots and labels, then the hovered slot's tooltip. */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        Slot hovered = null;
        for (Slot slot : menu.slots) {
            graphics.recordSlot(slot, slot.x, slot.y, SLOT_SIZE, SLOT_SIZE);
            graphics.item(slot.getItem(), slot.x, slot.y);
            if (isOver(slot, mouseX, mouseY)) {
                hovered = slot;
                graphics.fill(slot.x, slot.y, slot.x + SLOT_SIZE, slot.y + SLOT_SIZE, 0x80FFFFFF);
            }
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.item(carried, mouseX - 8, mouseY - 8);
        } else if (hovered != null && hovered.hasItem()) {
            graphics.setTooltipForNextFrame(font, hovered.getItem(), mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Widgets first; else the slot under the mouse is clicked on the server menu, which then syncs. */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Minecraft sends a slot click to the server as a packet; this stub calls the integrated
        // server's menu directly, then broadcasts its changes.
        if (super.mouseClicked(event, doubled)) return true;
        for (Slot slot : menu.slots) {
            if (isOver(slot, event.x(), event.y())) {
                // Only PICKUP or QUICK_MOVE is chosen, whatever the button; Minecraft also throws,
                // swaps and clones from here.
                boolean shiftHeld = InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
                ServerPlayer serverPlayer = minecraft.player.serverPlayer();
                serverPlayer.containerMenu.clicked(slot.index, event.button(),
                        shiftHeld ? ClickType.QUICK_MOVE : ClickType.PICKUP, serverPlayer);
                serverPlayer.containerMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }

    @Override public void onClose() { minecraft.player.closeContainer(); }

    private boolean isOver(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        return x >= slot.x && y >= slot.y && x < slot.x + SLOT_SIZE && y < slot.y + SLOT_SIZE;
    }
}
