package com.bralerio.mod.task;

import com.bralerio.core.ComputeTask;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.MemoryMarshaler;

import java.nio.ByteBuffer;

/**
 * Compute task for generating chunk heightmaps on the GPU.
 * Each work item computes one block column (X, Z position) within a chunk.
 * Kernel: generate_heightmap
 */
public class ChunkGenTask extends ComputeTask<ChunkGenTask.Input, ChunkGenTask.Output> {

    /** Input parameters for heightmap generation. */
    public static class Input {
        public final int[] chunkX;      // Chunk X positions
        public final int[] chunkZ;      // Chunk Z positions
        public final long seed;         // World seed
        public final int seaLevel;      // Sea level Y coordinate
        public final int minY, maxY;    // Terrain height range

        public Input(int[] chunkX, int[] chunkZ, long seed, int seaLevel, int minY, int maxY) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.seed = seed;
            this.seaLevel = seaLevel;
            this.minY = minY;
            this.maxY = maxY;
        }

        public int numChunks() { return chunkX.length; }
    }

    /** Output heightmap data. */
    public static class Output {
        public final int[] heightmap;   // Flattened [chunkCount * 16 * 16]
        public final int numChunks;

        public Output(int[] heightmap, int numChunks) {
            this.heightmap = heightmap;
            this.numChunks = numChunks;
        }
    }

    public ChunkGenTask(GPUEngine engine) {
        super(engine);
    }

    public String getQueueCategory() { return GPUEngine.QUEUE_CHUNK_GEN; }

    public String getKernelName() { return "generate_heightmap"; }

    @Override
    public int getInputBufferSize(Input input) {
        // 8 ints per chunk: chunkX, chunkZ, seed (high, low), seaLevel, minY, maxY, padding
        return input.numChunks() * 8 * 4;
    }

    @Override
    public int getOutputBufferSize(Input input) {
        // Each chunk has 256 columns of 4 bytes, or 1024 bytes.
        return input.numChunks() * 16 * 16 * 4; // int per block column
    }

    @Override
    public void marshal(Input input, ByteBuffer buffer) {
        // chunkZ must have at least as many entries as chunkX, since the count comes from chunkX
        // alone.
        for (int i = 0; i < input.numChunks(); i++) {
            buffer.putInt(input.chunkX[i]);
            buffer.putInt(input.chunkZ[i]);
            // The seed is split high word first, then low word, so the kernel receives the two
            // halves as separate ints.
            buffer.putInt((int)(input.seed >> 32));
            buffer.putInt((int)(input.seed & 0xFFFFFFFFL));
            buffer.putInt(input.seaLevel);
            buffer.putInt(input.minY);
            buffer.putInt(input.maxY);
            buffer.putInt(0); // padding for alignment
        }
    }

    @Override
    public Output unmarshal(Input input, ByteBuffer buffer) {
        int[] heightmap = MemoryMarshaler.readInts(buffer, input.numChunks() * 256);
        return new Output(heightmap, input.numChunks());
    }

    @Override
    public long[] getGlobalWorkSize(Input input) {
        // 2D: 16 columns along X per chunk x 16 columns along Z
        return new long[]{16L * input.numChunks(), 16};
    }

    @Override
    public long[] getLocalWorkSize(Input input) {
        // A 16 × 16 group matches one chunk exactly. The global X size is always a multiple of 16,
        // so each group covers one chunk.
        return new long[]{16, 16};
    }
}
