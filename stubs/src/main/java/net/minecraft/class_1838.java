// Stand-in for Minecraft's ItemUsageContext: the world and the block position an item is used on.
package net.minecraft;

import net.minecraft.world.World;

public class class_1838 {
    private final World world;
    private final class_2338 pos;

    public class_1838(World world, class_2338 pos) {
        this.world = world;
        this.pos = pos;
    }

    public World method_8045() {
        return world;
    }

    public class_2338 method_8037() {
        return pos;
    }
}
