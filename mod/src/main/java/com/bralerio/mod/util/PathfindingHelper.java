package com.bralerio.mod.util;

import com.bralerio.core.ComputePipeline;

/**
 * Helper for pathfinding operations.
 */
public class PathfindingHelper {

    /**
     * Shared compute pipeline for all pathfinding requests.
     */
    private static volatile ComputePipeline<?, ?> pipeline;

    /** Set the shared pathfinding pipeline */
    public static void setPipeline(ComputePipeline<?, ?> p) {
        pipeline = p;
    }

    public static ComputePipeline<?, ?> getPipeline() {
        return pipeline;
    }

    /** Flush the pathfinding pipeline if it has pending requests. */
    public static void flushPathfindingBatch() {
        // Reading the volatile field once means a concurrent setPipeline cannot swap it between
        // the null check and the flush.
        ComputePipeline<?, ?> p = pipeline;
        if (p != null && p.getPendingCount() > 0) {
            p.flush();
        }
    }
}
