package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.MobSensingTask.LoSInput;
import com.bralerio.mod.task.MobSensingTask.LoSOutput;
import com.bralerio.mod.task.MobSensingTask.NearestTargetInput;
import com.bralerio.mod.task.MobSensingTask.NearestTargetOutput;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobSensingTaskTest {
    @BeforeAll static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    @Test void wallBlocksSightAtItsFace() {
        // 8x4x8 grid at world (100, 60, 200); wall at local x = 4 over z 0..3, all y
        byte[] grid = new byte[8 * 4 * 8];
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++) grid[(y * 8 + z) * 8 + 4] = 1;
        float[] from = {101.5f, 61.5f, 202.5f,  101.5f, 61.5f, 205.5f,  101.5f, 61.5f, 201.5f,  101.5f, 61.5f, 202.5f};
        // Ray 1 runs at z 205.5 (local z 5), beyond the wall's z range. Ray 2 has dx 6, dy 1, dz
        // 2, so length sqrt(41).
        float[] to = {107.5f, 61.5f, 202.5f,  107.5f, 61.5f, 205.5f,  107.5f, 62.5f, 203.5f,  104.5f, 61.5f, 202.5f};
        LoSOutput out = new MobSensingTask(GPUEngine.getInstance())
            .computeLineOfSight(new LoSInput(from, to, grid, 8, 4, 8, 100, 60, 200, 4));
        // through the wall: blocked where it enters x = 104; beside it (z = 205): clear
        assertFalse(out.visible[0]);
        // The wall face is at x = 104, which is 104 - 101.5 = 2.5 from the start.
        assertEquals(2.5f, out.hitDistance[0], 1e-4f);
        assertTrue(out.visible[1]);
        // An unblocked ray reports its full length as hitDistance.
        assertEquals(6f, out.hitDistance[1], 1e-4f);
        // diagonal through the wall: blocked at 2.5 / 6 of its length
        assertFalse(out.visible[2]);
        // At t = 2.5 / 6, z is about 202.3 (local z 2), so the ray enters the wall.
        assertEquals((float) Math.sqrt(41) * 2.5f / 6f, out.hitDistance[2], 1e-4f);
        // a target inside the wall block itself is seen
        assertTrue(out.visible[3]);
        // Only blocks before the target's own block can block it.
        assertEquals(3f, out.hitDistance[3], 1e-4f);
    }

    @Test void nearestTargetWithinRange() {
        float[] mobs = {0, 0, 0,  100, 0, 0};
        // distSq from mob 0: 36, 25, 25; target 3 is 6 blocks from mob 1
        float[] targets = {0, 0, 6,  3, 4, 0,  0, 5, 0,  106, 0, 0};
        NearestTargetOutput out = new MobSensingTask(GPUEngine.getInstance())
            .findNearestTargets(new NearestTargetInput(mobs, targets, 2, 4, 5.5f));
        assertArrayEquals(new int[]{1, -1}, out.nearestTarget); // tie goes to the lower index
        assertEquals(25f, out.nearestDistSq[0], 1e-4f);
        // With no target in range, the result is -1 and infinity.
        assertEquals(Float.POSITIVE_INFINITY, out.nearestDistSq[1]);
    }

    @Test void floatsPastTheCountsAreNotUploaded() {
        // One ray and one mob in arrays of 1200 floats: 4800 bytes, more than the 4 KB device buffers
        float[] from = new float[1200], to = new float[1200], mobs = new float[1200], targets = new float[1200];
        System.arraycopy(new float[]{101.5f, 61.5f, 205.5f}, 0, from, 0, 3);
        System.arraycopy(new float[]{107.5f, 61.5f, 205.5f}, 0, to, 0, 3);
        System.arraycopy(new float[]{1, 2, 3}, 0, mobs, 0, 3);
        System.arraycopy(new float[]{4, 6, 3}, 0, targets, 0, 3);
        MobSensingTask task = new MobSensingTask(GPUEngine.getInstance());
        // The last argument is the ray count. Only 1 * 3 floats of each array may be sent.
        LoSOutput los = task.computeLineOfSight(new LoSInput(from, to, new byte[8 * 4 * 8], 8, 4, 8, 100, 60, 200, 1));
        assertTrue(los.visible[0]);
        assertEquals(6f, los.hitDistance[0], 1e-4f);
        NearestTargetOutput near = task.findNearestTargets(new NearestTargetInput(mobs, targets, 1, 1, 5.5f));
        assertEquals(0, near.nearestTarget[0]);
        // (4, 6, 3) - (1, 2, 3) = (3, 4, 0), so distSq = 9 + 16 = 25.
        assertEquals(25f, near.nearestDistSq[0], 1e-4f);
    }
}
