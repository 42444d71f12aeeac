/*
 * Adapts batched pathfinding to the ComputeTask base class by supplying the kernel name, queue
 * category, buffer sizes, packing and unpacking. Requests are marshalled as eight four-byte slots
 * each, and one work item runs per request. Results come back as fixed-size records, which
 * unmarshal trims to each path's length. setExtraKernelArgs binds the nav grid, its sizes, its
 * offsets and the request count from the argument index it is given. It keeps the grid's device
 * buffer in instance fields, reallocates it only when the grid length changes and refills it on
 * every call.
 */
package com.bralerio.mod.task;

import com.bralerio.core.ComputeTask;
import com.bralerio.core.GPUEngine;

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
 * Pathfinding task — wraps the pathfinding kernel into the ComputeTask pipeline.
 *
 * Input: a batch of path requests with start/end positions and a nav grid snapshot.
 * Output: a batch of paths (waypoints).
 */
public class PathfindingTask extends ComputeTask<PathfindingTask.Input, PathfindingTask.Output> {
    /** Maximum number of waypoints per path result. */
    public static final int MAX_PATH_LENGTH = 64;

    /** Number of ints per request result: success, pathLength and MAX_PATH_LENGTH (x,y,z) waypoints. */
    private static final int RESULT_INTS_PER_REQUEST = 2 + MAX_PATH_LENGTH * 3;

    /**
     * Holds one start and one goal block position, with the entity type and step height that
     * marshal packs beside them.
     */
    public static class PathRequest {
        public final int startX, startY, startZ;
        public final int goalX, goalY, goalZ;
        public final int entityType;
        public final float stepHeight;

        public PathRequest(int startX, int startY, int startZ,
                            int goalX, int goalY, int goalZ,
                            int entityType, float stepHeight) {
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.goalX = goalX;
            this.goalY = goalY;
            this.goalZ = goalZ;
            this.entityType = entityType;
            this.stepHeight = stepHeight;
        }
    }

    /** Result of a single path computation. */
    public static class PathResult {
        public final boolean success;
        public final int[] waypointsX;
        public final int[] waypointsY;
        public final int[] waypointsZ;
        /**
         * Copied from the kernel's record, and equal to the length of each waypoint array.
         */
        public final int pathLength;

        public PathResult(boolean success, int pathLength, int[] waypointsX, int[] waypointsY, int[] waypointsZ) {
            this.success = success;
            this.pathLength = pathLength;
            this.waypointsX = waypointsX;
            this.waypointsY = waypointsY;
            this.waypointsZ = waypointsZ;
        }
    }

    /** Input: a batch of path requests with nav grid snapshot. */
    public static class Input {
        /**
         * List order sets record order both ways: request i is marshalled i-th and its result is
         * unmarshalled i-th.
         */
        public final List<PathRequest> requests;
        /**
         * Uploaded whole on every call; its length decides whether the persistent device buffer is
         * kept or replaced.
         */
        public final byte[] navGrid;
        public final int gridSizeX, gridSizeY, gridSizeZ;
        public final int gridOffsetX, gridOffsetY, gridOffsetZ;

        public Input(List<PathRequest> requests, byte[] navGrid,
                      int gridSizeX, int gridSizeY, int gridSizeZ,
                      int gridOffsetX, int gridOffsetY, int gridOffsetZ) {
            this.requests = requests;
            this.navGrid = navGrid;
            this.gridSizeX = gridSizeX;
            this.gridSizeY = gridSizeY;
            this.gridSizeZ = gridSizeZ;
            this.gridOffsetX = gridOffsetX;
            this.gridOffsetY = gridOffsetY;
            this.gridOffsetZ = gridOffsetZ;
        }
    }

    /** Output: batch of path results. */
    public static class Output {
        public final List<PathResult> results;

        public Output(List<PathResult> results) {
            this.results = results;
        }
    }

    public PathfindingTask(GPUEngine engine) {
        super(engine);
    }

    public String getQueueCategory() {
        return GPUEngine.QUEUE_PATHFINDING;
    }

    public String getKernelName() {
        return "batch_pathfind";
    }

    /**
     * Three requests take 3 * 8 * 4 = 96 bytes, which matches exactly what marshal writes.
     */
    @Override
    public int getInputBufferSize(Input input) {
        // Each request: 8 ints (startX/Y/Z, goalX/Y/Z, entityType, stepHeight)
        return input.requests.size() * 8 * 4;
    }

    /**
     * RESULT_INTS_PER_REQUEST is 2 + 64 * 3 = 194 ints, so each request reserves 776 bytes
     * whatever its real path length.
     */
    @Override
    public int getOutputBufferSize(Input input) {
        // Per request: success + pathLength + MAX_PATH_LENGTH * (x,y,z)
        return input.requests.size() * RESULT_INTS_PER_REQUEST * 4;
    }

