/*
 * Draws a square slot button that shows an ingredient's item icon, or a dot when the slot is
 * empty. A left click goes through the normal button press path to the pressed action. A right
 * click on the visible, active slot runs the cleared action and is consumed before the base
 * handling sees it.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Square ghost slot showing an ingredient; pressing runs the press action, a right click clears it. */
final class GhostIngredientButton extends AbstractButton {
    static final int SIZE = 38;
    private final String itemId;
    private final Runnable pressed;
    private final Runnable cleared;

    GhostIngredientButton(int x, int y, String itemId, Runnable pressed, Runnable cleared) {
        super(x, y, SIZE, SIZE, Component.translatable("gui.avecoins.recipe.ghost_slot"));
        // A null id is stored as empty, so the rendering only has to check isEmpty.
        this.itemId = itemId == null ? "" : itemId;
        this.pressed = pressed;
        this.cleared = cleared;
    }

    public void onPress(InputWithModifiers input) {
        pressed.run();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Button 1 is the right mouse button; it needs the same active, visible and hover checks
        // that a normal press uses.
        if (event.button() == 1 && active && visible
                && isMouseOver(event.x(), event.y())) {
            cleared.run();
            return true;
        }
        // Other buttons fall through, so a left click reaches onPress.
        return super.mouseClicked(event, doubled);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int color = isHoveredOrFocused()
                ? GuiTheme.SURFACE_SELECTED
                : GuiTheme.SURFACE;
        // A border-coloured full square, then an inner fill inset by 2 pixels, leaves a 2 pixel
        // frame.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, GuiTheme.BORDER);
        graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, color);

        if (!itemId.isEmpty()) {
            // An id that does not parse or is not in the item registry draws only the empty frame,
            // with no dot.
            Identifier id = Identifier.tryParse(itemId);

            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                // An offset of 11 centres a 16 pixel item icon in the 38 pixel slot: (38 - 16) / 2
                // = 11.
                graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), getX() + 11, getY() + 11);
            }
        } else {
            graphics.centeredText(Minecraft.getInstance().font, "·", getX() + width / 2,
                    getY() + 15, GuiTheme.MUTED);
        }
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
