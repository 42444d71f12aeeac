// Stand-in of the game's Chunk (not the real game): a column of 16-high sections.
package net.minecraft;

public class class_2791 {
    private final class_1923 pos;
    private final int bottomY, height;
    protected final class_2826[] sections;

    public class_2791(class_1923 pos, int bottomY, int height) {
        this.pos = pos;
        this.bottomY = bottomY;
        this.height = height;
        this.sections = new class_2826[height / 16];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
    }

    public class_1923 method_12004() { return pos; }
    public int method_31607() { return bottomY; }
    public int method_31605() { return height; }
    public int method_31602(int y) { return (y >> 4) - (bottomY >> 4); }
    public class_2826 method_38259(int index) { return sections[index]; }

    private boolean inside(int y) { return y >= bottomY && y < bottomY + height; }

    public class_2680 method_8320(class_2338 pos) {
        if (!inside(pos.getY())) return class_2246.field_10124.method_9564();
        return method_38259(method_31602(pos.getY())).method_12254(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets a block (x and z taken & 15); false outside the chunk's height. */
    public boolean setBlockState(class_2338 pos, class_2680 state) {
        // The game's chunk returns the block state it replaced, while this stub returns only
        // whether the height check passed.
        if (!inside(pos.getY())) return false;
        method_38259(method_31602(pos.getY())).method_16675(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return true;
    }
}
