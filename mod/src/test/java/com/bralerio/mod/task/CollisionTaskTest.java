/*
 * Checks collision detection in two ways. The first places 20 entities in a world and runs
 * CollisionHelper.computeCollisions. Each pair, keyed lower-higher index, must appear once and
 * match the expected set, and areColliding must agree for every ordered pair. The second calls
 * CollisionTask directly with ten identical boxes and a cap of 5, and checks that exactly 5
 * distinct pairs come back with entityA below entityB.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.util.CollisionHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollisionTaskTest {

    @BeforeAll
    static void engine() {
        new BraleRio().onInitializeServer();
        assertTrue(BraleRio.isGPUReady());
    }

    @Test
    void overlappingEntityPairsOnlyEachOnce() {
        // Entity boxes are 0.6 x 1.8 x 0.6 around the feet. Spare entities stand 10 blocks apart.
        double[][] at = new double[20][];
        // Spare entities start at x 100 and lie 10 apart, far beyond the 0.6 width, so they
        // overlap nothing; the chosen entries are overwritten below.
        for (int k = 0; k < 20; k++) at[k] = new double[]{100 + 10 * k, 64, 0};
        at[0] = new double[]{-0.1, 64, 0};   // 0, 1, 2 overlap each other; 0 and 1 straddle a cell border
        at[1] = new double[]{0.3, 64, 0};
        // Entity 2 is off by 0.1 or 0.3 in x, 1 in y and 0.4 in z from entities 0 and 1, each gap
        // under 0.6, 1.8 and 0.6, so it overlaps both.
        at[2] = new double[]{0, 65, 0.4};
        at[3] = new double[]{20, 64, 0};     // 3-4 apart on x only, 5-6 on y only, 7-8 on z only
        // Positions match in y and z, but the 0.7 gap in x exceeds the 0.6 width, so that axis
        // alone keeps 3 and 4 apart.
        at[4] = new double[]{20.7, 64, 0};
        at[5] = new double[]{30, 64, 0};
        at[6] = new double[]{30, 65.8, 0};   // touching boxes do not overlap
        at[7] = new double[]{40, 64, 0};
        at[8] = new double[]{40, 64, 0.7};
        at[9] = new double[]{50, 64, 50};    // overlap offset on all axes
        // Offsets of 0.5, 1.5 and 0.5 are each under 0.6, 1.8 and 0.6, so 9 and 10 overlap.
        at[10] = new double[]{50.5, 65.5, 50.5};
        at[19] = new double[]{60.2, 64, 60}; // far indices overlapping
        // 11 and 19 are only 0.2 apart in x, so they overlap although their indices are far apart.
        at[11] = new double[]{60, 64, 60};
        Set<String> want = Set.of("0-1", "0-2", "1-2", "9-10", "11-19");

        // Entities are added in at[] order, and the expected pair ids are those array indices.
        class_3218 world = new class_3218(1L, 4);
        for (double[] p : at) world.addEntity(new class_1297(p[0], p[1], p[2]));
        assertTrue(at.length >= GPUConfig.getInstance().collisionMinEntities);

        Set<String> got = new HashSet<>();
        for (CollisionTask.CollisionPair p : CollisionHelper.computeCollisions(world)) {
            // A pair may come in either order, so it is keyed lower-higher. HashSet.add returning
            // false reveals a repeat.
            int a = Math.min(p.entityA, p.entityB), b = Math.max(p.entityA, p.entityB);
            assertTrue(got.add(a + "-" + b), "reported once: " + a + "-" + b);
        }
        assertEquals(want, got);
        // All 400 ordered pairs are checked, self pairs included, which must always be false.
        for (int a = 0; a < 20; a++)
            for (int b = 0; b < 20; b++)
                assertEquals(a != b && want.contains(Math.min(a, b) + "-" + Math.max(a, b)),
                        CollisionHelper.areColliding(a, b), a + "," + b);
    }

    @Test
    void pairsCappedAtMaxPairs() {
        // Ten identical boxes give 45 overlapping pairs; only 5 fit.
        List<CollisionTask.AABB> boxes = new ArrayList<>();
        for (int i = 0; i < 10; i++) boxes.add(new CollisionTask.AABB(i, 0, 0, 0, 1, 1, 1));
        // The second Input argument, 5, is the largest number of pairs the task may return.
        List<CollisionTask.CollisionPair> pairs = new CollisionTask(GPUEngine.getInstance())
                .executeSync(new CollisionTask.Input(boxes, 5)).pairs;
        assertEquals(5, pairs.size());
        Set<Integer> seen = new HashSet<>();
        for (CollisionTask.CollisionPair p : pairs) {
            assertTrue(p.entityA >= 0 && p.entityA < p.entityB && p.entityB < 10);
            // a * 10 + b is unique for a and b in 0 to 9, so it detects a repeated pair.
            assertTrue(seen.add(p.entityA * 10 + p.entityB), "distinct pairs");
        }
    }
}
