/*
 * Finds, on an OpenCL device, the grid blocks reached by rays cast from each explosion, and
 * returns them as a set of packed long positions. executeSync uploads the blast-resistance grid
 * and per-explosion records, then runs the explosion_raytrace kernel with one work item per
 * explosion-and-ray pair. It reads back a count and a block-coordinate list for every ray and
 * merges them into a HashSet. Ray directions are built once per instance by initRayDirections and
 * kept in a device buffer reused by later calls. Every other host and device buffer is borrowed
 * from the engine's BufferPool and handed back before executeSync returns.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

import static org.jocl.CL.*;

/**
 * Explosion ray tracing task. Computes which blocks are affected by explosions.
 * 
 * Each explosion traces NUM_RAYS rays along precomputed directions.
 * 
 * Buffer layout:
 *   - blastResistance: byte[gridSize] — per-block blast resistance values
 *   - explosionParams: float[numExplosions * 5] — { posX, posY, posZ, power, pad } × N
 *   - affectedBlocks: int[numExplosions*NUM_RAYS*maxSteps*3] — output block positions (x, y, z)
 *   - affectedCounts: int[numExplosions*NUM_RAYS] — count per ray
 */
public class ExplosionTask {

    /**
     * Sets the number of directions uploaded and, multiplied by the explosion count, both the
     * global work size and the number of per-ray output slots; for example, 2 explosions give 2704
     * work items.
     */
    public static final int NUM_RAYS = 1352;

    private final GPUEngine engine;
    /**
     * Held for the life of this task and never returned to the pool.
     */
    private cl_mem rayDirsBuffer; // precomputed uniform ray directions on device
    /**
     * Set only after the directions are uploaded, so every executeSync call but the first skips
     * generation and upload.
     */
    private boolean rayDirsInitialized = false;

    /**
     * One explosion's center and power, which executeSync writes as four floats followed by a zero
     * pad.
     */
    public static class ExplosionParams {
        public final float centerX, centerY, centerZ;
        public final float power;

