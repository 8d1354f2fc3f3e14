// Stand-in for Minecraft's TagKey: a named tag of registry entries.
package net.minecraft;

import net.minecraft.util.Identifier;

public record class_6862<T>(Identifier id) {
}
