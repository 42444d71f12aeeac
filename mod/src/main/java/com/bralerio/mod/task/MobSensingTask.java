/*
 * Runs two batched GPU queries for mobs: line-of-sight rays against a flattened block-opacity
 * grid, and a nearest-target search for each mob. Each public method acquires pooled device
 * buffers and uploads its inputs through uploadFloats or uploadBytes. It then binds the kernel's
 * arguments and enqueues it while holding the kernel's monitor. Blocking reads into pooled host
 * buffers follow, and their contents are turned into Java arrays. Device buffers go back to the
 * pool in a finally block, with the same byte sizes used to acquire them, and each output array
 * has one slot per ray or per mob.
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
 * Mob sensing task — batch line-of-sight and nearest target checks on the GPU.
 */
public class MobSensingTask {
    /**
     * Supplies the buffer pool, kernel manager and general command queue that both batch methods
     * fetch on every call.
     */
    private final GPUEngine engine;

    /** Input for batch LOS checks. */
    public static class LoSInput {
        /**
         * Read as three consecutive floats per ray. Only the first numRays * 3 values are
         * uploaded, and a shorter array makes the upload throw IndexOutOfBoundsException.
         */
        public final float[] rayOrigins;    // (x,y,z) per ray
        public final float[] rayTargets;    // (x,y,z) per ray
        /**
         * Uploaded whole, byte for byte, so its length alone sets the device grid size. The
         * dimensions and offsets below are passed beside it as separate int arguments and are not
         * checked against that length.
         */
        public final byte[] blockOpacity;   // flattened block data
        public final int gridSizeX, gridSizeY, gridSizeZ;
        public final int gridOffsetX, gridOffsetY, gridOffsetZ;
        /**
         * Sets the upload counts, the output array lengths and the kernel's global work size, one
         * work item per ray.
         */
        public final int numRays;

        public LoSInput(float[] rayOrigins, float[] rayTargets,
                         byte[] blockOpacity,
                         int gridSizeX, int gridSizeY, int gridSizeZ,
                         int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                         int numRays) {
            this.rayOrigins = rayOrigins;
            this.rayTargets = rayTargets;
            this.blockOpacity = blockOpacity;
            this.gridSizeX = gridSizeX;
            this.gridSizeY = gridSizeY;
            this.gridSizeZ = gridSizeZ;
            this.gridOffsetX = gridOffsetX;
            this.gridOffsetY = gridOffsetY;
            this.gridOffsetZ = gridOffsetZ;
            this.numRays = numRays;
        }
    }

    /** Output from LOS batch. */
    public static class LoSOutput {
        /**
         * One entry per ray, true only where the kernel wrote the byte value 1.
         */
        public final boolean[] visible;
        public final float[] hitDistance;

        public LoSOutput(boolean[] visible, float[] hitDistance) {
            this.visible = visible;
            this.hitDistance = hitDistance;
        }
    }

    /** Input for nearest target detection. */
    public static class NearestTargetInput {
        public final float[] mobPositions;     // (x,y,z) per mob
        public final float[] targetPositions;  // (x,y,z) per target
        public final int numMobs;
        public final int numTargets;
        public final float maxRange;

        public NearestTargetInput(float[] mobPositions, float[] targetPositions,
                                    int numMobs, int numTargets, float maxRange) {
            this.mobPositions = mobPositions;
            this.targetPositions = targetPositions;
            this.numMobs = numMobs;
            this.numTargets = numTargets;
            this.maxRange = maxRange;
        }
    }

    /** Output from nearest target detection. */
    public static class NearestTargetOutput {
        /**
         * Index i holds the int result for mob i, copied straight from the kernel's output buffer.
         */
        public final int[] nearestTarget;
        public final float[] nearestDistSq;

        public NearestTargetOutput(int[] nearestTarget, float[] nearestDistSq) {
            this.nearestTarget = nearestTarget;
            this.nearestDistSq = nearestDistSq;
        }
    }

