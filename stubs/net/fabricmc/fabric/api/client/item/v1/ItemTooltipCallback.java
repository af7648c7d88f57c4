// Stand-in for Fabric API's ItemTooltipCallback: listeners add lines to an item's tooltip.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>();

    void getTooltip(ItemStack stack, TooltipContext context, TooltipFlag flag, List<Component> lines);

    /** Stand-in for Item.TooltipContext: the registries the tooltip may read. */
    record TooltipContext(HolderLookup.Provider registries) {}

    /** Stand-in for TooltipFlag: normal or advanced (F3+H) tooltips. */
    enum TooltipFlag { NORMAL, ADVANCED }
}
