// Stand-in of the game's ChunkSection (not the real game): 16x16x16 block states.
package net.minecraft;

import java.util.Arrays;

public class class_2826 {
    private final class_2680[] states = new class_2680[4096];
    /**
     * Only the non-air count is kept; the game's section also counts random-ticking blocks and
     * fluids.
     */
    private int nonAir;

    public class_2826() {
        Arrays.fill(states, class_2246.field_10124.method_9564());
    }

    private static int index(int x, int y, int z) { return (y * 16 + z) * 16 + x; }

    public class_2680 method_12254(int x, int y, int z) { return states[index(x, y, z)]; }

    public class_2680 method_16675(int x, int y, int z, class_2680 state) {
        int i = index(x, y, z);
        class_2680 old = states[i];
        if (old.method_26215()) nonAir++;
        if (state.method_26215()) nonAir--;
        states[i] = state;
        return old;
    }

    public boolean method_38292() { return nonAir == 0; }
}
