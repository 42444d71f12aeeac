/*
 * Runs one batch of random block ticks on the GPU and returns only the ticks whose result code is
 * not RESULT_NO_CHANGE. executeSync packs every section's block types, metadata and light levels
 * into shared device buffers, one after another in list order. It also uploads one random seed per
 * tick and a four-int table per section, then runs process_random_ticks with one work item per
 * tick. It reads back four ints per tick and filters them. Device buffers come from the engine's
 * BufferPool and are returned in a finally block with the sizes they were acquired with.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.jocl.CL.*;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

public class RandomTickTask {

    private final GPUEngine engine;

    /**
     * Result codes are the first of the four ints the kernel writes per tick; this class only
     * tests for RESULT_NO_CHANGE, to drop unchanged ticks.
     */
    public static final int RESULT_NO_CHANGE = -1;
    public static final int RESULT_GROW = 1;
    public static final int RESULT_REMOVE = 2;
    public static final int RESULT_SPREAD = 3;
    public static final int RESULT_DECAY = 4;

    /**
     * executeSync sizes every buffer at 4096 entries per section, so each of the three arrays is
     * expected to hold exactly 4096 entries.
     */
    public static class SectionInfo {
        public final int offsetX, offsetY, offsetZ;
        public final int startIndex;
        public final short[] blockTypes;   // 4096 entries
        public final byte[] metadata;      // 4096 entries
        public final byte[] lightLevels;   // 4096 entries

        public SectionInfo(int offsetX, int offsetY, int offsetZ,
                           int startIndex, short[] blockTypes,
                           byte[] metadata, byte[] lightLevels) {
            this.offsetX = offsetX; this.offsetY = offsetY; this.offsetZ = offsetZ;
            this.startIndex = startIndex;
            this.blockTypes = blockTypes; this.metadata = metadata; this.lightLevels = lightLevels;
        }
    }

    public static class Input {
        public final List<SectionInfo> sections;
        public final int tickSpeed;

        public Input(List<SectionInfo> sections, int tickSpeed) {
            this.sections = sections;
            this.tickSpeed = tickSpeed;
        }

        /**
         * One tick per section per tickSpeed step, e.g. 3 sections at tickSpeed 3 give 9 work
         * items, 9 seeds and 9 result slots; an empty list or tickSpeed 0 gives 0.
         */
        public int totalTicks() { return sections.size() * tickSpeed; }
    }

    public static class TickResult {
        public final int resultCode;
        public final int worldX, worldY, worldZ;

        public TickResult(int resultCode, int worldX, int worldY, int worldZ) {
            this.resultCode = resultCode;
            this.worldX = worldX; this.worldY = worldY; this.worldZ = worldZ;
        }
    }

    public static class Output {
        public final List<TickResult> results;

        public Output(List<TickResult> results) {
            this.results = results;
        }
    }

    public RandomTickTask(GPUEngine engine) {
        this.engine = engine;
    }

    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        // Two sections give 8192 block entries, so the block-type buffer takes 16384 bytes and
        // metadata and light take 8192 each.
        int totalBlocks = input.sections.size() * 4096;
        int totalTicks = input.totalTicks();

        cl_mem dBlockTypes = pool.acquireDevice(totalBlocks * 2); // shorts
        cl_mem dMetadata = pool.acquireDevice(totalBlocks);       // bytes
        cl_mem dLight = pool.acquireDevice(totalBlocks);          // bytes
        cl_mem dSeeds = pool.acquireDevice(totalTicks * 4);       // ints
        // Each section row is offsetX, offsetY, offsetZ and start index as four ints, 16 bytes per
        // section.
        cl_mem dSectionInfo = pool.acquireDevice(input.sections.size() * 4 * 4); // 4 ints each
        // Each result slot is code, x, y, z, so 9 ticks need 144 bytes.
        cl_mem dOutput = pool.acquireDevice(totalTicks * 4 * 4); // 4 ints per result

        try {
            // Upload block types
            ByteBuffer hBlockTypes = pool.acquireHost(totalBlocks * 2);
            // Concatenating in list order puts section k's blocks at entries k*4096 onward, which
            // matches the start index written into the section table below.
            for (SectionInfo sec : input.sections) {
                for (short t : sec.blockTypes) hBlockTypes.putShort(t);
            }
            // flip moves the position back to 0, so Pointer.to starts at the first written byte.
            hBlockTypes.flip();
            // The write is blocking, so the staging buffer can be handed back to the pool on the
            // next line.
            clEnqueueWriteBuffer(queue, dBlockTypes, true, 0, totalBlocks * 2, Pointer.to(hBlockTypes), 0, null, null);
            pool.releaseHost(hBlockTypes);

            // Upload metadata
            ByteBuffer hMetadata = pool.acquireHost(totalBlocks);
            for (SectionInfo sec : input.sections) hMetadata.put(sec.metadata);
            hMetadata.flip();
            clEnqueueWriteBuffer(queue, dMetadata, true, 0, totalBlocks, Pointer.to(hMetadata), 0, null, null);
            pool.releaseHost(hMetadata);

            // Upload light levels
            ByteBuffer hLight = pool.acquireHost(totalBlocks);
            for (SectionInfo sec : input.sections) hLight.put(sec.lightLevels);
            hLight.flip();
            clEnqueueWriteBuffer(queue, dLight, true, 0, totalBlocks, Pointer.to(hLight), 0, null, null);
            pool.releaseHost(hLight);

            // Generate and upload random seeds
            ByteBuffer hSeeds = pool.acquireHost(totalTicks * 4);
            // The generator is unseeded, so two calls with the same input can give different
            // results.
            Random rng = new Random();
            for (int i = 0; i < totalTicks; i++) hSeeds.putInt(rng.nextInt());
            hSeeds.flip();
            clEnqueueWriteBuffer(queue, dSeeds, true, 0, totalTicks * 4, Pointer.to(hSeeds), 0, null, null);
            pool.releaseHost(hSeeds);

            // Upload section info: offset_x, offset_y, offset_z, start_index
            int sectionInfoSize = input.sections.size() * 4 * 4;
            ByteBuffer hSectionInfo = pool.acquireHost(sectionInfoSize);
            int blockOffset = 0;
            for (SectionInfo sec : input.sections) {
                hSectionInfo.putInt(sec.offsetX);
                hSectionInfo.putInt(sec.offsetY);
                hSectionInfo.putInt(sec.offsetZ);
                // The start index is computed from the section's place in the list (0, 4096, 8192,
                // ...) rather than read from SectionInfo.startIndex.
                hSectionInfo.putInt(blockOffset);
                blockOffset += 4096;
            }
            hSectionInfo.flip();
            clEnqueueWriteBuffer(queue, dSectionInfo, true, 0, sectionInfoSize, Pointer.to(hSectionInfo), 0, null, null);
            pool.releaseHost(hSectionInfo);

            // Execute kernel
            cl_kernel kernel = km.getKernel("process_random_ticks");
            // Kernel arguments are per-kernel state, so setting them and enqueueing under one lock
            // keeps another thread from swapping arguments in between.
            synchronized (kernel) {
                clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dBlockTypes));
                clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dMetadata));
                clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dLight));
                clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dSeeds));
                clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dSectionInfo));
                clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(dOutput));
                // The three int arguments are passed by value as one-element arrays; their order
                // must match the kernel's parameter list.
                clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{totalTicks}));
                clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.sections.size()}));
                clSetKernelArg(kernel, 8, Sizeof.cl_int, Pointer.to(new int[]{input.tickSpeed}));

                // The global size is one work item per tick; a null local size lets the OpenCL
                // implementation choose the work-group size.
                clEnqueueNDRangeKernel(queue, kernel, 1, null, new long[]{totalTicks}, null, 0, null, null);
            }

            // Read back results
            ByteBuffer hOutput = pool.acquireHost(totalTicks * 4 * 4);
            // The blocking read returns only once all totalTicks * 16 bytes are in hOutput.
            clEnqueueReadBuffer(queue, dOutput, true, 0, totalTicks * 4 * 4, Pointer.to(hOutput), 0, null, null);
            hOutput.rewind();

            List<TickResult> results = new ArrayList<>();
            for (int i = 0; i < totalTicks; i++) {
                int code = hOutput.getInt();
                int x = hOutput.getInt();
                int y = hOutput.getInt();
                int z = hOutput.getInt();
                // Only changed ticks are kept, so the output list can be shorter than totalTicks
                // and keeps tick order.
                if (code != RESULT_NO_CHANGE) {
                    results.add(new TickResult(code, x, y, z));
                }
            }

            pool.releaseHost(hOutput);
            return new Output(results);
        } finally {
            // Each release passes the same size expression used at acquire time, which the pool
            // receives along with the buffer.
            pool.releaseDevice(dBlockTypes, totalBlocks * 2);
            pool.releaseDevice(dMetadata, totalBlocks);
            pool.releaseDevice(dLight, totalBlocks);
            pool.releaseDevice(dSeeds, totalTicks * 4);
            pool.releaseDevice(dSectionInfo, input.sections.size() * 4 * 4);
            pool.releaseDevice(dOutput, totalTicks * 4 * 4);
        }
    }
}
