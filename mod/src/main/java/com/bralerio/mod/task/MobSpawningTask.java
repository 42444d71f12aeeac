/*
 * Checks a list of spawn candidates on the GPU in one launch, one work item per candidate, and
 * returns a flag array in list order. executeSync splits the candidates' fields across six device
 * buffers, one per attribute, so index i in every buffer belongs to candidate i. It packs those
 * through pooled host buffers and uploads them with blocking writes. Under the kernel's monitor it
 * binds the buffers, the count and the night flag and enqueues the kernel. It then reads one
 * result byte per candidate and releases all seven device buffers in finally.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Mob spawning task — evaluates spawn positions in parallel on GPU.
 *
 * Each candidate is evaluated independently from its block, light,
 * category, heightmap and player distance data.
 */
public class MobSpawningTask {
    /**
     * Source of the buffer pool, kernel manager and general queue that executeSync fetches on each
     * call.
     */
    private final GPUEngine engine;

    /** Single spawn candidate to evaluate. */
    public static class SpawnCandidate {
        public final int x, y, z;
        public final byte blockAtPos;
        public final byte blockBelow;
        public final byte blockAbove;
        public final byte blockLight;
        public final byte skyLight;
        public final byte category;
        public final int heightmapY;
        /**
         * Packed as a four-byte float exactly as given; nothing here computes or checks it.
         */
        public final float playerDistSq;

