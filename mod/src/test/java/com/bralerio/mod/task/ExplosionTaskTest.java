package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.ExplosionTask.ExplosionParams;
import com.bralerio.mod.util.ChunkDataSerializer;
import java.util.List;
import java.util.Set;
import net.minecraft.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExplosionTaskTest {
    @BeforeAll static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** The task's key: x in bits 38..63, z in 12..37, y in 0..11. */
    private static long key(int x, int y, int z) { return ((long) x << 38) | ((long) z << 12) | y; }

    @Test void blastReachesAroundCentreNotPastBedrockAndBreaksOnlyOneStone() {
        // A bedrock wall at x = 9 and a stone wall at x = 4, both over all y and z.
        class_2818 chunk = new class_2818(new class_1923(0, 0), 0, 16);
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            chunk.setBlockState(new class_2338(9, y, z), class_2246.field_9987.method_9564());
            chunk.setBlockState(new class_2338(4, y, z), class_2246.field_10340.method_9564());
        }
        // Grid of radius 6 round (6, 8, 8): world x 0..12, y 2..14, z 2..14.
        byte[] res = new ChunkDataSerializer().extractBlastResistance(chunk, 6, 8, 8, 6);
        // Power 4 carries about 5 blocks through air; a second, weak blast behind the bedrock.
        List<ExplosionParams> blasts = List.of(new ExplosionParams(6.5f, 8.5f, 8.5f, 4f),
                new ExplosionParams(11.5f, 13.5f, 3.5f, 1f));
        // The sizes 13 and the origin (0, 2, 2) must match the extracted grid, or keys land on the
        // wrong blocks.
        Set<Long> hit = new ExplosionTask(GPUEngine.getInstance()).executeSync(
                new ExplosionTask.Input(blasts, res, 13, 13, 13, 0, 2, 2, 32)).affectedBlockPositions;

        // These are the centre, cells up to 4 away on each axis, the stone face at x = 4, and the
        // block under the second blast.
        for (long k : new long[]{key(6, 8, 8), key(8, 8, 8), key(5, 8, 8), key(6, 12, 8), key(6, 4, 8),
                key(6, 8, 12), key(6, 8, 4), key(4, 8, 8), key(11, 13, 3)}) {
            assertTrue(hit.contains(k), Long.toHexString(k));
        }
        for (long k : hit) {
            // This reverses key(): z uses 26 bits and y uses 12.
            int x = (int) (k >>> 38), y = (int) (k & 0xFFF), z = (int) ((k >>> 12) & 0x3FFFFFF);
            assertTrue(x >= 4, "past the stone: " + x + " " + y + " " + z);
            assertNotEquals(9, x, "bedrock broken at " + y + " " + z);
            // Only the second blast, at (11.5, 13.5, 3.5), may hit anything past the bedrock.
            if (x > 9) assertTrue(y >= 12 && z <= 5, "past the bedrock: " + x + " " + y + " " + z);
        }
        // This cell is inside the grid (z reaches 14), so the miss comes from reach and not from
        // grid bounds.
        assertFalse(hit.contains(key(6, 8, 14)));  // out of reach
    }

    @Test void aDirtWallIsNoAirToTheBlast() {
        // Dirt resists 0.5: stored as 1, not truncated to 0, it holds the blast as the stone wall does.
        class_2818 chunk = new class_2818(new class_1923(0, 0), 0, 16);
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            chunk.setBlockState(new class_2338(4, y, z), class_2246.field_10566.method_9564());
        }
        byte[] res = new ChunkDataSerializer().extractBlastResistance(chunk, 6, 8, 8, 6);
        Set<Long> hit = new ExplosionTask(GPUEngine.getInstance()).executeSync(new ExplosionTask.Input(
                List.of(new ExplosionParams(6.5f, 8.5f, 8.5f, 4f)), res, 13, 13, 13, 0, 2, 2, 32)).affectedBlockPositions;
        // The dirt itself breaks, as the stone face does.
        assertTrue(hit.contains(key(4, 8, 8)));
        for (long k : hit) assertTrue(k >>> 38 >= 4, "past the dirt: " + Long.toHexString(k));
    }
}