    public MobSensingTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Runs batch LOS checks and returns results.
     */
    public LoSOutput computeLineOfSight(LoSInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        int n = input.numRays;
        // Three four-byte floats per ray, so 100 rays need 1200 bytes for origins and 1200 for
        // targets.
        int originsSize = n * 3 * 4;
        int targetsSize = n * 3 * 4;
        int gridSize = input.blockOpacity.length;

        // Allocate GPU buffers
        cl_mem dOrigins = pool.acquireDevice(originsSize);
        cl_mem dTargets = pool.acquireDevice(targetsSize);
        cl_mem dGrid = pool.acquireDevice(gridSize);
        // One byte per ray for the visibility flag, read back one byte at a time below.
        cl_mem dVisibility = pool.acquireDevice(n);
        // Four bytes per ray, read back as one float each.
        cl_mem dHitDist = pool.acquireDevice(n * 4);

        try {
            uploadFloats(queue, dOrigins, input.rayOrigins, n * 3);
            uploadFloats(queue, dTargets, input.rayTargets, n * 3);
            uploadBytes(queue, dGrid, input.blockOpacity);

            // Execute kernel
            cl_kernel kernel = km.getKernel("batch_line_of_sight");
            // Arguments set on a cl_kernel belong to that object rather than to one launch.
            // Setting them and enqueueing under the kernel's monitor keeps another thread from
            // swapping them in between. The enqueue captures the values, so the lock can end
            // before the reads.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dOrigins));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dTargets));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dGrid));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dVisibility));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dHitDist));
                // Scalar arguments go through one-element arrays because Pointer.to takes an array
                // or a buffer.
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeX}));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeY}));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeZ}));
                CL.clSetKernelArg(kernel, 8, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetX}));
                CL.clSetKernelArg(kernel, 9, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetY}));
                CL.clSetKernelArg(kernel, 10, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetZ}));
                CL.clSetKernelArg(kernel, 11, Sizeof.cl_int, Pointer.to(new int[]{n}));
                // Global size n with a null local size leaves the work-group size to the OpenCL
                // implementation.
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                    new long[]{n}, null, 0, null, null);
            }

            // Download results
            ByteBuffer hVis = pool.acquireHost(n);
            // The read is blocking, so hVis is filled when the call returns and can be parsed at
            // once.
            CL.clEnqueueReadBuffer(queue, dVisibility, true, 0, n,
                Pointer.to(hVis), 0, null, null);
            // Rewinding makes the relative get() calls below start at byte 0.
            hVis.rewind();
            boolean[] visible = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Any byte other than 1, including other nonzero values, counts as not visible.
                visible[i] = hVis.get() == 1;
            }
            pool.releaseHost(hVis);

            ByteBuffer hDist = pool.acquireHost(n * 4);
            CL.clEnqueueReadBuffer(queue, dHitDist, true, 0, n * 4,
                Pointer.to(hDist), 0, null, null);
            hDist.rewind();
            float[] hitDist = new float[n];
            // The float view starts at hDist's position, which rewind just set to 0, and takes
            // hDist's byte order.
            hDist.asFloatBuffer().get(hitDist);
            pool.releaseHost(hDist);

            return new LoSOutput(visible, hitDist);
        } finally {
            // Runs on both return and exception, and passes each device buffer back with the size
            // it was acquired with.
            pool.releaseDevice(dOrigins, originsSize);
            pool.releaseDevice(dTargets, targetsSize);
            pool.releaseDevice(dGrid, gridSize);
            pool.releaseDevice(dVisibility, n);
            pool.releaseDevice(dHitDist, n * 4);
        }
    }

    /**
     * Runs batch nearest target detection.
     */
    public NearestTargetOutput findNearestTargets(NearestTargetInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        // Three floats per point, so 50 mobs need 600 bytes; target positions are sized the same
        // way from numTargets.
        int mobPosSize = input.numMobs * 3 * 4;
        int targetPosSize = input.numTargets * 3 * 4;

        cl_mem dMobPos = pool.acquireDevice(mobPosSize);
        cl_mem dTargetPos = pool.acquireDevice(targetPosSize);
        // One four-byte int index per mob here, and one four-byte float per mob on the next line.
        cl_mem dNearestTarget = pool.acquireDevice(input.numMobs * 4);
        cl_mem dNearestDist = pool.acquireDevice(input.numMobs * 4);

        try {
            uploadFloats(queue, dMobPos, input.mobPositions, input.numMobs * 3);
            uploadFloats(queue, dTargetPos, input.targetPositions, input.numTargets * 3);

            cl_kernel kernel = km.getKernel("find_nearest_targets");
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dMobPos));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dTargetPos));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dNearestTarget));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dNearestDist));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{input.numMobs}));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{input.numTargets}));
                // maxRange is passed only as a float kernel argument; the host does no range
                // filtering of its own.
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_float, Pointer.to(new float[]{input.maxRange}));
                // One work item per mob; the target count reaches the kernel only as argument 5.
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                    new long[]{input.numMobs}, null, 0, null, null);
            }

            int[] nearest = new int[input.numMobs];
            float[] distSq = new float[input.numMobs];
            ByteBuffer hNearest = pool.acquireHost(input.numMobs * 4);
            CL.clEnqueueReadBuffer(queue, dNearestTarget, true, 0, input.numMobs * 4,
                Pointer.to(hNearest), 0, null, null);
            hNearest.rewind();
            // The int view starts at byte 0 after the rewind and fills nearest with exactly
            // numMobs values.
            hNearest.asIntBuffer().get(nearest);
            pool.releaseHost(hNearest);

            ByteBuffer hDist = pool.acquireHost(input.numMobs * 4);
            CL.clEnqueueReadBuffer(queue, dNearestDist, true, 0, input.numMobs * 4,
                Pointer.to(hDist), 0, null, null);
            hDist.rewind();
            hDist.asFloatBuffer().get(distSq);
            pool.releaseHost(hDist);

            return new NearestTargetOutput(nearest, distSq);
        } finally {
            pool.releaseDevice(dMobPos, mobPosSize);
            pool.releaseDevice(dTargetPos, targetPosSize);
            pool.releaseDevice(dNearestTarget, input.numMobs * 4);
            pool.releaseDevice(dNearestDist, input.numMobs * 4);
        }
    }

    /**
     * Copies the host data to the device with a blocking write, so the pooled host buffer can be
     * returned as soon as the write returns. A data array shorter than count makes the put throw
     * IndexOutOfBoundsException.
     */
    private void uploadFloats(cl_command_queue queue, cl_mem buffer, float[] data, int count) {
        // Only the first count floats are uploaded, the size the device buffer was acquired with;
        // a longer array keeps its extra floats on the host.
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(count * 4);
        // The float view writes through to hBuf but leaves hBuf's own position at 0, so flip here
        // yields a limit of 0; the write below is sized by count * 4 instead, not by the
        // buffer's limit.
        hBuf.asFloatBuffer().put(data, 0, count);
        hBuf.flip();
        CL.clEnqueueWriteBuffer(queue, buffer, true, 0, count * 4,
            Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }

    /**
     * Copies all of data to offset 0 of the device buffer with a blocking write, then returns the
     * pooled host buffer right away.
     */
    private void uploadBytes(cl_command_queue queue, cl_mem buffer, byte[] data) {
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(data.length);
        hBuf.put(data);
        // put has moved the position to data.length; flip sets the limit there and the position
        // back to 0.
        hBuf.flip();
        CL.clEnqueueWriteBuffer(queue, buffer, true, 0, data.length,
            Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }
}
