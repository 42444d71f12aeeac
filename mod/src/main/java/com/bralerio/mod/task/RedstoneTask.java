/*
 * Propagates power through a component network on the GPU by repeating the redstone_propagate
 * kernel. solve uploads the network arrays once. Each pass clears a one-int changed flag, runs one
 * work item per component that reads the current power buffer and writes the next one, and then
 * reads the flag back. A zero flag ends the loop. Otherwise the two power buffers swap roles and
 * the loop runs again, up to maxIterations passes. The current power buffer is then read into a
 * new int array, and all pooled buffers are returned.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;

import static org.jocl.CL.*;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

public class RedstoneTask {

    private final GPUEngine engine;

    public RedstoneTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Upload sizes come from the array lengths while device buffers are sized from numComponents,
     * so the per-component arrays are expected to hold n entries and neighbors n * 6, six slots
     * for component i starting at i * 6.
     */
    public static class RedstoneNetwork {
        public final int[] power;           // current power levels [n]
        public final byte[] types;          // component types [n]
        public final int[] neighbors;       // neighbor indices [n * 6]
        public final byte[] isSources;      // power source flags [n]
        public final int[] sourcePower;     // power level for sources [n]
        public final int numComponents;

        public RedstoneNetwork(int[] power, byte[] types, int[] neighbors,
                              byte[] isSources, int[] sourcePower, int numComponents) {
            this.power = power;
            this.types = types;
            this.neighbors = neighbors;
            this.isSources = isSources;
            this.sourcePower = sourcePower;
            this.numComponents = numComponents;
        }
    }

    /**
     * Propagates redstone power across the network for up to maxIterations
     * or until no changes occur. Returns updated power levels.
     */
    public int[] solve(RedstoneNetwork network, int maxIterations) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        int n = network.numComponents;

        // For n = 10, each int buffer takes 40 bytes, each byte buffer 10 and the neighbor table
        // 240.
        cl_mem dPower = pool.acquireDevice(n * 4);
        // Nothing is uploaded into the next-power buffer; each pass gets its contents from the
        // kernel, which writes there.
        cl_mem dNextPower = pool.acquireDevice(n * 4);
        cl_mem dTypes = pool.acquireDevice(n);
        cl_mem dNeighbors = pool.acquireDevice(n * 6 * 4);
        cl_mem dSources = pool.acquireDevice(n);
        cl_mem dSourcePower = pool.acquireDevice(n * 4);
        // The changed flag is one device int that the kernel can set during a pass; the host
        // resets it to 0 before every pass.
        cl_mem dChanged = pool.acquireDevice(4L); // single int

        // Upload data
        uploadInts(queue, dPower, network.power);
        uploadBytes(queue, dTypes, network.types);
        uploadInts(queue, dNeighbors, network.neighbors);
        uploadBytes(queue, dSources, network.isSources);
        uploadInts(queue, dSourcePower, network.sourcePower);

        cl_kernel kernel = km.getKernel("redstone_propagate");

        long[] globalWork = new long[]{n};

        // With maxIterations 0 no pass runs and the result is the power array as uploaded.
        for (int iter = 0; iter < maxIterations; iter++) {
            // Reset changed flag
            ByteBuffer hChanged = pool.acquireHost(4);
            hChanged.putInt(0).flip();
            clEnqueueWriteBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);

            synchronized (kernel) {
                clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dPower));
                clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dNextPower));
                clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dTypes));
                clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dNeighbors));
                clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dSources));
                clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(dSourcePower));
                clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{n}));
                clSetKernelArg(kernel, 7, Sizeof.cl_mem, Pointer.to(dChanged));

                clEnqueueNDRangeKernel(queue, kernel, 1, null, globalWork, null, 0, null, null);
            }

            // clFinish waits for the kernel to complete before the flag is read.
            clFinish(queue);

            // Check if anything changed
            hChanged.clear();
            clEnqueueReadBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            // Breaking before the swap means the result is read from the buffer that was the input
            // of the last pass.
            if (changed == 0) break;

            // Swap buffers: power is now the old next_power
            cl_mem tmp = dPower;
            dPower = dNextPower;
            dNextPower = tmp;
        }

        // Read back final power levels
        int[] result = new int[n];
        ByteBuffer hResult = pool.acquireHost(n * 4);
        clEnqueueReadBuffer(queue, dPower, true, 0, n * 4, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        // The int view reads in the ByteBuffer's byte order, the same view type uploadInts used to
        // write, so values round-trip consistently.
        hResult.asIntBuffer().get(result);

        // Both power buffers have the same size, so releasing them by name after any number of
        // swaps still pairs each with its acquired size.
        pool.releaseDevice(dPower, n * 4);
        pool.releaseDevice(dNextPower, n * 4);
        pool.releaseDevice(dTypes, n);
        pool.releaseDevice(dNeighbors, n * 6 * 4);
        pool.releaseDevice(dSources, n);
        pool.releaseDevice(dSourcePower, n * 4);
        pool.releaseDevice(dChanged, 4L);
        pool.releaseHost(hResult);

        return result;
    }

    private void uploadInts(cl_command_queue queue, cl_mem buffer, int[] data) {
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(data.length * 4);
        // The int view writes through to hBuf's bytes from its current position without moving
        // hBuf's own position.
        hBuf.asIntBuffer().put(data);
        hBuf.flip();
        clEnqueueWriteBuffer(queue, buffer, true, 0, data.length * 4, Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }

    private void uploadBytes(cl_command_queue queue, cl_mem buffer, byte[] data) {
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(data.length);
        // put advances the position by data.length, so flip then marks exactly those bytes and
        // moves the position back to 0 for the pointer.
        hBuf.put(data);
        hBuf.flip();
        clEnqueueWriteBuffer(queue, buffer, true, 0, data.length, Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }
}
