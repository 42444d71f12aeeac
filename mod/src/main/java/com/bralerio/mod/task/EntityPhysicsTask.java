/*
 * Advances entity positions and velocities by one time step with the update_entity_physics kernel
 * on the physics queue. As a ComputeTask it describes a packed input layout (positions, then
 * velocities, then properties) and a packed output layout (positions, then velocities) through its
 * size, marshal and unmarshal methods. Its executeSync override uploads the three arrays into
 * separate device buffers and passes dt and the entity count to the kernel. It then reads
 * positions and velocities back from the same buffers they were uploaded to. All pooled device and
 * host buffers are returned in a finally block.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.ComputeTask;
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
 * Compute task for entity physics simulation on the GPU.
 * Each work item processes one entity.
 * Kernel: update_entity_physics
 */
public class EntityPhysicsTask extends ComputeTask<EntityPhysicsTask.Input, EntityPhysicsTask.Output> {

    /** Input snapshot of entity positions, velocities, and properties. */
    public static class Input {
        public final float[] positions;     // [x,y,z] * numEntities
        public final float[] velocities;    // [vx,vy,vz] * numEntities
        public final float[] properties;    // 4 floats * numEntities
        /**
         * Buffer sizes come from numEntities while uploads loop over the array lengths, so
         * positions and velocities should hold exactly 3 * numEntities floats and properties
         * exactly 4 * numEntities.
         */
        public final int numEntities;
        /**
         * Time step passed to the kernel as argument 3; it is not scaled or checked here.
         */
        public final float dt;

        public Input(float[] positions, float[] velocities, float[] properties,
                     int numEntities, float dt) {
            this.positions = positions;
            this.velocities = velocities;
            this.properties = properties;
            this.numEntities = numEntities;
            this.dt = dt;
        }
    }

    /** Output updated positions and velocities. */
    public static class Output {
        public final float[] positions;
        public final float[] velocities;

        public Output(float[] positions, float[] velocities) {
            this.positions = positions;
            this.velocities = velocities;
        }
    }

    public EntityPhysicsTask(GPUEngine engine) {
        super(engine);
    }

    public String getQueueCategory() { return GPUEngine.QUEUE_PHYSICS; }

    public String getKernelName() { return "update_entity_physics"; }

    /**
     * For 10 entities: 10 * 3 * 4 * 2 = 240 bytes of positions and velocities plus 10 * 4 * 4 =
     * 160 bytes of properties, 400 in total, in the order marshal writes them.
     */
    @Override
    public int getInputBufferSize(Input input) {
        // Positions (3 floats) + velocities (3 floats) per entity
        return input.numEntities * 3 * 4 * 2 + input.numEntities * 4 * 4; // last for properties
    }

    /**
     * Properties are not returned, so for 10 entities the output is the 240 bytes that unmarshal
     * reads as two float runs.
     */
    @Override
    public int getOutputBufferSize(Input input) {
        // Updated positions + velocities
        return input.numEntities * 3 * 4 * 2;
    }

    @Override
    public void marshal(Input input, ByteBuffer buffer) {
        // Pack positions
        for (float v : input.positions) buffer.putFloat(v);
        // Pack velocities
        for (float v : input.velocities) buffer.putFloat(v);
        // Pack properties
        for (float v : input.properties) buffer.putFloat(v);
    }

    @Override
    public Output unmarshal(Input input, ByteBuffer buffer) {
        // Reads 3 * numEntities floats of positions, then the same count of velocities, from the
        // buffer's current position.
        int n3 = input.numEntities * 3;
        float[] pos = new float[n3];
        float[] vel = new float[n3];
        for (int i = 0; i < n3; i++) pos[i] = buffer.getFloat();
        for (int i = 0; i < n3; i++) vel[i] = buffer.getFloat();
        return new Output(pos, vel);
    }

