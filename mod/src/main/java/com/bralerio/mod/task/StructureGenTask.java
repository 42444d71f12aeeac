/*
 * Computes feature placement positions for a batch of chunks on the GPU. executeSync uploads
 * interleaved chunk x/z pairs and the heightmap. It then runs compute_feature_positions with one
 * work item per chunk per feature type. It reads back a single buffer holding a fixed-size
 * placement block for each chunk and feature, followed by one count per chunk and feature. Only
 * the first count (x, y, z) triples of each block become FeaturePlacement entries in that chunk's
 * list. Device buffers are returned in a finally block.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.jocl.CL.*;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

public class StructureGenTask {

    private final GPUEngine engine;

    /**
     * The limit applies per chunk and feature type slot, so each slot reserves 256 * 3 = 768 ints
     * whether or not it is filled.
     */
    public static final int MAX_PLACEMENTS_PER_CHUNK = 256;
    public static final int NUM_FEATURE_TYPES = 12;

    public static class Input {
        public final int[] chunkX;
        public final int[] chunkZ;
        /**
         * The heightmap's own length sizes its device buffer, independent of the chunk count.
         */
        public final int[] heightmap;   // surface heights
        public final long worldSeed;
        public final int seaLevel;

        public Input(int[] chunkX, int[] chunkZ, int[] heightmap,
                      long worldSeed, int seaLevel) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.heightmap = heightmap;
            this.worldSeed = worldSeed;
            this.seaLevel = seaLevel;
        }

        /**
         * The chunk count comes from chunkX alone; chunkZ is read at the same indices, so it must
         * be at least as long.
         */
        public int numChunks() { return chunkX.length; }
    }

    public static class FeaturePlacement {
        public final int featureType;
        public final int x, y, z;

        public FeaturePlacement(int featureType, int x, int y, int z) {
            this.featureType = featureType;
            this.x = x; this.y = y; this.z = z;
        }
    }

    public static class Output {
        /**
         * Placements of all feature types share one list per chunk; the type is kept in each
         * FeaturePlacement.
         */
        public final List<FeaturePlacement>[] placementsPerChunk; // one list per chunk

        @SuppressWarnings("unchecked")
        public Output(int numChunks) {
            this.placementsPerChunk = new List[numChunks];
            for (int i = 0; i < numChunks; i++) {
                placementsPerChunk[i] = new ArrayList<>();
            }
        }
    }

    public StructureGenTask(GPUEngine engine) {
        this.engine = engine;
    }

    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_CHUNK_GEN);

        int n = input.numChunks();

        // Buffer sizes
        // Output: [num_chunks * NUM_FEATURE_TYPES * MAX_PLACEMENTS_PER_CHUNK * 3] ints
        // Plus [num_chunks * NUM_FEATURE_TYPES] counts
        int placementsSize = n * NUM_FEATURE_TYPES * MAX_PLACEMENTS_PER_CHUNK * 3 * 4;
        int countsSize = n * NUM_FEATURE_TYPES * 4;
        int outputSize = placementsSize + countsSize;

        // Chunk coordinates are uploaded interleaved as x0, z0, x1, z1, ..., 8 bytes per chunk.
        int coordsSize = n * 2 * 4; // chunk x,z pairs
        int hmSize = input.heightmap.length * 4;

        cl_mem dCoords = pool.acquireDevice(coordsSize);
        cl_mem dHeightmap = pool.acquireDevice(hmSize);
        cl_mem dOutput = pool.acquireDevice(outputSize);

        try {
            // Upload chunk coordinates
            ByteBuffer hCoords = pool.acquireHost(coordsSize);
            for (int i = 0; i < n; i++) {
                hCoords.putInt(input.chunkX[i]);
                hCoords.putInt(input.chunkZ[i]);
            }
            hCoords.flip();
            clEnqueueWriteBuffer(queue, dCoords, true, 0, coordsSize, Pointer.to(hCoords), 0, null, null);
            pool.releaseHost(hCoords);

            // Upload heightmap
            ByteBuffer hHm = pool.acquireHost(hmSize);
            hHm.asIntBuffer().put(input.heightmap);
            hHm.flip();
            clEnqueueWriteBuffer(queue, dHeightmap, true, 0, hmSize, Pointer.to(hHm), 0, null, null);
            pool.releaseHost(hHm);

            // Execute kernel: one work item per chunk per feature type
            cl_kernel kernel = km.getKernel("compute_feature_positions");
            synchronized (kernel) {
                clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dCoords));
                clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dHeightmap));
                clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dOutput));
                // The 64-bit seed is split into two int arguments, low word then high word, e.g.
                // 0x0000000100000002 gives 2 and 1.
                clSetKernelArg(kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{(int)(input.worldSeed & 0xFFFFFFFFL)}));
                clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{(int)(input.worldSeed >> 32)}));
                clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{n}));
                clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{NUM_FEATURE_TYPES}));
                clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.seaLevel}));

                // The cast to long makes the work-item count a long product; 4 chunks give 48 work
                // items.
                clEnqueueNDRangeKernel(queue, kernel, 1, null, new long[]{n * (long) NUM_FEATURE_TYPES}, null, 0, null, null);
            }

            // Read back results
            ByteBuffer hOutput = pool.acquireHost(outputSize);
            clEnqueueReadBuffer(queue, dOutput, true, 0, outputSize, Pointer.to(hOutput), 0, null, null);
            hOutput.rewind();

            // Parse results: placements data first, then counts
            Output output = new Output(n);
            int[][][] placements = new int[n][NUM_FEATURE_TYPES][];

            // Blocks are read chunk-major, then by feature type, so slot (c, f) starts at int (c *
            // 12 + f) * 768 of the buffer.
            for (int c = 0; c < n; c++) {
                for (int f = 0; f < NUM_FEATURE_TYPES; f++) {
                    placements[c][f] = new int[MAX_PLACEMENTS_PER_CHUNK * 3];
                    for (int p = 0; p < MAX_PLACEMENTS_PER_CHUNK * 3; p++) {
                        placements[c][f][p] = hOutput.getInt();
                    }
                }
            }

            // The counts follow all n * 12 * 768 placement ints, in the same chunk-then-feature
            // order as the blocks.
            for (int c = 0; c < n; c++) {
                for (int f = 0; f < NUM_FEATURE_TYPES; f++) {
                    int count = hOutput.getInt();
                    // The count sets how many leading triples of the slot are kept, e.g. a count
                    // of 2 turns ints 0 to 5 into two (x, y, z) placements.
                    for (int p = 0; p < count; p++) {
                        output.placementsPerChunk[c].add(
                            new FeaturePlacement(f,
                                placements[c][f][p * 3],
                                placements[c][f][p * 3 + 1],
                                placements[c][f][p * 3 + 2])
                        );
                    }
                }
            }

            pool.releaseHost(hOutput);
            return output;
        } finally {
            // Each release uses the size the buffer was acquired with.
            pool.releaseDevice(dCoords, coordsSize);
            pool.releaseDevice(dHeightmap, hmSize);
            pool.releaseDevice(dOutput, outputSize);
        }
    }
}
