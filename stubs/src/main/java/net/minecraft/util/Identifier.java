// Stand-in for Minecraft's Identifier (intermediary class_2960): a "namespace:path" pair.
package net.minecraft.util;

import java.util.Objects;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, String extra) {
        if (s.isEmpty()) return false;
        for (char ch : s.toCharArray())
            if (!(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || "_-.".indexOf(ch) >= 0 || extra.indexOf(ch) >= 0))
                return false;
        return true;
    }

    /** Parses "namespace:path" ("path" alone takes the namespace "minecraft"); null when it doesn't parse. */
    public static Identifier method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return valid(namespace, "") && valid(path, "/") ? new Identifier(namespace, path) : null;
    }

    public static Identifier tryParse(String id) {
        return method_12829(id);
    }

    public static Identifier method_60655(String namespace, String path) {
        // A bad namespace or path throws IllegalArgumentException here, where Minecraft throws its
        // own InvalidIdentifierException, so handlers for that type miss it.
        if (!valid(namespace, "") || !valid(path, "/"))
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    public static Identifier of(String namespace, String path) {
        return method_60655(namespace, path);
    }

    public String method_12836() {
        return namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
