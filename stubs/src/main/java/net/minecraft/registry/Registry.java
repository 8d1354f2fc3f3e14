// Stand-in for Minecraft's Registry: entries by id, and ids by entry.
package net.minecraft.registry;

import net.minecraft.util.Identifier;

public interface Registry<T> {
    T method_63535(Identifier id);

    default T get(Identifier id) {
        return method_63535(id);
    }

    Identifier method_10221(T entry);

    default Identifier getId(T entry) {
        return method_10221(entry);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T entry) {
        ((MutableRegistry<V>) registry).add(id, entry);
        return entry;
    }
}
