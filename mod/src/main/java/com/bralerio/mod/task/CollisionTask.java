/*
 * Finds candidate colliding entity pairs by running the broad_phase_collision OpenCL kernel on the
 * physics queue. Callers pass a list of AABB boxes and a pair capacity. executeSync packs six
 * floats per box into a device buffer, zeroes a device pair counter, and launches one work item
 * per entity with a fixed cell size and hash table size. It then reads back the counter and up to
 * that many pairs of ints into CollisionPair objects. Four pooled device buffers are held for the
 * call and returned in a finally block with their acquisition sizes.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Compute task for broad-phase collision detection.
 * Uses spatial hashing on the GPU to find potentially colliding entity pairs.
 */
public class CollisionTask {

    /**
     * Both constants are passed to the kernel unchanged on every call, as arguments 6 and 5, so
     * changing either affects every caller.
     */
    private static final int HASH_TABLE_SIZE = 4096;
    private static final float CELL_SIZE = 2.0f;

    // ============================================================
    // AABB data transfer
    // ============================================================

    /** Axis-Aligned Bounding Box for a single entity. */
    public static class AABB {
        public final float minX, minY, minZ;
        public final float maxX, maxY, maxZ;
        public final int entityIndex;

        public AABB(int entityIndex, float minX, float minY, float minZ,
                    float maxX, float maxY, float maxZ) {
            this.entityIndex = entityIndex;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }

    /** A detected collision pair. */
    public static class CollisionPair {
        /**
         * The two ints as the kernel wrote them into the pair buffer, in buffer order.
         */
        public final int entityA;
        public final int entityB;

        public CollisionPair(int entityA, int entityB) {
            this.entityA = entityA;
            this.entityB = entityB;
        }
    }

    // ============================================================
    // Input / Output DTOs
    // ============================================================

    public static class Input {
        /**
         * Box i is written to the device at slot i, and the entity count sent to the kernel is
         * this list's size.
         */
        public final List<AABB> entities;
        /** Maximum output pairs to return (buffer capacity). */
        public final int maxPairs;

        public Input(List<AABB> entities, int maxPairs) {
            this.entities = entities;
            this.maxPairs = maxPairs;
        }
    }

    public static class Output {
        public final List<CollisionPair> pairs;

        public Output(List<CollisionPair> pairs) {
            this.pairs = pairs;
        }
    }

    // ============================================================
    // Task executor
    // ============================================================

    private final GPUEngine engine;

    public CollisionTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Synchronous broad-phase collision detection.
     *
     * Algorithm:
     * 1. Upload all entity AABBs to GPU
     * 2. Run the spatial-hashing kernel with the cell size and hash table size
     * 3. Read back the pair count and the detected candidate pairs
     */
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_PHYSICS);

        int numEntities = input.entities.size();

        // Buffer sizes
        int aabbSize = numEntities * 6 * 4;         // 6 floats per AABB
        // For 100 entities and maxPairs 500: aabbSize is 2400 bytes, cellIndicesSize 400,
        // pairsSize 4000 and pairCountSize 4.
        int cellIndicesSize = numEntities * 4;       // 1 int per entity
        int pairsSize = input.maxPairs * 2 * 4;      // 2 ints per pair
        int pairCountSize = 4;                         // 1 atomic counter

        cl_mem dAABBs = pool.acquireDevice(aabbSize);
        cl_mem dCellIndices = pool.acquireDevice(cellIndicesSize);
        cl_mem dPairs = pool.acquireDevice(pairsSize);
        cl_mem dPairCount = pool.acquireDevice(pairCountSize);

        try {
            // Upload AABBs
            ByteBuffer hAABBs = pool.acquireHost(aabbSize);
            for (AABB aabb : input.entities) {
                hAABBs.putFloat(aabb.minX);
                hAABBs.putFloat(aabb.minY);
                hAABBs.putFloat(aabb.minZ);
                hAABBs.putFloat(aabb.maxX);
                hAABBs.putFloat(aabb.maxY);
                hAABBs.putFloat(aabb.maxZ);
            }
            hAABBs.flip();
            CL.clEnqueueWriteBuffer(queue, dAABBs, CL.CL_TRUE, 0, aabbSize,
                    Pointer.to(hAABBs), 0, null, null);
            pool.releaseHost(hAABBs);

            // Zero the pair count
            ByteBuffer hZero = pool.acquireHost(4);
            // The counter's value after the kernel is used as the pair total, so it is set to 0
            // explicitly before launch instead of relying on the buffer's prior contents.
            hZero.putInt(0).flip();
            CL.clEnqueueWriteBuffer(queue, dPairCount, CL.CL_TRUE, 0, 4,
                    Pointer.to(hZero), 0, null, null);
            pool.releaseHost(hZero);

            // Execute broad-phase kernel
            cl_kernel kernel = km.getKernel("broad_phase_collision");
            // Keeps the eight argument settings and the launch together when other threads use the
            // same kernel object.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dAABBs));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dCellIndices));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dPairs));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dPairCount));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{numEntities}));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_float, Pointer.to(new float[]{CELL_SIZE}));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{HASH_TABLE_SIZE}));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.maxPairs}));

                // One-dimensional range of numEntities work items, one per box, with the
                // work-group size left to the implementation.
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                        new long[]{numEntities}, null, 0, null, null);
            }

            // Read back pair count
            ByteBuffer hPairCount = pool.acquireHost(4);
            CL.clEnqueueReadBuffer(queue, dPairCount, CL.CL_TRUE, 0, 4,
                    Pointer.to(hPairCount), 0, null, null);
            hPairCount.rewind();
            // Clamped to maxPairs so the loop below never reads past the pairsSize bytes copied
            // back; for example, a counter of 750 with maxPairs 500 yields 500 pairs and the rest
            // are not returned.
            int pairCount = Math.min(hPairCount.getInt(), input.maxPairs);
            pool.releaseHost(hPairCount);

            // Read back pairs
            ByteBuffer hPairs = pool.acquireHost(pairsSize);
            // The whole pair buffer is read back, but only the first pairCount pairs are decoded;
            // later slots are ignored.
            CL.clEnqueueReadBuffer(queue, dPairs, CL.CL_TRUE, 0, pairsSize,
                    Pointer.to(hPairs), 0, null, null);
            hPairs.rewind();

            List<CollisionPair> pairs = new ArrayList<>(pairCount);
            for (int i = 0; i < pairCount; i++) {
                // Each pair is two consecutive ints, first entity then second, read with relative
                // gets from position 0.
                int a = hPairs.getInt();
                int b = hPairs.getInt();
                pairs.add(new CollisionPair(a, b));
            }
            pool.releaseHost(hPairs);

            return new Output(pairs);

        } finally {
            // Runs on return or exception, releasing each device buffer with the size used to
            // acquire it.
            pool.releaseDevice(dAABBs, aabbSize);
            pool.releaseDevice(dCellIndices, cellIndicesSize);
            pool.releaseDevice(dPairs, pairsSize);
            pool.releaseDevice(dPairCount, pairCountSize);
        }
    }
}
