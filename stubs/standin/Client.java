// Stand-in game's client driver: acts as the player at the screen (mouse, keyboard) and reads what the
// screen shows. Tests and the example main use it; everything runs on the one thread.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnSlot;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public final class Client {
    /** Mouse buttons as the game (GLFW) numbers them. */
    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;
    private static final int SHIFT_MODIFIER = 1;
    private static double mouseX = -1;
    private static double mouseY = -1;

    /** The open screen, or null. */
    public static Screen screen() { return Minecraft.getInstance().gui.screen(); }

    /** Draws the open screen at the current mouse position: background, screen, then the tooltip. */
    public static GuiGraphicsExtractor render() {
        Window window = Minecraft.getInstance().getWindow();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        Screen screen = screen();
        if (screen != null) {
            int x = (int) Math.floor(mouseX);
            int y = (int) Math.floor(mouseY);
            screen.extractBackground(graphics, x, y, 1.0F);
            screen.extractRenderState(graphics, x, y, 1.0F);
            graphics.extractDeferredTooltip();
        }
        return graphics;
    }

    /** Every text the open screen draws, in drawing order, one a line. */
    public static String screenText() {
        return render().texts().stream().map(DrawnText::text).collect(Collectors.joining("\n"));
    }

    /**
     * Clicks the drawn widget whose message is the label (trimmed), else the first whose message contains
     * it: a primary-button press and release at the centre of its screen rectangle. False if none is drawn.
     */
    public static boolean click(String label) {
        DrawnWidget target = find(render(), label);
        if (target == null) return false;
        ScreenRectangle rectangle = target.rectangle();
        press(rectangle.x() + rectangle.width() / 2.0, rectangle.y() + rectangle.height() / 2.0, PRIMARY);
        return true;
    }

    /** Whether the drawn widget with that label (found as click finds it) is active. */
    public static boolean isActive(String label) {
        DrawnWidget target = find(render(), label);
        if (target == null) throw new IllegalArgumentException("No widget labelled '" + label + "' on " + screen());
        return target.widget().active;
    }

    /** Presses and releases a mouse button (0 = primary, 1 = secondary) at a screen position. */
    public static void clickAt(double x, double y, int button) {
        press(x, y, button);
    }

    /** Moves the mouse. */
    public static void hover(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Types the text, one character event each, into the open screen. */
    public static void type(String text) {
        text.codePoints().forEach(codePoint -> {
            Screen screen = screen();
            if (screen != null) screen.charTyped(new CharacterEvent(codePoint, modifiers()));
        });
    }

    /** Presses a key (256 = Escape, 259 = Backspace, 257 = Enter, 258 = Tab). */
    public static void key(int keyCode) {
        Screen screen = screen();
        if (screen != null) screen.keyPressed(new KeyEvent(keyCode, 0, modifiers()));
    }

    /** Holds or releases a key (340 / 344 = left / right Shift). */
    public static void hold(int key, boolean down) {
        InputConstants.setKeyDown(key, down);
    }

    /** Clicks a slot of the open menu screen, by the slot's index in the menu. False if not shown. */
    public static boolean clickSlot(int slotIndex, int button) {
        if (!(screen() instanceof AbstractContainerScreen<?>)) return false;
        for (DrawnSlot drawn : render().slots()) {
            if (drawn.slot().index == slotIndex) {
                ScreenRectangle rectangle = drawn.rectangle();
                press(rectangle.x() + rectangle.width() / 2.0, rectangle.y() + rectangle.height() / 2.0, button);
                return true;
            }
        }
        return false;
    }

    /** Opens the player's inventory screen (as the inventory key does). */
    public static void openInventory() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
    }

    /** Draws the open screen and saves it as PNG. */
    public static void savePng(Path path) {
        render().savePng(path);
    }

    private static DrawnWidget find(GuiGraphicsExtractor graphics, String label) {
        String wanted = label.trim();
        DrawnWidget containing = null;
        for (DrawnWidget drawn : graphics.widgets()) {
            String message = drawn.widget().getMessage().getString().trim();
            if (message.equals(wanted)) return drawn;
            if (containing == null && message.contains(wanted)) containing = drawn;
        }
        return containing;
    }

    /** The mouse moves there, the button goes down on the screen, then up on the same screen if still open. */
    private static void press(double x, double y, int button) {
        hover(x, y);
        Screen screen = screen();
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers()));
        screen.mouseClicked(event, false);
        if (screen() == screen) screen.mouseReleased(event);
    }

    private static int modifiers() {
        return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344) ? SHIFT_MODIFIER : 0;
    }

    private Client() {}
}