    @Override
    public void marshal(Input input, ByteBuffer buffer) {
        for (PathRequest req : input.requests) {
            buffer.putInt(req.startX);
            buffer.putInt(req.startY);
            buffer.putInt(req.startZ);
            buffer.putInt(req.goalX);
            buffer.putInt(req.goalY);
            buffer.putInt(req.goalZ);
            buffer.putInt(req.entityType);
            // stepHeight is written as its raw float bits, so every slot stays four bytes and each
            // record stays 32 bytes.
            buffer.putInt(Float.floatToIntBits(req.stepHeight));
        }
    }

    @Override
    public Output unmarshal(Input input, ByteBuffer buffer) {
        List<PathResult> results = new ArrayList<>();
        // Each record is read in full, so the buffer position lands at the start of the next
        // request's record.
        for (int i = 0; i < input.requests.size(); i++) {
            int success = buffer.getInt();
            int pathLen = buffer.getInt();

            // Arrays are sized by the kernel's pathLen. A negative value throws
            // NegativeArraySizeException, and a value above MAX_PATH_LENGTH leaves zeros past
            // index 63.
            int[] wx = new int[pathLen];
            int[] wy = new int[pathLen];
            int[] wz = new int[pathLen];
            // All 64 triples are consumed even when pathLen is smaller: with pathLen 10 the first
            // 10 are kept and 54 are skipped.
            for (int j = 0; j < MAX_PATH_LENGTH; j++) {
                int x = buffer.getInt();
                int y = buffer.getInt();
                int z = buffer.getInt();
                if (j < pathLen) {
                    wx[j] = x;
                    wy[j] = y;
                    wz[j] = z;
                }
            }

            // Only the value 1 counts as success.
            results.add(new PathResult(success == 1, pathLen, wx, wy, wz));
        }
        return new Output(results);
    }

    @Override
    public long[] getGlobalWorkSize(Input input) {
        // One work item per request; the request count is also passed as the last extra argument.
        return new long[]{input.requests.size()};
    }

    /**
     * Uploads the nav grid on the task's own queue category, so the copy goes to the same queue
     * that getQueueCategory names.
     */
    @Override
    protected void setExtraKernelArgs(cl_kernel kernel, Input input, int argIndex) {
        // Upload nav grid as a separate buffer
        cl_command_queue queue = engine.getQueue(getQueueCategory());

        // Ensure persistent nav grid buffer exists
        if (persistentNavGrid == null || navGridSize != input.navGrid.length) {
            if (persistentNavGrid != null) {
                CL.clReleaseMemObject(persistentNavGrid);
            }
            // Reached only on first use or when the grid length changes; an equal length keeps the
            // buffer and just overwrites its contents.
            navGridSize = input.navGrid.length;
            persistentNavGrid = engine.getBufferPool().acquireDevice(navGridSize);
        }

        // Upload grid data
        ByteBuffer hNav = engine.getBufferPool().acquireHost(navGridSize);
        hNav.put(input.navGrid);
        hNav.flip();
        // The blocking write means the grid is on the device and the host buffer can return to the
        // pool before this method returns.
        CL.clEnqueueWriteBuffer(queue, persistentNavGrid, true, 0, navGridSize,
            Pointer.to(hNav), 0, null, null);
        engine.getBufferPool().releaseHost(hNav);

        // Binds eight arguments from argIndex: the grid buffer, three sizes, three offsets and the
        // request count.
        CL.clSetKernelArg(kernel, argIndex, Sizeof.cl_mem, Pointer.to(persistentNavGrid));
        CL.clSetKernelArg(kernel, argIndex + 1, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeX}));
        CL.clSetKernelArg(kernel, argIndex + 2, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeY}));
        CL.clSetKernelArg(kernel, argIndex + 3, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeZ}));
        CL.clSetKernelArg(kernel, argIndex + 4, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetX}));
        CL.clSetKernelArg(kernel, argIndex + 5, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetY}));
        CL.clSetKernelArg(kernel, argIndex + 6, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetZ}));
        CL.clSetKernelArg(kernel, argIndex + 7, Sizeof.cl_int, Pointer.to(new int[]{input.requests.size()}));
    }

    /** Persistent nav grid buffer — reused across calls when grid size doesn't change. */
    private cl_mem persistentNavGrid;
    /**
     * These two fields are state shared across calls on this instance. persistentNavGrid is null
     * until the first setExtraKernelArgs, and navGridSize is the byte length it was acquired with,
     * compared against each new grid.
     */
    private int navGridSize;
}
