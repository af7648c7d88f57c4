/*
 * Client setup: registers screens for two menu types, extends the tooltips of the mod's coins and
 * tickets, adds a shop tab to the player inventory, and passes incoming mod payloads to
 * ClientPayloadRouter. Tooltips flow from appendTooltip, which picks a short description or, while
 * shift is held, appendDetails, into appendWrapped, which wraps text to the window and copies each
 * line with copyFormatted. The shop tab appears only while the router's shop flag is set, and its
 * button asks the server for the shop.
 */
package net.teldania.avecoins;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.client.ClientPayloadRouter;
import net.teldania.avecoins.client.gui.SellBoxScreen;
import net.teldania.avecoins.client.gui.ShopTabButton;
import net.teldania.avecoins.client.gui.WalletScreen;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ClientboundAvecoinsPayload;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ModMenus;

public final class AvecoinsClient implements ClientModInitializer {
    /**
     * Every path here also has a colour in ITEM_COLORS, so the colour lookups in the tooltip code
     * always find one for an item that passes the filter.
     */
    private static final Set<String> TOOLTIP_ITEMS = Set.of(
            "coppercoin", "ironcoin", "goldcoin", "diamondcoin",
            "netheritecoin", "goldticket", "diamondticket", "netheriteticket"
    );
    private static final int TOOLTIP_WIDTH = 200;
    private static final Map<String, ChatFormatting> ITEM_COLORS = Map.of(
            "coppercoin", ChatFormatting.GOLD,
            "ironcoin", ChatFormatting.GRAY,
            "goldcoin", ChatFormatting.YELLOW,
            "diamondcoin", ChatFormatting.AQUA,
            "netheritecoin", ChatFormatting.DARK_GRAY,
            "goldticket", ChatFormatting.YELLOW,
            "diamondticket", ChatFormatting.AQUA,
            "netheriteticket", ChatFormatting.DARK_GRAY
    );
    /**
     * Only the four lower coins have an upgrade step; the netherite coin and the tickets get plain
     * details text instead.
     */
    private static final Map<String, UpgradePath> UPGRADE_PATHS = Map.of(
            "coppercoin", new UpgradePath("copper", ChatFormatting.GOLD, "iron", ChatFormatting.GRAY),
            "ironcoin", new UpgradePath("iron", ChatFormatting.GRAY, "gold", ChatFormatting.YELLOW),
            "goldcoin", new UpgradePath("gold", ChatFormatting.YELLOW, "diamond", ChatFormatting.AQUA),
            "diamondcoin", new UpgradePath("diamond", ChatFormatting.AQUA, "netherite", ChatFormatting.DARK_GRAY)
    );

