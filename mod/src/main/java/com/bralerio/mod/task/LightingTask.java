/*
 * Computes block light and sky light for a box of blocks on OpenCL by running a propagation kernel
 * over and over until it reports no change or maxIterations passes have run. Each pass reads one
 * device light buffer and writes a second, and after the pass the two handles are swapped. A
 * device int flag is zeroed before each pass and read back after it to decide whether to go on.
 * computeSkyLight first fills its buffer with a per-column init kernel, then runs the same loop.
 * Both methods take buffers from the engine's BufferPool, use the QUEUE_LIGHTING queue, and return
 * a new byte array after releasing everything.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;

import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

import static org.jocl.CL.*;

/**
 * Iterative flood-fill lighting task.
 * 
 * Uses a multi-pass approach:
 * 1. Block light: propagate emitted light using opacity
 * 2. Sky light: initialize per column, then propagate with opacity
 * 
 * Buffer layout:
 *   - opacity: byte[sizeX*sizeY*sizeZ] — per-block opacity
 *   - emitters: byte[sizeX*sizeY*sizeZ] — emitted light level
 *   - currentLight: byte[sizeX*sizeY*sizeZ] — initial light values (emitters are used if null)
 *   - changedFlag: int[1] — nonzero if any value changed
 */
public class LightingTask {

    private final GPUEngine engine;

    public LightingTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Every array is expected to hold totalBlocks() bytes, since all buffers are sized from that;
     * with maxIterations of zero or less, no pass runs and the starting light is returned.
     */
    public static class LightInput {
        public final byte[] opacity;
        public final byte[] emitters;
        public final byte[] currentLight;
        public final int sizeX, sizeY, sizeZ;
        public final int maxIterations;

        public LightInput(byte[] opacity, byte[] emitters, byte[] currentLight,
                          int sizeX, int sizeY, int sizeZ, int maxIterations) {
            this.opacity = opacity;
            this.emitters = emitters;
            this.currentLight = currentLight;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.maxIterations = maxIterations;
        }

        /**
         * An int product with one byte per block; 16 * 256 * 16 gives 65,536.
         */
        public int totalBlocks() { return sizeX * sizeY * sizeZ; }
    }

    /**
     * Compute block light propagation.
     * @return the light values after propagation
     */
    public byte[] computeBlockLight(LightInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_LIGHTING);

        int totalBlocks = input.totalBlocks();
        // Light, opacity and emitters are one byte per block, so the byte size equals the block
        // count.
        int bufSize = totalBlocks; // byte buffers

        // Allocate device buffers
        cl_mem dCurrentLight = pool.acquireDevice(bufSize);
        cl_mem dNewLight = pool.acquireDevice(bufSize);
        cl_mem dEmitters = pool.acquireDevice(bufSize);
        cl_mem dOpacity = pool.acquireDevice(bufSize);
        cl_mem dChanged = pool.acquireDevice(Integer.BYTES);

        // Upload opacity and emitters (static across iterations)
        ByteBuffer hOpacity = pool.acquireHost(bufSize);
        // Opacity and emitters are uploaded once and reused by every pass; their host buffers are
        // kept until the end of the method.
        hOpacity.put(input.opacity); hOpacity.flip();
        clEnqueueWriteBuffer(queue, dOpacity, true, 0, bufSize, Pointer.to(hOpacity), 0, null, null);

        ByteBuffer hEmitters = pool.acquireHost(bufSize);
        hEmitters.put(input.emitters); hEmitters.flip();
        clEnqueueWriteBuffer(queue, dEmitters, true, 0, bufSize, Pointer.to(hEmitters), 0, null, null);

        // Upload initial current light
        ByteBuffer hCurrent = pool.acquireHost(bufSize);
        // With no currentLight, propagation starts from the emitter levels alone.
        if (input.currentLight != null) {
            hCurrent.put(input.currentLight);
        } else {
            hCurrent.put(input.emitters);
        }
        hCurrent.flip();
        clEnqueueWriteBuffer(queue, dCurrentLight, true, 0, bufSize, Pointer.to(hCurrent), 0, null, null);

        cl_kernel kernel = km.getKernel("propagate_block_light");

        // One work item per block, laid out as x, y, z.
        long[] global = {input.sizeX, input.sizeY, input.sizeZ};