    /**
     * Uses the entity count directly, with no rounding up to a work-group multiple.
     */
    @Override
    public long[] getGlobalWorkSize(Input input) {
        // One work item per entity
        return new long[]{input.numEntities};
    }

    /**
     * Runs the kernel with separate device buffers for positions, velocities and properties,
     * reading positions and velocities back from their own buffers.
     */
    @Override
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(getQueueCategory());

        int posSize = input.numEntities * 3 * 4;
        int velSize = input.numEntities * 3 * 4;
        int propsSize = input.numEntities * 4 * 4;

        cl_mem dPos = pool.acquireDevice(posSize);
        cl_mem dVel = pool.acquireDevice(velSize);
        cl_mem dProps = pool.acquireDevice(propsSize);

        ByteBuffer hPos = pool.acquireHost(posSize);
        ByteBuffer hVel = pool.acquireHost(velSize);
        ByteBuffer hProps = pool.acquireHost(propsSize);
        // Everything that can throw sits inside the try, so the pooled buffers go back even when
        // an upload, launch or read fails.
        try {
            // Upload positions
            for (float v : input.positions) hPos.putFloat(v);
            hPos.flip();
            // Writes are blocking, so each host buffer is fully copied before the next step; the
            // host buffers are kept until finally because they are reused for the read-back.
            CL.clEnqueueWriteBuffer(queue, dPos, CL.CL_TRUE, 0, posSize,
                    Pointer.to(hPos), 0, null, null);

            // Upload velocities
            for (float v : input.velocities) hVel.putFloat(v);
            hVel.flip();
            CL.clEnqueueWriteBuffer(queue, dVel, CL.CL_TRUE, 0, velSize,
                    Pointer.to(hVel), 0, null, null);

            // Upload properties
            for (float v : input.properties) hProps.putFloat(v);
            hProps.flip();
            CL.clEnqueueWriteBuffer(queue, dProps, CL.CL_TRUE, 0, propsSize,
                    Pointer.to(hProps), 0, null, null);

            // Execute kernel
            cl_kernel kernel = km.getKernel(getKernelName());
            // Setting the five arguments and enqueueing happen under one lock, so another thread
            // using the same kernel object cannot change an argument in between.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dPos));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dVel));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dProps));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_float, Pointer.to(new float[]{input.dt}));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{input.numEntities}));

                // dPos and dVel are read back after the launch, so the kernel's results come from
                // the buffers that carried the inputs, while dProps is only uploaded.
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                        new long[]{input.numEntities}, null, 0, null, null);
            }

            // Read back updated positions
            hPos.clear();
            CL.clEnqueueReadBuffer(queue, dPos, CL.CL_TRUE, 0, posSize,
                    Pointer.to(hPos), 0, null, null);
            // After the read, rewind sets the position to 0; asFloatBuffer then views from there
            // to the limit that clear restored, in the same byte order putFloat used for the
            // upload.
            hPos.rewind();
            float[] outPos = new float[input.numEntities * 3];
            // get copies exactly 3 * numEntities floats and throws BufferUnderflowException if the
            // view holds fewer.
            hPos.asFloatBuffer().get(outPos);

            // Read back updated velocities
            hVel.clear();
            CL.clEnqueueReadBuffer(queue, dVel, CL.CL_TRUE, 0, velSize,
                    Pointer.to(hVel), 0, null, null);
            hVel.rewind();
            float[] outVel = new float[input.numEntities * 3];
            hVel.asFloatBuffer().get(outVel);

            return new Output(outPos, outVel);
        } finally {
            // Cleanup
            pool.releaseDevice(dPos, posSize);
            // Each device buffer goes back with the size it was acquired with, and each host
            // buffer is released exactly once, whether the method returns or throws.
            pool.releaseDevice(dVel, velSize);
            pool.releaseDevice(dProps, propsSize);
            pool.releaseHost(hPos);
            pool.releaseHost(hVel);
            pool.releaseHost(hProps);
        }
    }
}