    @Override
    public void onInitializeClient() {
        MenuScreens.register(ModMenus.SELL_BOX, SellBoxScreen::new);
        MenuScreens.register(ModMenus.WALLET, WalletScreen::new);
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> appendTooltip(stack, lines));
        ScreenEvents.AFTER_INIT.register(this::addInventoryShopTab);
        // The handler only forwards; ClientPayloadRouter moves the work onto the client thread.
        ClientPlayNetworking.registerGlobalReceiver(
                ClientboundAvecoinsPayload.TYPE,
                (payload, context) -> ClientPayloadRouter.handle(payload)
        );
    }

    private void appendTooltip(ItemStack stack, List<Component> tooltip) {
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The namespace check rules out other mods' items with the same path, and the set rules
        // out this mod's other items.
        if (!itemId.getNamespace().equals("avecoins") || !TOOLTIP_ITEMS.contains(itemId.getPath())) {
            return;
        }
        String itemKey = itemId.getPath();
        tooltip.add(Component.empty());
        // Checked each time the tooltip is built, so pressing or releasing shift while hovering
        // switches the text.
        if (isShiftDown()) {
            appendDetails(tooltip, itemKey);
            return;
        }
        // The highlight is passed as a translation argument, so only that word takes the item
        // colour and the rest stays white.
        MutableComponent highlight = Component.translatable("tooltip.avecoins." + itemKey + ".description.highlight")
                .withStyle(ITEM_COLORS.get(itemKey));
        appendWrapped(
                tooltip,
                Component.translatable("tooltip.avecoins." + itemKey + ".description", highlight)
                        .withStyle(ChatFormatting.WHITE),
                TOOLTIP_WIDTH
        );
        tooltip.add(Component.empty());
        appendWrapped(
                tooltip,
                Component.translatable(
                        "tooltip.avecoins.more_info",
                        Component.literal("SHIFT").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                ).withStyle(ChatFormatting.GRAY),
                TOOLTIP_WIDTH
        );
    }

    // Key codes 340 and 344 are the left and right shift keys.
    private static boolean isShiftDown() {
        return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
    }

    private static void appendDetails(List<Component> tooltip, String itemKey) {
        UpgradePath path = UPGRADE_PATHS.get(itemKey);
        if (path != null) {
            // The appended text resets bold and sets white, since siblings would otherwise inherit
            // the bold gray style of the tip label.
            MutableComponent tip = Component.translatable("tooltip.avecoins.tip")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD)
                    .append(Component.literal(" "))
                    .append(Component.translatable("tooltip.avecoins.coin.upgrade_tip").withStyle(style -> style.withColor(ChatFormatting.WHITE).withBold(false)));
            appendWrapped(tooltip, tip, TOOLTIP_WIDTH);
            tooltip.add(Component.empty());
            appendWrapped(tooltip, Component.translatable(
                    "tooltip.avecoins.coin.path",
                    styledMaterial(path.fromMaterial(), path.fromColor()),
                    styledMaterial(path.toMaterial(), path.toColor())
            ).withStyle(ChatFormatting.WHITE), TOOLTIP_WIDTH);
            return;
        }

        MutableComponent highlight = Component.translatable("tooltip.avecoins." + itemKey + ".details.highlight")
                .withStyle(ITEM_COLORS.get(itemKey));
        MutableComponent details = Component.translatable("tooltip.avecoins." + itemKey + ".details", highlight)
                .withStyle(style -> style.withColor(ChatFormatting.WHITE).withBold(false));
        // Given TOOLTIP_ITEMS, every key reaching this point matches, so the tip label is always
        // prepended here.
        if (itemKey.equals("netheritecoin") || itemKey.endsWith("ticket")) {
            details = Component.translatable("tooltip.avecoins.tip")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD)
                    .append(Component.literal(" "))
                    .append(details);
        }
        appendWrapped(tooltip, details, TOOLTIP_WIDTH);
    }

    private static MutableComponent styledMaterial(String material, ChatFormatting color) {
        return Component.literal("© ").withStyle(color)
                .append(Component.translatable("tooltip.avecoins.material." + material).withStyle(color));
    }

    private static void appendWrapped(List<Component> tooltip, Component text, int width) {
        Minecraft minecraft = Minecraft.getInstance();
        // The 12-pixel margin keeps lines inside the window: a scaled width of 150 gives 138, so
        // wrapping uses 138 instead of 200, and a width of 10 gives -2, which is clamped to 1.
        int availableWidth = Math.max(1, minecraft.getWindow().getGuiScaledWidth() - 12);
        minecraft.font.getSplitter().splitLines(
                text,
                Math.min(width, availableWidth),
                Style.EMPTY,
                (line, continuation) -> tooltip.add(copyFormatted(line))
        );
    }

    /**
     * Rebuilds a wrapped line as one literal per styled segment, keeping each colour; returning an
     * empty Optional keeps the visit going through every segment.
     */
    private static Component copyFormatted(FormattedText source) {
        MutableComponent result = Component.empty();
        source.visit((style, text) -> {
            result.append(Component.literal(text).setStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }

    private void addInventoryShopTab(Minecraft minecraft, Screen screen, int scaledWidth, int scaledHeight) {
        // This runs on every screen init, so the tab appears or disappears once the inventory is
        // rebuilt after the flag changes.
        if (!(screen instanceof InventoryScreen) || !ClientPayloadRouter.isShopEnabled()) {
            return;
        }
        // Centres the 176 by 166 inventory panel: a 427 by 240 window gives left 125 and top 37,
        // placing the tab at 101, 45, just left of the panel.
        int inventoryLeft = (scaledWidth - 176) / 2;
        int inventoryTop = (scaledHeight - 166) / 2;
        // Clicking the tab sends request_shop with an empty JSON object.
        Screens.getWidgets(screen).add(new ShopTabButton(
                inventoryLeft - 24,
                inventoryTop + 8,
                () -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop", "{}"))
        ));
    }

    private record UpgradePath(String fromMaterial, ChatFormatting fromColor, String toMaterial, ChatFormatting toColor) {
    }
}
