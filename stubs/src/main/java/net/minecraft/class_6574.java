// Stand-in of the game's RandomSplitter (not the real game): a random per position from one seed.
package net.minecraft;

public class class_6574 {
    private final long seed;

    public class_6574(long seed) { this.seed = seed; }

    public class_5819 method_38418(int x, int y, int z) {
        return new class_5819(seed ^ (x * 3129871L) ^ (z * 116129781L) ^ y);
    }
}
