// Stand-in of the game's BlockPos (not the real game): only what the mod calls.
package net.minecraft;

public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public class_2338 method_10062() { return this; }
    public class_2338 method_10078() { return new class_2338(x + 1, y, z); }
    public class_2338 method_10067() { return new class_2338(x - 1, y, z); }
    public class_2338 method_10084() { return new class_2338(x, y + 1, z); }
    public class_2338 method_10074() { return new class_2338(x, y - 1, z); }
    public class_2338 method_10072() { return new class_2338(x, y, z + 1); }
    public class_2338 method_10095() { return new class_2338(x, y, z - 1); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (y * 31 + z) * 31 + x; }

    /**
     * Gives "x y z", whereas the game's BlockPos prints a named form such as BlockPos{x=1, y=2,
     * z=3}.
     */
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
