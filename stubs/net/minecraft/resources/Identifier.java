// Stand-in for Minecraft's Identifier (a namespaced id such as "minecraft:stone").
package net.minecraft.resources;

import java.util.regex.Pattern;

public final class Identifier implements Comparable<Identifier> {
    /**
     * The + in both patterns rejects an empty namespace or path, which the real Identifier
     * accepts.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier parse(String value) {
        int colon = value.indexOf(':');
        return colon < 0 ? withDefaultNamespace(value)
                : fromNamespaceAndPath(colon == 0 ? "minecraft" : value.substring(0, colon), value.substring(colon + 1));
    }

    public static Identifier tryParse(String value) {
        try {
            return value == null ? null : parse(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override public int hashCode() { return toString().hashCode(); }

    /**
     * Orders by the whole "namespace:path" text, namespace first; the real Identifier compares
     * paths first.
     */
    @Override public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
}
