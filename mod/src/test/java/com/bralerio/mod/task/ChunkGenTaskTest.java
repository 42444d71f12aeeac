/*
 * Runs ChunkGenTask directly for two adjacent chunks and checks the 512 heights it returns: 256
 * per chunk, in chunk order, then rows of 16 by z. Heights must lie inside the world and within 40
 * below to 60 above sea level, vary by at least 4, and step by at most 3 between neighbours,
 * including across the chunk border. They must also differ between the chunks, repeat for one
 * seed, and change with either 32-bit half of the seed. Tight world ranges must clamp every
 * column.
 */
package com.bralerio.mod.task;

import com.bralerio.core.GPUEngine;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class ChunkGenTaskTest {

    @BeforeAll
    static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** Two chunks side by side along X, sea level 63; the mod's world is minY -64, maxY 320. */
    static int[] heights(long seed, int minY, int maxY) {
        ChunkGenTask task = new ChunkGenTask(GPUEngine.getInstance());
        // Chunk coordinates are passed as parallel arrays, x -1 and 0 both at z 3; 63 is sea
        // level.
        return task.executeSync(new ChunkGenTask.Input(new int[]{-1, 0}, new int[]{3, 3}, seed, 63, minY, maxY)).heightmap;
    }

    @Test
    void generatesSmoothSeededHills() {
        int[] h = heights(20240611L, -64, 320);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : h) {
            // Heights stay strictly inside the world: for minY -64 and maxY 320 that is -63 to
            // 319.
            assertTrue(v >= -63 && v <= 319, "height " + v);
            assertTrue(v >= 63 - 40 && v <= 63 + 60, "implausible height " + v);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        assertTrue(max - min >= 4, "flat terrain: " + min + ".." + max);
        for (int z = 0; z < 16; z++) {
            for (int c = 0; c < 2; c++)
                for (int x = 0; x < 15; x++) {
                    // Chunk c starts at c * 256, then z * 16 + x. The x neighbour is the next
                    // index and the z neighbour is 16 further on.
                    int i = c * 256 + z * 16 + x;
                    assertTrue(Math.abs(h[i] - h[i + 1]) <= 3, "x step at " + i);
                    if (z < 15) assertTrue(Math.abs(h[i] - h[i + 16]) <= 3, "z step at " + i);
                }
            // chunk -1's column x=15 borders chunk 0's column x=0
            assertTrue(Math.abs(h[z * 16 + 15] - h[256 + z * 16]) <= 3, "border step at z=" + z);
        }
        assertFalse(Arrays.equals(h, 0, 256, h, 256, 512), "both chunks alike");
        assertArrayEquals(h, heights(20240611L, -64, 320));
        // Adding 1 << 32 changes only the seed's upper 32 bits, so a generator using just the low
        // int would give equal heights.
        assertFalse(Arrays.equals(h, heights(20240611L + (1L << 32), -64, 320)), "seed's high half ignored");
        assertFalse(Arrays.equals(h, heights(20240612L, -64, 320)), "seed's low half ignored");
    }

    @Test
    void clampsToTheWorldsRange() {
        // terrain lies within 23..123 (checked above), so these worlds cut every column
        assertTrue(Arrays.stream(heights(20240611L, -64, 20)).allMatch(v -> v == 19), "not clamped to maxY - 1");
        // The terrain lies within 23 to 123, so minY 130 above every column clamps each to 131,
        // and maxY 20 below every column clamps each to 19.
        assertTrue(Arrays.stream(heights(20240611L, 130, 320)).allMatch(v -> v == 131), "not clamped to minY + 1");
    }
}
