// Stand-in of the game's NoiseConfig (not the real game): hands out randoms derived from the world seed.
package net.minecraft;

public class class_7138 {
    private final long seed;

    public class_7138(long seed) { this.seed = seed; }

    public class_6574 method_41560(class_2960 id) {
        return new class_6574(seed ^ ((long) id.path().hashCode() * 0x9E3779B97F4A7C15L));
    }
}
