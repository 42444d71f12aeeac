package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.MobSpawningTask.Input;
import com.bralerio.mod.task.MobSpawningTask.SpawnCandidate;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobSpawningTaskTest {
    // BlockStateRegistry ids
    static final int AIR = 0, STONE = 1, WATER = 2;

    @BeforeAll static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** Candidate at y 64 (surface at surfaceY), 30 blocks from the player. */
    static SpawnCandidate c(int cat, int at, int below, int above, int blockLight, int skyLight, int surfaceY) {
        // A distSq of 900 is 30 blocks, inside the 24..128 band, so distance never rejects these
        // candidates.
        return new SpawnCandidate(0, 64, 0, (byte) at, (byte) below, (byte) above,
            (byte) blockLight, (byte) skyLight, (byte) cat, surfaceY, 900f);
    }

    static boolean[] run(boolean night, SpawnCandidate... cs) {
        return new MobSpawningTask(GPUEngine.getInstance()).executeSync(new Input(List.of(cs), night)).valid;
    }

    @Test void eachCategoryHasItsRule() {
        SpawnCandidate[] cs = {
            // monster: dark, air at and above, on solid ground; sky light only matters by day
            c(0, AIR, STONE, AIR, 0, 0, 64), c(0, AIR, STONE, AIR, 1, 0, 64), c(0, AIR, STONE, AIR, 0, 8, 64),
            c(0, AIR, WATER, AIR, 0, 0, 64), c(0, AIR, STONE, STONE, 0, 0, 64),
            // creature: on solid ground at or above the surface, sky light >= 9
            c(1, AIR, STONE, AIR, 0, 9, 64), c(1, AIR, STONE, AIR, 0, 9, 65), c(1, AIR, STONE, AIR, 0, 8, 64),
            c(1, AIR, AIR, AIR, 0, 15, 60),
            // ambient: below the surface, block and sky light <= 3, no floor needed
            c(2, AIR, AIR, AIR, 3, 3, 65), c(2, AIR, AIR, AIR, 4, 0, 65), c(2, AIR, AIR, AIR, 0, 4, 65),
            c(2, AIR, AIR, AIR, 0, 0, 64),
            // water creature: water at and above; unknown categories never spawn
            c(3, WATER, STONE, WATER, 15, 15, 0), c(3, WATER, STONE, AIR, 0, 0, 0), c(4, AIR, STONE, AIR, 0, 0, 64)};
        // Per candidate, in order: only the first monster, first creature, first ambient and first
        // water creature pass by day.
        boolean[] day = {true, false, false, false, false, true, false, false, false,
            true, false, false, false, true, false, false};
        assertArrayEquals(day, run(false, cs));
        // Only sky light 8 with no block light changes between day and night.
        day[2] = true; // a monster under the open sky spawns at night
        assertArrayEquals(day, run(true, cs));
    }

    @Test void onlyBetween24And128BlocksFromThePlayer() {
        // 24² = 576 and 128² = 16384. The lower bound is strict and the upper bound is inclusive.
        float[] distSq = {100f, 576f, 577f, 16384f, 16385f};
        SpawnCandidate[] cs = new SpawnCandidate[distSq.length];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = new SpawnCandidate(0, 64, 0, (byte) AIR, (byte) STONE, (byte) AIR,
                (byte) 0, (byte) 0, (byte) 0, 64, distSq[i]);
        }
        assertArrayEquals(new boolean[]{false, false, true, true, false}, run(true, cs));
    }
}
