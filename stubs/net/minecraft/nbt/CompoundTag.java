// Stand-in for Minecraft's CompoundTag: named strings, ints and compounds; toString() is SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void put(String key, CompoundTag value) { values.put(key, value); }

    /**
     * Returns the stored String, Integer or CompoundTag itself, while the real get returns a Tag
     * such as StringTag.
     */
    public Object get(String key) { return values.get(key); }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (builder.length() > 1) builder.append(',');
            builder.append(TagParser.isBare(key) ? key : TagParser.quote(key)).append(':');
            builder.append(value instanceof String text ? TagParser.quote(text) : value.toString());
        });
        return builder.append('}').toString();
    }
}
