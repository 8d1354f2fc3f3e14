// Stand-in for Minecraft's MutableRegistry (intermediary class_2385): a registry that entries are added to.
package net.minecraft.registry;

import net.minecraft.util.Identifier;

public interface MutableRegistry<T> extends Registry<T> {
    void add(Identifier id, T entry);
}