        // Iterate until no changes or max iterations
        for (int iter = 0; iter < input.maxIterations; iter++) {
            // Clear changed flag
            ByteBuffer hChanged = pool.acquireHost(Integer.BYTES);
            // Zeroing before each pass means a nonzero flag read afterwards was set by this pass
            // alone.
            hChanged.putInt(0); hChanged.flip();
            clEnqueueWriteBuffer(queue, dChanged, true, 0, Integer.BYTES, Pointer.to(hChanged), 0, null, null);

            // Arguments are set again on every pass so the swapped buffer handles take effect, and
            // the lock stops another thread's arguments from slipping in before the enqueue.
            synchronized (kernel) {
                int arg = 0;
                clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dCurrentLight));
                clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dNewLight));
                clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dEmitters));
                clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dOpacity));
                clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
                clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
                clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));
                clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dChanged));

                clEnqueueNDRangeKernel(queue, kernel, 3, null, global, null, 0, null, null);
            }

            // The kernel must finish before the flag is read back.
            clFinish(queue);

            // Check changed flag
            hChanged.clear();
            clEnqueueReadBuffer(queue, dChanged, true, 0, Integer.BYTES, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            // Breaking before the swap means the result is read from dCurrentLight, the input to
            // this last pass.
            if (changed == 0) break;

            // Swap buffers
            cl_mem temp = dCurrentLight;
            dCurrentLight = dNewLight;
            dNewLight = temp;
        }

        // Read back result
        ByteBuffer hResult = pool.acquireHost(bufSize);
        // The handles may have been swapped, but both buffers have the same size, so the releases
        // below still match what was acquired.
        clEnqueueReadBuffer(queue, dCurrentLight, true, 0, bufSize, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        byte[] result = new byte[totalBlocks];
        hResult.get(result);

        // Release buffers
        pool.releaseDevice(dCurrentLight, bufSize);
        pool.releaseDevice(dNewLight, bufSize);
        pool.releaseDevice(dEmitters, bufSize);
        pool.releaseDevice(dOpacity, bufSize);
        pool.releaseDevice(dChanged, Integer.BYTES);
        pool.releaseHost(hOpacity);
        pool.releaseHost(hEmitters);
        pool.releaseHost(hCurrent);
        pool.releaseHost(hResult);

        return result;
    }

    /**
     * Compute sky light: initialize per column, then propagate with opacity.
     */
    public byte[] computeSkyLight(LightInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_LIGHTING);

        int totalBlocks = input.totalBlocks();
        int bufSize = totalBlocks;

        // Sky light uses only opacity; emitters and currentLight from the input are ignored here.
        cl_mem dOpacity = pool.acquireDevice(bufSize);
        cl_mem dSkyLight = pool.acquireDevice(bufSize);
        cl_mem dNewSkyLight = pool.acquireDevice(bufSize);
        cl_mem dChanged = pool.acquireDevice(Integer.BYTES);

        // Upload opacity
        ByteBuffer hBuf = pool.acquireHost(bufSize);
        // hBuf holds the opacity until the method ends and is released with the result buffer.
        hBuf.put(input.opacity); hBuf.flip();
        clEnqueueWriteBuffer(queue, dOpacity, true, 0, bufSize, Pointer.to(hBuf), 0, null, null);

        // Step 1: Initialize sky light (2D kernel, one work item per column)
        cl_kernel initKernel = km.getKernel("init_sky_light");
        // Locked like the propagation kernel, so the arguments and the enqueue cannot be split by
        // another thread.
        synchronized (initKernel) {
            int arg = 0;
            clSetKernelArg(initKernel, arg++, Sizeof.cl_mem, Pointer.to(dOpacity));
            clSetKernelArg(initKernel, arg++, Sizeof.cl_mem, Pointer.to(dSkyLight));
            clSetKernelArg(initKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
            clSetKernelArg(initKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
            clSetKernelArg(initKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));

            // One work item per x,z column, so each item covers the full height of its column.
            long[] global2D = {input.sizeX, input.sizeZ};
            clEnqueueNDRangeKernel(queue, initKernel, 2, null, global2D, null, 0, null, null);
        }
        // Waits for the init kernel so dSkyLight is complete before the first propagation pass
        // reads it.
        clFinish(queue);

        // Step 2: Propagate sky light iteratively (same scheme as block light)
        cl_kernel propKernel = km.getKernel("propagate_sky_light");
        long[] global = {input.sizeX, input.sizeY, input.sizeZ};

        // Same scheme as computeBlockLight: zero the flag, run a pass, wait, read the flag, stop
        // or swap.
        for (int iter = 0; iter < input.maxIterations; iter++) {
            ByteBuffer hChanged = pool.acquireHost(Integer.BYTES);
            hChanged.putInt(0); hChanged.flip();
            clEnqueueWriteBuffer(queue, dChanged, true, 0, Integer.BYTES, Pointer.to(hChanged), 0, null, null);

            // Arguments are set again on every pass so that the swapped dSkyLight and dNewSkyLight
            // handles are used.
            synchronized (propKernel) {
                int arg = 0;
                clSetKernelArg(propKernel, arg++, Sizeof.cl_mem, Pointer.to(dSkyLight));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_mem, Pointer.to(dNewSkyLight));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_mem, Pointer.to(dOpacity));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));
                clSetKernelArg(propKernel, arg++, Sizeof.cl_mem, Pointer.to(dChanged));

                clEnqueueNDRangeKernel(queue, propKernel, 3, null, global, null, 0, null, null);
            }
            clFinish(queue);

            hChanged.clear();
            clEnqueueReadBuffer(queue, dChanged, true, 0, Integer.BYTES, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            // With no change, dSkyLight, the input to this pass, is the buffer read back.
            if (changed == 0) break;

            // The new values become the next pass's input.
            cl_mem temp = dSkyLight;
            dSkyLight = dNewSkyLight;
            dNewSkyLight = temp;
        }

        // Read back result
        ByteBuffer hResult = pool.acquireHost(bufSize);
        // Reads whichever buffer dSkyLight holds after the last swap or break.
        clEnqueueReadBuffer(queue, dSkyLight, true, 0, bufSize, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        byte[] result = new byte[totalBlocks];
        hResult.get(result);

        pool.releaseDevice(dOpacity, bufSize);
        pool.releaseDevice(dSkyLight, bufSize);
        pool.releaseDevice(dNewSkyLight, bufSize);
        pool.releaseDevice(dChanged, Integer.BYTES);
        pool.releaseHost(hBuf);
        pool.releaseHost(hResult);

        return result;
    }
}
