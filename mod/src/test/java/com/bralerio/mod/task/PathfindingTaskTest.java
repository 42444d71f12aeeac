/*
 * Runs the pathfinding task on one 16-high chunk at chunk (1, 2) with a stone floor at y = 0. find
 * builds the chunk from extra stone cells, extracts its navigability bytes and runs all requests
 * in one synchronous call. req takes chunk-local coordinates and shifts them by (16, 0, 32), so
 * waypoints come back in world coordinates.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.PathfindingTask.PathRequest;
import com.bralerio.mod.task.PathfindingTask.PathResult;
import com.bralerio.mod.util.ChunkDataSerializer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PathfindingTaskTest {
    @BeforeAll static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** Chunk (1, 2), world = local + (16, 0, 32): a stone floor at y = 0 and the given stone. */
    private static List<PathResult> find(List<int[]> stone, PathRequest... reqs) {
        // Bottom y 0 and height 16 give exactly one section, so stone at y 1 and 2 forms two-high
        // walls standing on the floor.
        class_2818 chunk = new class_2818(new class_1923(1, 2), 0, 16);
        class_2680 s = class_2246.field_10340.method_9564();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.setBlockState(new class_2338(x, 0, z), s);
        for (int[] c : stone) chunk.setBlockState(new class_2338(c[0], c[1], c[2]), s);
        byte[] nav = new ChunkDataSerializer().extractNavigability(chunk, 0, 16);
        return new PathfindingTask(GPUEngine.getInstance()).executeSync(
                new PathfindingTask.Input(List.of(reqs), nav, 16, 16, 16, 16, 0, 32)).results;
    }

    private static void pillar(List<int[]> stone, int x, int z) {
        stone.add(new int[]{x, 1, z});
        stone.add(new int[]{x, 2, z});
    }

    /** Chunk-local coordinates. */
    private static PathRequest req(int sx, int sy, int sz, int gx, int gy, int gz, float step) {
        return new PathRequest(16 + sx, sy, 32 + sz, 16 + gx, gy, 32 + gz, 0, step);
    }

    @Test void walksAroundWallToGoalButNotIntoClosedGoal() {
        // Two-high wall at x = 7, z 4..12; a stone ring round (12, 1, 2).
        List<int[]> stone = new ArrayList<>();
        // In world coordinates this is x 23, z 36 to 44. The start at world (18, 1, 40) faces its
        // middle, so a path has to go round one end.
        for (int z = 4; z <= 12; z++) pillar(stone, 7, z);
        // All eight cells round local (12, 2) get a pillar, so the second goal is walled two high
        // on every side and has no way in.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (dx != 0 || dz != 0) pillar(stone, 12 + dx, 2 + dz);
        List<PathResult> out = find(stone, req(2, 1, 8, 12, 1, 8, 0.6f), req(2, 1, 2, 12, 1, 2, 0.6f));
        PathResult p = out.get(0);
        assertTrue(p.success);
        // Tracing starts at the start cell, world (18, 40), because the first waypoint is already
        // one step from it. Each waypoint must be one block from the one before, stay at y 1 and
        // keep out of the wall at x 23.
        int x = 18, z = 40;
        for (int i = 0; i < p.pathLength; i++) {
            assertEquals(1, Math.abs(p.waypointsX[i] - x) + Math.abs(p.waypointsZ[i] - z), "step " + i);
            assertEquals(1, p.waypointsY[i]);
            x = p.waypointsX[i]; z = p.waypointsZ[i];
            assertFalse(x == 23 && z >= 36 && z <= 44, "in the wall at step " + i);
        }
        // The last waypoint is the goal, local (12, 8), which is world (28, 40).
        assertEquals(28, x);
        assertEquals(40, z);
        assertFalse(out.get(1).success);
    }

    @Test void climbsUpToStepHeightAndDropsDown() {
        // A two-high stone platform over x 8..15: its top is walked at y = 3.
        List<int[]> stone = new ArrayList<>();
        for (int x = 8; x < 16; x++) for (int z = 0; z < 16; z++) pillar(stone, x, z);
        List<PathResult> out = find(stone, req(2, 1, 8, 12, 3, 8, 0.6f), req(2, 1, 8, 12, 3, 8, 2f),
                req(12, 3, 8, 2, 1, 8, 0.6f));
        assertFalse(out.get(0).success); // one block up at most
        assertTrue(out.get(1).success);
        assertTrue(out.get(2).success);  // a two-block drop
        // Steps 0 to 4 walk x 19 to 23 at y 1. Step 5 lands at x 24 on the platform top at y 3, a
        // two-block climb that only the step height of 2 allows.
        PathResult up = out.get(1); // from (7, 1, 8) straight onto (8, 3, 8)
        assertArrayEquals(new int[]{23, 1, 24, 3}, new int[]{up.waypointsX[4], up.waypointsY[4],
                up.waypointsX[5], up.waypointsY[5]});
    }
}
