// Stand-in of the game's World (not the real game): blocks read and written through loaded chunks, and
// the redstone power of a torch, the one power source of the stand-in.
package net.minecraft;

public abstract class class_1937 {
    public final class_5819 field_9229;

    protected class_1937(long seed) {
        this.field_9229 = new class_5819(seed);
    }

    /** The loaded chunk at these chunk coordinates, or null. */
    protected abstract class_2791 chunkAt(int chunkX, int chunkZ);

    public class_2680 method_8320(class_2338 pos) {
        class_2791 chunk = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    /**
     * Flags are ignored here; in the game they choose neighbour and client updates.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2791 chunk = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.setBlockState(pos, state);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Power the block at pos gives the neighbour that has it on side direction: a redstone torch gives 15 to all but the block below it. */
    public int method_49808(class_2338 pos, class_2350 direction) {
        return method_8320(pos).method_27852(class_2246.REDSTONE_TORCH) && direction != class_2350.field_11036 ? 15 : 0;
    }

    /** Strong power, which passes through a solid block: a redstone torch gives it to the block above it. */
    public int method_49805(class_2338 pos, class_2350 direction) {
        return method_8320(pos).method_27852(class_2246.REDSTONE_TORCH) && direction == class_2350.field_11033 ? 15 : 0;
    }
}