        public ExplosionParams(float centerX, float centerY, float centerZ, float power) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.power = power;
        }
    }

    /**
     * blastResistance is uploaded whole, with its own length as the buffer size; grid sizes and
     * offsets pass to the kernel unchanged, and maxStepsPerRay sets the output slots reserved for
     * each ray.
     */
    public static class Input {
        public final List<ExplosionParams> explosions;
        public final byte[] blastResistance;
        public final int gridSizeX, gridSizeY, gridSizeZ;
        public final int gridOffsetX, gridOffsetY, gridOffsetZ;
        public final int maxStepsPerRay;

        public Input(List<ExplosionParams> explosions, byte[] blastResistance,
                     int gridSizeX, int gridSizeY, int gridSizeZ,
                     int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                     int maxStepsPerRay) {
            this.explosions = explosions;
            this.blastResistance = blastResistance;
            this.gridSizeX = gridSizeX;
            this.gridSizeY = gridSizeY;
            this.gridSizeZ = gridSizeZ;
            this.gridOffsetX = gridOffsetX;
            this.gridOffsetY = gridOffsetY;
            this.gridOffsetZ = gridOffsetZ;
            this.maxStepsPerRay = maxStepsPerRay;
        }
    }

    /**
     * Holds positions packed by packPosition, so a block hit by several rays or explosions appears
     * once.
     */
    public static class Output {
        public final Set<Long> affectedBlockPositions;

        public Output(Set<Long> affectedBlockPositions) {
            this.affectedBlockPositions = affectedBlockPositions;
        }
    }

    public ExplosionTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Compute affected blocks for all explosions.
     */
    public Output executeSync(Input input) {
        // Every write and read below is blocking, so each host buffer can go back to the pool as
        // soon as its transfer call returns.
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        int numExplosions = input.explosions.size();
        int maxSteps = input.maxStepsPerRay;

        // Initialize ray directions if needed
        initRayDirections(queue);

        // Upload blast resistance
        int resSize = input.blastResistance.length;
        cl_mem dRes = pool.acquireDevice(resSize);
        ByteBuffer hRes = pool.acquireHost(resSize);
        hRes.put(input.blastResistance);
        hRes.flip();
        // The blocking flag means the bytes have been copied once the call returns, which is why
        // hRes is released on the next line.
        clEnqueueWriteBuffer(queue, dRes, true, 0, resSize, Pointer.to(hRes), 0, null, null);
        pool.releaseHost(hRes);

        // Upload explosion params: float[numExplosions * 5] = {x, y, z, power, pad}
        int paramsSize = numExplosions * 5 * Float.BYTES;
        // Each explosion takes a 20-byte record, so 3 explosions need 3 * 5 * 4 = 60 bytes.
        cl_mem dParams = pool.acquireDevice(paramsSize);
        ByteBuffer hParams = pool.acquireHost(paramsSize);
        for (ExplosionParams ep : input.explosions) {
            hParams.putFloat(ep.centerX);
            hParams.putFloat(ep.centerY);
            hParams.putFloat(ep.centerZ);
            hParams.putFloat(ep.power);
            // The pad keeps each record at 5 floats, the stride that paramsSize assumes.
            hParams.putFloat(0.0f); // padding
        }
        hParams.flip();
        clEnqueueWriteBuffer(queue, dParams, true, 0, paramsSize, Pointer.to(hParams), 0, null, null);
        pool.releaseHost(hParams);

        // Output buffers
        int outBlocksSize = numExplosions * NUM_RAYS * maxSteps * 3 * Integer.BYTES;
        // These sizes are int products and must stay below 2^31 bytes; with 1 explosion and
        // maxSteps 16 the block buffer is 1352 * 16 * 3 * 4 = 259,584 bytes.
        int outCountsSize = numExplosions * NUM_RAYS * Integer.BYTES;
        cl_mem dOutBlocks = pool.acquireDevice(outBlocksSize);
        cl_mem dOutCounts = pool.acquireDevice(outCountsSize);

        // Execute kernel
        cl_kernel kernel = km.getKernel("explosion_raytrace");
        // Locking the shared kernel keeps argument setting and the enqueue together, so another
        // thread cannot swap arguments in between; argument order must match the kernel's
        // parameter list.
        synchronized (kernel) {
            int arg = 0;
            clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(rayDirsBuffer));
            clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dRes));
            clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dParams));
            clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dOutBlocks));
            clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(dOutCounts));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeX}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeY}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeZ}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetX}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetY}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetZ}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{numExplosions}));
            clSetKernelArg(kernel, arg++, Sizeof.cl_int, Pointer.to(new int[]{maxSteps}));

            // The cast to long before multiplying keeps the global size from overflowing int.
            long[] global = {numExplosions * (long) NUM_RAYS};
            // A null local size leaves the work-group size to the OpenCL implementation.
            clEnqueueNDRangeKernel(queue, kernel, 1, null, global, null, 0, null, null);
        }

        // Read back counts first
        ByteBuffer hCounts = pool.acquireHost(outCountsSize);
        clEnqueueReadBuffer(queue, dOutCounts, true, 0, outCountsSize, Pointer.to(hCounts), 0, null, null);
        // Rewinding puts the position at byte 0, so the int view starts at the first count.
        hCounts.rewind();
        int[] counts = new int[numExplosions * NUM_RAYS];
        hCounts.asIntBuffer().get(counts);

        // Read back block positions
        ByteBuffer hBlocks = pool.acquireHost(outBlocksSize);
        clEnqueueReadBuffer(queue, dOutBlocks, true, 0, outBlocksSize, Pointer.to(hBlocks), 0, null, null);
        hBlocks.rewind();

        // Deduplicate affected positions
        Set<Long> affectedBlocks = new HashSet<>();
        for (int e = 0; e < numExplosions; e++) {
            for (int r = 0; r < NUM_RAYS; r++) {
                int rayIdx = e * NUM_RAYS + r;
                // Clamping keeps reads inside this ray's slots; a count of 20 with maxSteps 16
                // reads only 16 triples.
                int rayCount = Math.min(counts[rayIdx], maxSteps);
                // The offset is in ints: explosion 1, ray 5, maxSteps 16 gives rayIdx 1357 and
                // offset 1357 * 48 = 65,136.
                int offset = rayIdx * maxSteps * 3;

                for (int step = 0; step < rayCount; step++) {
                    // Absolute getInt takes a byte index, so the int index is multiplied by 4 and
                    // the buffer position never moves.
                    int bx = hBlocks.getInt((offset + step * 3) * Integer.BYTES);
                    int by = hBlocks.getInt((offset + step * 3 + 1) * Integer.BYTES);
                    int bz = hBlocks.getInt((offset + step * 3 + 2) * Integer.BYTES);
                    long pos = packPosition(bx, by, bz);
                    affectedBlocks.add(pos);
                }
            }
        }

        // Cleanup
        pool.releaseDevice(dRes, resSize);
        // Each device buffer goes back with the same size it was acquired with.
        pool.releaseDevice(dParams, paramsSize);
        pool.releaseDevice(dOutBlocks, outBlocksSize);
        pool.releaseDevice(dOutCounts, outCountsSize);
        pool.releaseHost(hCounts);
        pool.releaseHost(hBlocks);

        return new Output(affectedBlocks);
    }

    /**
     * Build uniform sphere directions and upload to device.
     */
    private void initRayDirections(cl_command_queue queue) {
        // Once the flag is set the existing device buffer is reused as is.
        if (rayDirsInitialized) return;

        // Generate uniform sphere directions using golden ratio spiral
        float[] dirs = new float[NUM_RAYS * 3];
        // The golden ratio is about 1.618 and sets the angular step between successive rays.
        double goldenRatio = (1.0 + Math.sqrt(5.0)) / 2.0;

        for (int i = 0; i < NUM_RAYS; i++) {
            // The azimuth advances by 2π divided by the golden ratio for each ray, so neighbouring
            // indices land far apart around the axis.
            double theta = 2.0 * Math.PI * i / goldenRatio;
            // cos(phi) falls evenly from 1 - 1/1352 ≈ 0.99926 at i = 0 to about -0.99926 at the
            // last ray; equal steps in z give bands of equal area on the sphere.
            double phi = Math.acos(1.0 - 2.0 * (i + 0.5) / NUM_RAYS);

            // Each direction is a unit vector stored as three consecutive floats.
            dirs[i * 3] = (float) (Math.sin(phi) * Math.cos(theta));
            dirs[i * 3 + 1] = (float) (Math.sin(phi) * Math.sin(theta));
            dirs[i * 3 + 2] = (float) Math.cos(phi);
        }

        int size = NUM_RAYS * 3 * Float.BYTES;
        rayDirsBuffer = engine.getBufferPool().acquireDevice(size);
        ByteBuffer h = engine.getBufferPool().acquireHost(size);
        h.asFloatBuffer().put(dirs);
        h.flip();
        clEnqueueWriteBuffer(queue, rayDirsBuffer, true, 0, size, Pointer.to(h), 0, null, null);
        engine.getBufferPool().releaseHost(h);

        rayDirsInitialized = true;
    }

    /**
     * Packs x into bits 38-63, z into bits 12-37 and y into bits 0-11, keeping only the low 26, 26
     * and 12 bits, so y outside 0-4095 wraps; (1, 2, 3) packs to 274,877,919,234.
     */
    private static long packPosition(int x, int y, int z) {
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
