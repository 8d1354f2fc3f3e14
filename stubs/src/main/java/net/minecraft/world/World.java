// Stand-in for Minecraft's World (intermediary class_1937): a plain object that components attach to.
package net.minecraft.world;

public class World {
}
