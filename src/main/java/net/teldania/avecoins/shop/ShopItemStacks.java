/*
 * Converts item stacks to and from the SNBT text stored in Product.itemData, always as a single
 * item. encode writes the stack through ItemStack.CODEC with registry-aware NBT ops; decode parses
 * the text back the same way and turns any failure into an empty Optional instead of throwing, and
 * decodeExpected also requires a given item.
 */
package net.teldania.avecoins.shop;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ShopItemStacks {
    public static String encode(HolderLookup.Provider registries, ItemStack source) {
        if (source.isEmpty()) return "";
        // Count is forced to 1 so the stored text describes one item whatever the stack size.
        ItemStack single = source.copyWithCount(1);
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        // getOrThrow throws if the codec cannot encode the stack.
        return ItemStack.CODEC.encodeStart(ops, single).getOrThrow().toString();
    }

    public static Optional<ItemStack> decode(HolderLookup.Provider registries, String encoded) {
        if (encoded == null || encoded.isBlank()) return Optional.empty();
        // Oversized text is rejected before parsing, using the byte limit that ShopData.validate
        // applies.
        if (encoded.getBytes(StandardCharsets.UTF_8).length > ShopData.MAX_ITEM_DATA) {
            return Optional.empty();
        }
        try {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
            CompoundTag tag = TagParser.parseCompoundFully(encoded);
            return ItemStack.CODEC.parse(ops, tag).result()
                    .filter(stack -> !stack.isEmpty())
                    .map(stack -> stack.copyWithCount(1));
        } catch (CommandSyntaxException | RuntimeException exception) {
            // Syntax errors and codec or registry failures both end here as an empty result.
            return Optional.empty();
        }
    }

    public static Optional<ItemStack> decodeExpected(
            HolderLookup.Provider registries, String encoded, Item expected) {
        return decode(registries, encoded)
                .filter(stack -> stack.is(expected))
                .map(stack -> stack.copyWithCount(1));
    }

    private ShopItemStacks() {}
}
