package com.bralerio.core;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Base class for a GPU computation task.
 * Handles the marshal → upload → execute → download → unmarshal lifecycle.
 *
 * @param <I> Input data type (what the Java caller provides)
 * @param <O> Output data type (what the GPU returns)
 */
public abstract class ComputeTask<I, O> {

    protected final GPUEngine engine;

    protected ComputeTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Get the queue category for this task (determines which command queue to use).
     */
    public abstract String getQueueCategory();

    /**
     * Get the kernel name to execute.
     */
    public abstract String getKernelName();

    /**
     * Get the input buffer size in bytes.
     */
    public abstract int getInputBufferSize(I input);

    /**
     * Get the output buffer size in bytes.
     */
    public abstract int getOutputBufferSize(I input);

    /**
     * Write input data into the host-side ByteBuffer for upload.
     * @param input The input data
     * @param buffer Pre-allocated direct ByteBuffer to write into
     */
    public abstract void marshal(I input, ByteBuffer buffer);

    /**
     * Read output data from the host-side ByteBuffer after download.
     * @param input The original input (for reference)
     * @param buffer ByteBuffer containing GPU results
     * @return Unmarshalled output
     */
    public abstract O unmarshal(I input, ByteBuffer buffer);

    /**
     * Get the global work size for kernel dispatch.
     */
    public abstract long[] getGlobalWorkSize(I input);

    /**
     * Get the local work size (work-group size). Return null for auto.
     */
    public long[] getLocalWorkSize(I input) {
        return null;
    }

    /**
     * Set additional kernel arguments (beyond the standard input/output buffers at indices 0, 1).
     * Called with the kernel after input and output args are set.
     * @param kernel The kernel to configure
     * @param input The input data
     * @param argIndex The next available argument index
     */
    protected void setExtraKernelArgs(cl_kernel kernel, I input, int argIndex) {
        // Default: no extra args
    }

    /**
     * Execute this task asynchronously on the GPU.
     * Returns a CompletableFuture that completes when results are available on the CPU.
     */
    public CompletableFuture<O> submit(I input) {
        // Runs on the engine's shared executor, so at most four tasks execute concurrently.
        return CompletableFuture.supplyAsync(() -> executeSync(input), engine.getExecutor());
    }

    /**
     * Execute this task synchronously. Blocks until GPU finishes and results are downloaded.
     */
    public O executeSync(I input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(getQueueCategory());

        int inputSize = getInputBufferSize(input);
        int outputSize = getOutputBufferSize(input);

        // Acquire buffers
        ByteBuffer hostInput = pool.acquireHost(inputSize);
        ByteBuffer hostOutput = pool.acquireHost(outputSize);
        // Device buffers may be larger than requested, because they are rounded up to a pool
        // bucket; only inputSize and outputSize bytes are transferred.
        cl_mem deviceInput = pool.acquireDevice(inputSize);
        cl_mem deviceOutput = null;

        try {
            // Acquired inside the try, so a failed allocation still returns the buffers above.
            deviceOutput = pool.acquireDevice(outputSize);

            // 1. Marshal input
            hostInput.clear();
            marshal(input, hostInput);
            // Flip makes the limit equal to the bytes marshalled, but the upload still copies
            // inputSize bytes.
            hostInput.flip();

            // 2. Upload to GPU
            CL.clEnqueueWriteBuffer(queue, deviceInput, CL.CL_TRUE, 0,
                    inputSize, Pointer.to(hostInput), 0, null, null);

            // 3. Set kernel arguments
            cl_kernel kernel = km.getKernel(getKernelName());
            // Must synchronize since kernel objects are shared
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(deviceInput));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(deviceOutput));
                // Subclasses number their own arguments from index 2; indices 0 and 1 always hold
                // the input and output buffers.
                setExtraKernelArgs(kernel, input, 2);

                // 4. Execute kernel
                long[] globalWork = getGlobalWorkSize(input);
                long[] localWork = getLocalWorkSize(input);
                CL.clEnqueueNDRangeKernel(queue, kernel, globalWork.length,
                        null, globalWork, localWork, 0, null, null);
            }

            // 5. Download results
            CL.clEnqueueReadBuffer(queue, deviceOutput, CL.CL_TRUE, 0,
                    outputSize, Pointer.to(hostOutput), 0, null, null);

            // 6. Unmarshal output
            hostOutput.rewind();
            return unmarshal(input, hostOutput);

        } finally {
            // Release sizes must match the acquire sizes so each buffer returns to the bucket it
            // was taken from.
            pool.releaseDevice(deviceInput, inputSize);
            if (deviceOutput != null) pool.releaseDevice(deviceOutput, outputSize);
            pool.releaseHost(hostInput);
            pool.releaseHost(hostOutput);
        }
    }
}