        public SpawnCandidate(int x, int y, int z,
                               byte blockAtPos, byte blockBelow, byte blockAbove,
                               byte blockLight, byte skyLight, byte category,
                               int heightmapY, float playerDistSq) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockAtPos = blockAtPos;
            this.blockBelow = blockBelow;
            this.blockAbove = blockAbove;
            this.blockLight = blockLight;
            this.skyLight = skyLight;
            this.category = category;
            this.heightmapY = heightmapY;
            this.playerDistSq = playerDistSq;
        }
    }

    /** Input: list of spawn candidates. */
    public static class Input {
        public final List<SpawnCandidate> candidates;
        /**
         * Reaches the kernel as the int 1 or 0.
         */
        public final boolean isNight;

        public Input(List<SpawnCandidate> candidates, boolean isNight) {
            this.candidates = candidates;
            this.isNight = isNight;
        }
    }

    /** Output: validity array. */
    public static class Output {
        /**
         * valid[i] answers candidates.get(i), and is true only where the kernel wrote byte 1.
         */
        public final boolean[] valid;

        public Output(boolean[] valid) {
            this.valid = valid;
        }
    }

    public MobSpawningTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Runs the spawn evaluation kernel.
     */
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        // n fixes every buffer size and the work size, so an empty list makes every size zero.
        int n = input.candidates.size();

        // Buffer sizes in bytes
        int posSize = n * 3 * 4;
        // With 10 candidates the sizes are 120 bytes for positions (three ints each), 30 for block
        // data, 20 for light, 10 for category, 40 for heightmap, 40 for distance and 10 for
        // results.
        int blockDataSize = n * 3;
        int lightSize = n * 2;
        int categorySize = n;
        int heightmapSize = n * 4;
        int distSize = n * 4;
        int resultSize = n;

        // Allocate buffers
        cl_mem dPos = pool.acquireDevice(posSize);
        cl_mem dBlockData = pool.acquireDevice(blockDataSize);
        cl_mem dLight = pool.acquireDevice(lightSize);
        cl_mem dCategory = pool.acquireDevice(categorySize);
        cl_mem dHeightmap = pool.acquireDevice(heightmapSize);
        cl_mem dDist = pool.acquireDevice(distSize);
        cl_mem dResults = pool.acquireDevice(resultSize);

        try {
            // Pack and upload input data
            ByteBuffer hPos = pool.acquireHost(posSize);
            ByteBuffer hBlock = pool.acquireHost(blockDataSize);
            ByteBuffer hLight = pool.acquireHost(lightSize);
            ByteBuffer hCat = pool.acquireHost(categorySize);
            ByteBuffer hHm = pool.acquireHost(heightmapSize);
            ByteBuffer hDist = pool.acquireHost(distSize);

            // Each pass appends one candidate to every host buffer, which keeps all six aligned by
            // index in list order.
            for (SpawnCandidate c : input.candidates) {
                // Stores x, y and z as three ints, 12 bytes per candidate, in the host buffer's
                // byte order.
                hPos.putInt(c.x).putInt(c.y).putInt(c.z);
                hBlock.put(c.blockAtPos).put(c.blockBelow).put(c.blockAbove);
                hLight.put(c.blockLight).put(c.skyLight);
                hCat.put(c.category);
                hHm.putInt(c.heightmapY);
                hDist.putFloat(c.playerDistSq);
            }
            // flip sets each limit to the bytes written and each position back to 0 before upload.
            hPos.flip();
            hBlock.flip();
            hLight.flip();
            hCat.flip();
            hHm.flip();
            hDist.flip();

            // Upload
            CL.clEnqueueWriteBuffer(queue, dPos, true, 0, posSize,
                Pointer.to(hPos), 0, null, null);
            // Every upload, like the one above, is blocking: each returns after its host data has
            // been copied. That is why the host buffers can go back to the pool before the kernel
            // is even enqueued.
            CL.clEnqueueWriteBuffer(queue, dBlockData, true, 0, blockDataSize,
                Pointer.to(hBlock), 0, null, null);
            CL.clEnqueueWriteBuffer(queue, dLight, true, 0, lightSize,
                Pointer.to(hLight), 0, null, null);
            CL.clEnqueueWriteBuffer(queue, dCategory, true, 0, categorySize,
                Pointer.to(hCat), 0, null, null);
            CL.clEnqueueWriteBuffer(queue, dHeightmap, true, 0, heightmapSize,
                Pointer.to(hHm), 0, null, null);
            CL.clEnqueueWriteBuffer(queue, dDist, true, 0, distSize,
                Pointer.to(hDist), 0, null, null);

            // Release host buffers early
            pool.releaseHost(hPos);
            pool.releaseHost(hBlock);
            pool.releaseHost(hLight);
            pool.releaseHost(hCat);
            pool.releaseHost(hHm);
            pool.releaseHost(hDist);

            // Execute kernel
            cl_kernel kernel = km.getKernel("evaluate_spawn_positions");
            // Holding the kernel's monitor from the first argument through the enqueue stops
            // another thread from replacing this shared kernel object's arguments before the
            // launch captures them.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dPos));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dBlockData));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dLight));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dCategory));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dHeightmap));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(dDist));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_mem, Pointer.to(dResults));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{n}));
                // The argument is sized as cl_int, so the boolean becomes 1 or 0.
                CL.clSetKernelArg(kernel, 8, Sizeof.cl_int, Pointer.to(new int[]{input.isNight ? 1 : 0}));
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                    new long[]{n}, null, 0, null, null);
            }

            // Download results
            ByteBuffer hResults = pool.acquireHost(resultSize);
            // Blocking read of one byte per candidate into a pooled host buffer.
            CL.clEnqueueReadBuffer(queue, dResults, true, 0, resultSize,
                Pointer.to(hResults), 0, null, null);
            hResults.rewind();
            boolean[] valid = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Only byte value 1 marks a valid spawn; 0 and every other value read as false.
                valid[i] = hResults.get() == 1;
            }
            pool.releaseHost(hResults);

            return new Output(valid);
        } finally {
            // Release all device buffers
            pool.releaseDevice(dPos, posSize);
            // Like the release above, each release repeats its buffer's acquisition size, and the
            // block runs on both return and exception.
            pool.releaseDevice(dBlockData, blockDataSize);
            pool.releaseDevice(dLight, lightSize);
            pool.releaseDevice(dCategory, categorySize);
            pool.releaseDevice(dHeightmap, heightmapSize);
            pool.releaseDevice(dDist, distSize);
            pool.releaseDevice(dResults, resultSize);
        }
    }
}
