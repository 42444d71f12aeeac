package com.bralerio.mod.util;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.CollisionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_3218;

/**
 * Helper for collision detection operations.
 */
public class CollisionHelper {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    /**
     * Last computed collision results, available for entity tick to query.
     * Updated whenever a GPU collision computation succeeds.
     */
    private static volatile List<CollisionTask.CollisionPair> lastResults = new ArrayList<>();

    /** Get the last computed collision results */
    public static List<CollisionTask.CollisionPair> getLastResults() {
        return lastResults;
    }

    /** Check if two entity indices have a collision in GPU results */
    public static boolean areColliding(int entityIdA, int entityIdB) {
        for (CollisionTask.CollisionPair pair : lastResults) {
            if ((pair.entityA == entityIdA && pair.entityB == entityIdB) ||
                (pair.entityA == entityIdB && pair.entityB == entityIdA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collect entity bounding boxes and compute collisions on GPU.
     */
    public static List<CollisionTask.CollisionPair> computeCollisions(
            class_3218 world) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().collisionEnabled) {
            return new ArrayList<>();
        }

        try {
            // 1. Collect entity AABBs
            List<CollisionTask.AABB> aabbs = new ArrayList<>();
            // These indices are positions in this tick's entity iteration order, not entity IDs,
            // so they are only meaningful against that same order.
            int idx = 0;
            for (class_1297 entity : world.method_27909()) {
                class_238 box = entity.method_5829();
                aabbs.add(new CollisionTask.AABB(idx++,
                        (float) box.field_1323, (float) box.field_1322, (float) box.field_1321,
                        (float) box.field_1320, (float) box.field_1325, (float) box.field_1324));
            }

            // Only run GPU if enough entities
            if (aabbs.size() < GPUConfig.getInstance().collisionMinEntities) {
                return new ArrayList<>();
            }

            // 2. Dispatch to GPU
            GPUEngine engine = GPUEngine.getInstance();
            CollisionTask task = new CollisionTask(engine);
            // Result space is capped at 4 pairs per entity and 65536 overall; collisions past the
            // cap depend on how CollisionTask handles the limit.
            int maxPairs = Math.min(aabbs.size() * 4, 65536);
            CollisionTask.Input input = new CollisionTask.Input(aabbs, maxPairs);
            CollisionTask.Output output = task.executeSync(input);

            lastResults = output.pairs;
            return output.pairs;

        } catch (Exception e) {
            LOGGER.warning("[BraleRio] Collision GPU failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
