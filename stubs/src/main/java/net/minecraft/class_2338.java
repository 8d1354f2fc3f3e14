// Stand-in for Minecraft's BlockPos: a block position and its packed long.
package net.minecraft;

public class class_2338 {
    private final int x;
    private final int y;
    private final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Packs the position: x in the top 26 bits, z in the next 26, y in the low 12. */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
