// Stand-in for Minecraft's GuiGraphicsExtractor: draws into a headless BufferedImage through the pose
// matrix, and keeps what it drew (texts, items, widget and slot rectangles) so a run or a test can read it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.joml.Matrix3x2fStack;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextRuns;
import net.minecraft.network.chat.TextRuns.Run;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** A text as drawn: its plain string, its screen position (after the pose) and its ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {}

    public record DrawnItem(ItemStack stack, int x, int y) {}

    /** A widget as drawn, with its rectangle on the screen. */
    public record DrawnWidget(AbstractWidget widget, ScreenRectangle rectangle) {}

    /** A menu slot as drawn, with its rectangle on the screen. */
    public record DrawnSlot(Slot slot, ScreenRectangle rectangle) {}

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final Map<Identifier, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private static boolean glyphsFailed;

    private final BufferedImage image;
    private final Graphics2D canvas;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<DrawnWidget> widgets = new ArrayList<>();
    private final List<DrawnSlot> slots = new ArrayList<>();
    private Font tooltipFont;
    private ItemStack tooltipStack;
    private List<Component> tooltipLines;
    private float tooltipX;
    private float tooltipY;

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        canvas = image.createGraphics();
        canvas.setColor(Color.BLACK);
        canvas.fillRect(0, 0, width, height);
    }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if ((argb >>> 24) == 0) return;
        applyPose();
        canvas.setColor(new Color(argb, true));
        canvas.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Every text method ignores its font argument and draws each glyph in AWT's monospaced
        // face in a fixed cell, unlike Minecraft, which lays the text out with the given font's
        // own glyphs and widths.
        if (text != null) drawRuns(List.of(new Run(Style.EMPTY, text)), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) drawRuns(TextRuns.of(text), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) drawRuns(text.runs(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** An item as a 16 x 16 swatch coloured from its id, with its count when above one. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // Minecraft draws the item's model here, plus decorations such as the durability bar, none
        // of which this stub does.
        int colour = 0xFF000000 | String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())).hashCode() & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF1E1E1E);
        fill(x + 1, y + 1, x + 15, y + 15, colour);
        float[] at = transform(x, y);
        items.add(new DrawnItem(stack.copy(), Math.round(at[0]), Math.round(at[1])));
        if (stack.getCount() > 1) {
            String count = Integer.toString(stack.getCount());
            drawGlyphs(List.of(new Run(Style.EMPTY, count)), x + 17 - Font.CHAR_WIDTH * count.length(), y + 9,
                    0xFFFFFFFF, true);
        }
    }

    /** Draws the texture at assets/<namespace>/<path> on the classpath into the rectangle; nothing if missing. */
    /** Draws the region (u, v, regionWidth x regionHeight) of a textureWidth x textureHeight texture into the rectangle. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The pipeline argument is never read, unlike Minecraft, where it selects the shader and
        // blending; and a texture absent from the classpath draws nothing here, where the game
        // shows its missing-texture pattern.
        Optional<BufferedImage> loaded = TEXTURES.computeIfAbsent(texture, GuiGraphicsExtractor::load);
        if (loaded.isEmpty()) return;
        applyPose();
        float scaleX = loaded.get().getWidth() / (float) textureWidth;
        float scaleY = loaded.get().getHeight() / (float) textureHeight;
        canvas.drawImage(loaded.get(), x, y, x + width, y + height, Math.round(u * scaleX), Math.round(v * scaleY),
                Math.round((u + regionWidth) * scaleX), Math.round((v + regionHeight) * scaleY), null);
    }

    /** Remembers an item tooltip, drawn by extractDeferredTooltip after the screen. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {
        setDeferredTooltip(font, stack.copy(), null, mouseX, mouseY);
    }

    /** Remembers a one-line text tooltip, drawn by extractDeferredTooltip after the screen. */
    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        setTextTooltipForNextFrame(font, List.of(text), mouseX, mouseY);
    }

    /** Stand-in: remembers a text tooltip (a hovered widget's Tooltip). */
    public void setTextTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        setDeferredTooltip(font, null, List.copyOf(lines), mouseX, mouseY);
    }

    /**
     * Stand-in: draws the remembered tooltip at the mouse, over everything. An item tooltip shows the
     * item's name, then every ItemTooltipCallback listener's lines.
     */
    public void extractDeferredTooltip() {
        if (tooltipFont == null) return;
        List<Component> lines = new ArrayList<>();
        if (tooltipStack != null) {
            // Only the name and the callback lines are shown; Minecraft's item tooltip also holds
            // the item's own lines, such as enchantments, lore and attribute modifiers, ahead of
            // the callback lines.
            lines.add(tooltipStack.getHoverName());
            Minecraft minecraft = Minecraft.getInstance();
            HolderLookup.Provider registries = minecraft.level != null ? minecraft.level.registryAccess()
                    : HolderLookup.Provider.BUILT_IN;
            for (ItemTooltipCallback listener : ItemTooltipCallback.EVENT.listeners()) {
                List<Component> added = new ArrayList<>();
                listener.getTooltip(tooltipStack, new ItemTooltipCallback.TooltipContext(registries),
                        ItemTooltipCallback.TooltipFlag.NORMAL, added);
                lines.addAll(added);
            }
        } else {
            lines.addAll(tooltipLines);
        }
        int width = 0;
        for (Component line : lines) width = Math.max(width, tooltipFont.width(line));
        int height = lines.size() * 10 - 2;
        int x = Math.round(tooltipX) + 12;
        int y = Math.round(tooltipY) - 12;
        x = Math.max(4, Math.min(x, image.getWidth() - width - 4));
        y = Math.max(4, Math.min(y, image.getHeight() - height - 4));
        pose.pushMatrix();
        pose.identity();
        fill(x - 4, y - 4, x + width + 4, y + height + 4, 0xFF2A0A5E);
        fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        for (int index = 0; index < lines.size(); index++) {
            text(tooltipFont, lines.get(index), x, y + index * 10, 0xFFFFFFFF, true);
        }
        pose.popMatrix();
        tooltipFont = null;
    }

    /** Stand-in: notes where a widget is on the screen (its rectangle through the pose). */
    public void recordWidget(AbstractWidget widget, int x, int y, int width, int height) {
        widgets.add(new DrawnWidget(widget, screenRectangle(x, y, width, height)));
    }

    /** Stand-in: notes where a menu slot is on the screen (its rectangle through the pose). */
    public void recordSlot(Slot slot, int x, int y, int width, int height) {
        slots.add(new DrawnSlot(slot, screenRectangle(x, y, width, height)));
    }

    public List<DrawnText> texts() { return List.copyOf(texts); }

    public List<DrawnItem> items() { return List.copyOf(items); }

    public List<DrawnWidget> widgets() { return List.copyOf(widgets); }

    public List<DrawnSlot> slots() { return List.copyOf(slots); }

    public BufferedImage image() { return image; }

    public void savePng(Path path) {
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            ImageIO.write(image, "png", path.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void setDeferredTooltip(Font font, ItemStack stack, List<Component> lines, int mouseX, int mouseY) {
        float[] at = transform(mouseX, mouseY);
        tooltipFont = font;
        tooltipStack = stack;
        tooltipLines = lines;
        tooltipX = at[0];
        tooltipY = at[1];
    }

    /** Keeps the text (when visible: alpha above zero) and draws its glyphs. */
    private void drawRuns(List<Run> runs, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return;
        StringBuilder plain = new StringBuilder();
        runs.forEach(run -> plain.append(run.text()));
        float[] at = transform(x, y);
        texts.add(new DrawnText(plain.toString(), Math.round(at[0]), Math.round(at[1]), color));
        drawGlyphs(runs, x, y, color, shadow);
    }

    /** One glyph in each 6 px cell; a run's own colour replaces the given one. Without fonts: nothing drawn. */
    private void drawGlyphs(List<Run> runs, int x, int y, int color, boolean shadow) {
        if (glyphsFailed) return;
        try {
            applyPose();
            int cell = x;
            for (Run run : runs) {
                Style style = run.style();
                int runColor = style.color() != null ? (color & 0xFF000000) | (style.color() & 0xFFFFFF) : color;
                canvas.setFont(new java.awt.Font(java.awt.Font.MONOSPACED,
                        style.isBold() ? java.awt.Font.BOLD : java.awt.Font.PLAIN, 8));
                for (int codePoint : run.text().codePoints().toArray()) {
                    String glyph = new String(Character.toChars(codePoint));
                    if (shadow) {
                        canvas.setColor(new Color((runColor & 0xFF000000) | (runColor & 0xFCFCFC) >> 2, true));
                        canvas.drawString(glyph, cell + 1, y + 8);
                    }
                    canvas.setColor(new Color(runColor, true));
                    canvas.drawString(glyph, cell, y + 7);
                    if (style.isStrikethrough()) canvas.fillRect(cell, y + 3, Font.CHAR_WIDTH, 1);
                    cell += Font.CHAR_WIDTH;
                }
            }
        } catch (RuntimeException | Error noFonts) {
            glyphsFailed = true;
        }
    }

    private void applyPose() {
        canvas.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
    }

    private float[] transform(float x, float y) {
        return new float[] {pose.m00() * x + pose.m10() * y + pose.m20(), pose.m01() * x + pose.m11() * y + pose.m21()};
    }

    private ScreenRectangle screenRectangle(int x, int y, int width, int height) {
        float[] from = transform(x, y);
        float[] to = transform(x + width, y + height);
        int left = Math.round(Math.min(from[0], to[0]));
        int top = Math.round(Math.min(from[1], to[1]));
        return new ScreenRectangle(left, top, Math.round(Math.max(from[0], to[0])) - left,
                Math.round(Math.max(from[1], to[1])) - top);
    }

    private static Optional<BufferedImage> load(Identifier texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }
}
