// Stand-in of the game's World (not the real game): blocks read and written through loaded chunks.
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

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2791 chunk = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.setBlockState(pos, state);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }
}
