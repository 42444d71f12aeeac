/*
 * Runs the blend_biomes OpenCL kernel over a two-dimensional grid of cells and returns new
 * temperature and humidity arrays produced by the kernel. Input carries three per-cell arrays, the
 * grid size and a blend radius. executeSync takes five device buffers from the engine's BufferPool
 * and uploads temperature, humidity and biome ids with blocking writes through pooled host
 * buffers. It then sets the kernel arguments, launches one work item per cell, and reads the two
 * blended arrays back into a new Output. The device buffers go back to the pool in a finally
 * block, each with the size it was acquired with.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Compute task for blending biome transitions.
 * Smooths temperature/humidity values across biome boundaries,
 * creating natural-looking transition zones between biomes.
 * Each work item computes one grid cell's blended values.
 */
public class BiomeBlendTask {

    /**
     * Supplies the buffer pool, kernel manager and command queues for every call; the task keeps
     * no other state between calls.
     */
    private final GPUEngine engine;

    /**
     * Each of the three arrays should hold totalCells() entries, because executeSync sizes every
     * buffer from gridWidth * gridHeight rather than from the array lengths.
     */
    public static class Input {
        public final float[] temperatures;   // gridWidth * gridHeight
        public final float[] humidity;        // gridWidth * gridHeight
        public final int[] biomeIds;          // gridWidth * gridHeight
        public final int gridWidth;
        public final int gridHeight;
        public final int blendRadius;

        public Input(float[] temperatures, float[] humidity, int[] biomeIds,
                     int gridWidth, int gridHeight, int blendRadius) {
            this.temperatures = temperatures;
            this.humidity = humidity;
            this.biomeIds = biomeIds;
            this.gridWidth = gridWidth;
            this.gridHeight = gridHeight;
            this.blendRadius = blendRadius;
        }

        /**
         * Computed in int; for example a 64 x 48 grid gives 3072 cells, which executeSync turns
         * into 12288-byte buffers.
         */
        public int totalCells() { return gridWidth * gridHeight; }
    }

    public static class Output {
        public final float[] blendedTemperature;
        public final float[] blendedHumidity;

        public Output(float[] blendedTemperature, float[] blendedHumidity) {
            this.blendedTemperature = blendedTemperature;
            this.blendedHumidity = blendedHumidity;
        }
    }

    public BiomeBlendTask(GPUEngine engine) {
        this.engine = engine;
    }

    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        // Blending is submitted on the chunk-generation queue rather than on a queue of its own.
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_CHUNK_GEN);

        int cells = input.totalCells();
        // Both sizes are 4 bytes per cell because a Java float and a Java int each occupy 4 bytes,
        // matching cl_float and cl_int.
        int floatBufSize = cells * 4;
        int intBufSize = cells * 4;

        cl_mem dTemperatures = pool.acquireDevice(floatBufSize);
        cl_mem dHumidity = pool.acquireDevice(floatBufSize);
        cl_mem dBiomeIds = pool.acquireDevice(intBufSize);
        cl_mem dBlendedTemp = pool.acquireDevice(floatBufSize);
        cl_mem dBlendedHum = pool.acquireDevice(floatBufSize);

        try {
            // Write inputs
            ByteBuffer hTemp = pool.acquireHost(floatBufSize);
            for (float t : input.temperatures) hTemp.putFloat(t);
            // flip sets the limit to the bytes written and the position back to 0, so the upload
            // starts at the first cell.
            hTemp.flip();
            // The write is blocking (CL_TRUE), so the host bytes have been copied when the call
            // returns, and the host buffer can go back to the pool on the next line.
            CL.clEnqueueWriteBuffer(queue, dTemperatures, CL.CL_TRUE, 0, floatBufSize,
                    Pointer.to(hTemp), 0, null, null);
            pool.releaseHost(hTemp);

            ByteBuffer hHum = pool.acquireHost(floatBufSize);
            for (float h : input.humidity) hHum.putFloat(h);
            hHum.flip();
            CL.clEnqueueWriteBuffer(queue, dHumidity, CL.CL_TRUE, 0, floatBufSize,
                    Pointer.to(hHum), 0, null, null);
            pool.releaseHost(hHum);

            ByteBuffer hBiome = pool.acquireHost(intBufSize);
            for (int id : input.biomeIds) hBiome.putInt(id);
            hBiome.flip();
            CL.clEnqueueWriteBuffer(queue, dBiomeIds, CL.CL_TRUE, 0, intBufSize,
                    Pointer.to(hBiome), 0, null, null);
            pool.releaseHost(hBiome);

            // Execute kernel
            cl_kernel kernel = km.getKernel("blend_biomes");
            // Kernel arguments are state held on the cl_kernel object, so all eight are set and
            // the kernel is enqueued under one lock; another thread using the same kernel could
            // otherwise change an argument between setting and launch.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dTemperatures));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dHumidity));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dBiomeIds));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dBlendedTemp));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dBlendedHum));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{input.gridWidth}));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{input.gridHeight}));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.blendRadius}));

                // Two-dimensional range of gridWidth by gridHeight work items, one per cell; a
                // null local size leaves the work-group shape to the OpenCL implementation.
                CL.clEnqueueNDRangeKernel(queue, kernel, 2, null,
                        new long[]{input.gridWidth, input.gridHeight},
                        null, 0, null, null);
            }

            // Read back blended temperature
            ByteBuffer hOutTemp = pool.acquireHost(floatBufSize);
            // Blocking read, so the data is in the host buffer on return; the rewind below sets
            // the position to 0 so getFloat reads from the first cell.
            CL.clEnqueueReadBuffer(queue, dBlendedTemp, CL.CL_TRUE, 0, floatBufSize,
                    Pointer.to(hOutTemp), 0, null, null);
            hOutTemp.rewind();
            float[] blendedTemp = new float[cells];
            for (int i = 0; i < cells; i++) blendedTemp[i] = hOutTemp.getFloat();
            pool.releaseHost(hOutTemp);

            // Read back blended humidity
            ByteBuffer hOutHum = pool.acquireHost(floatBufSize);
            CL.clEnqueueReadBuffer(queue, dBlendedHum, CL.CL_TRUE, 0, floatBufSize,
                    Pointer.to(hOutHum), 0, null, null);
            hOutHum.rewind();
            float[] blendedHum = new float[cells];
            for (int i = 0; i < cells; i++) blendedHum[i] = hOutHum.getFloat();
            pool.releaseHost(hOutHum);

            return new Output(blendedTemp, blendedHum);

        } finally {
            // Runs whether the method returns or throws, giving each device buffer back with the
            // size it was acquired under.
            pool.releaseDevice(dTemperatures, floatBufSize);
            pool.releaseDevice(dHumidity, floatBufSize);
            pool.releaseDevice(dBiomeIds, intBufSize);
            pool.releaseDevice(dBlendedTemp, floatBufSize);
            pool.releaseDevice(dBlendedHum, floatBufSize);
        }
    }
}
