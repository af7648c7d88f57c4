// Stand-in for Minecraft's ItemStack: an item, a count and its components (here: a custom name).
package net.minecraft.world.item;

import com.mojang.serialization.DataResult;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final StackCodec CODEC = new StackCodec();

    private final Item item;
    private int count;
    /**
     * A custom name is the only component a stack carries here, and isSameItemSameComponents
     * compares only the item and this name.
     */
    private String customName;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && Objects.equals(first.customName, second.customName);
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { setCount(count - amount); }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.customName = customName;
        return copy;
    }

    public void setCustomName(String name) { this.customName = name; }

    public Component getHoverName() {
        return customName != null ? Component.literal(customName) : getItem().getName();
    }

    @Override public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()) + (customName == null ? "" : " \"" + customName + "\"");
    }

    /** Writes a stack as {id, count, components} and reads it back. */
    public static final class StackCodec {
        public DataResult<Tag> encodeStart(RegistryOps<Tag> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Empty stack");
            CompoundTag tag = new CompoundTag();
            tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            tag.putInt("count", stack.count);
            if (stack.customName != null) {
                CompoundTag components = new CompoundTag();
                // Stored as a plain string; in the game minecraft:custom_name holds a text
                // component.
                components.putString("minecraft:custom_name", stack.customName);
                tag.put("components", components);
            }
            return DataResult.success(tag);
        }

        public DataResult<ItemStack> parse(RegistryOps<Tag> ops, Tag input) {
            if (!(input instanceof CompoundTag tag) || !(tag.get("id") instanceof String idText)) {
                return DataResult.error("Not an item stack");
            }
            Identifier id = Identifier.tryParse(idText);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error("Unknown item " + idText);
            // Any integer is taken as the count; the game's codec accepts only 1 to 99.
            int count = tag.get("count") instanceof Integer value ? value : 1;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
            if (tag.get("components") instanceof CompoundTag components
                    && components.get("minecraft:custom_name") instanceof String name) {
                stack.customName = name;
            }
            return DataResult.success(stack);
        }
    }
}
