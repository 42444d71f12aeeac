package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.util.ChunkDataSerializer;
import net.minecraft.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LightingTaskTest {
    static byte[] block, sky;

    /**
     * x varies fastest, then z, then y, over a 16-cube.
     */
    private static int at(byte[] light, int x, int y, int z) { return light[(y * 16 + z) * 16 + x]; }

    /** 16-high chunk: glowstone at (4, 8, 8), a stone wall at x = 8, a stone roof at y = 12 over
     *  x 9..15 and one stone block at (2, 10, 12). */
    @BeforeAll static void light() {
        assertTrue(GPUEngine.getInstance().initialize());
        class_2818 chunk = new class_2818(new class_1923(0, 0), 0, 16);
        class_2680 stone = class_2246.field_10340.method_9564();
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) chunk.setBlockState(new class_2338(8, a, b), stone);
            for (int x = 9; x < 16; x++) chunk.setBlockState(new class_2338(x, 12, a), stone);
        }
        chunk.setBlockState(new class_2338(2, 10, 12), stone);
        chunk.setBlockState(new class_2338(4, 8, 8), class_2246.GLOWSTONE.method_9564());
        ChunkDataSerializer ser = new ChunkDataSerializer();
        LightingTask task = new LightingTask(GPUEngine.getInstance());
        LightingTask.LightInput in = new LightingTask.LightInput(ser.extractOpacity(chunk, 0, 16),
                ser.extractLightEmission(chunk, 0, 16), null, 16, 16, 16, 40);
        // Both results are computed once and shared by every test.
        block = task.computeBlockLight(in);
        sky = task.computeSkyLight(in);
    }

    @Test void blockLightFallsByOnePerBlockAndStopsAtStone() {
        for (int d = 0; d < 4; d++) {
            assertEquals(15 - d, at(block, 4 + d, 8, 8));
            assertEquals(15 - d, at(block, 4 - d, 8, 8));
            assertEquals(15 - d, at(block, 4, 8 - d, 8));
            assertEquals(15 - d, at(block, 4, 8, 8 + d));
        }
        // Light is lost per block of Manhattan distance: |1| + |1| = 2 steps, so 15 - 2 = 13.
        assertEquals(13, at(block, 5, 9, 8)); // two steps, round the corner
        // The distance is 0 + 7 + 7 = 14, so 15 - 14 = 1. One more step, below, reaches 0.
        assertEquals(1, at(block, 4, 1, 15));  // 14 steps away
        assertEquals(0, at(block, 4, 0, 15));  // 15 steps away
        assertEquals(0, at(block, 8, 8, 8));   // the wall itself
        assertEquals(0, at(block, 9, 8, 8));   // and behind it
    }

    @Test void skyLightFullDownOpenColumnsDarkUnderStone() {
        // Open columns keep 15 all the way down, with no loss per block.
        for (int y = 0; y < 16; y++) assertEquals(15, at(sky, 2, y, 2));
        // The roof at y = 12 covers this column, and the wall at x = 8 cuts off light from the lit
        // side.
        for (int y = 0; y < 12; y++) assertEquals(0, at(sky, 12, y, 8)); // behind the wall, roofed
        assertEquals(15, at(sky, 12, 13, 8));
        assertEquals(0, at(sky, 2, 10, 12));  // the stone block
        // The block above is opaque, so light arrives from a side neighbour at 15 and drops by
        // one.
        assertEquals(14, at(sky, 2, 9, 12));  // under it, lit from the side
    }
}
