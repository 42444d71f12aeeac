package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedstoneTaskTest {

    @BeforeAll
    static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** Components 0..len-1 in a line, each linked to the next (east/west slots). */
    private static int[] line(int n, int len) {
        // Each component has six neighbour slots. -1 means none.
        int[] nb = new int[n * 6];
        Arrays.fill(nb, -1);
        // Only the first len components are linked, and the rest stay isolated. Slot 0 points to
        // the next component and slot 1 back.
        for (int i = 0; i + 1 < len; i++) {
            nb[i * 6] = i + 1;
            nb[(i + 1) * 6 + 1] = i;
        }
        return nb;
    }

    private static int[] solve(int[] power, byte[] types, int[] nb, byte[] src, int[] srcPower) {
        return new RedstoneTask(GPUEngine.getInstance()).solve(
                new RedstoneTask.RedstoneNetwork(power, types, nb, src, srcPower, power.length), 20);
    }

    @Test
    void sourceFeedsWireLineOneLessPerStep() {
        // Component 0 is a source block (type 1) at 15, then six unpowered wires.
        int n = 7;
        byte[] types = new byte[n];
        types[0] = 1;
        byte[] src = new byte[n];
        src[0] = 1;
        int[] srcPower = new int[n];
        srcPower[0] = 15;
        int[] out = solve(new int[n], types, line(n, n), src, srcPower);
        // Power drops by one per wire: 15 at the source, 9 six steps on.
        assertArrayEquals(new int[]{15, 14, 13, 12, 11, 10, 9}, out);
    }

    @Test
    void unpoweredLineFallsToZeroAndOtherTypesKeepPower() {
        // Wires 0..3 start powered with no source; component 4 is a non-wire, non-source block
        // holding 7, unlinked.
        int n = 5;
        byte[] types = {0, 0, 0, 0, 2};
        // Without a source the wires end at 0, even though they start powered.
        int[] out = solve(new int[]{12, 15, 14, 13, 7}, types, line(n, 4), new byte[n], new int[n]);
        assertArrayEquals(new int[]{0, 0, 0, 0, 7}, out);
    }
}
