// Stand-in for Minecraft's MappedRegistry: an ordered, freezable registry.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Identifier defaultId;
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, (Identifier) null);
    }

    /**
     * A non-null default id gives the fallback of Minecraft's DefaultedMappedRegistry, where
     * getKey and getValue return the default for unknown input; the game's plain MappedRegistry
     * returns null instead.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public void register(ResourceKey<T> id, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registry is frozen: " + key.identifier());
        if (values.containsKey(id.identifier())) throw new IllegalStateException("Duplicate id: " + id.identifier());
        values.put(id.identifier(), value);
        ids.put(value, id.identifier());
    }

    public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Identifier getKey(T value) {
        Identifier id = ids.get(value);
        return id == null ? defaultId : id;
    }

    @Override public T getValue(Identifier id) {
        T value = id == null ? null : values.get(id);
        return value == null && defaultId != null ? values.get(defaultId) : value;
    }

    @Override public boolean containsKey(Identifier id) { return values.containsKey(id); }

    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(values.keySet()); }

    public Map<Identifier, T> entries() { return Collections.unmodifiableMap(values); }

    @Override public Iterator<T> iterator() { return values.values().iterator(); }
}
