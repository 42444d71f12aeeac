package com.bralerio.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jocl.CL;
import org.jocl.cl_context;
import org.jocl.cl_mem;

/**
 * Pool of reusable GPU and host memory buffers to minimize allocation overhead.
 * Uses a host-pointer allocation hint when the device has unified memory.
 */
public class BufferPool {

    // Size buckets: 4KB, 16KB, 64KB, 256KB, 1MB, 4MB, 16MB
    private static final int[] BUCKET_SIZES = {4096, 16384, 65536, 262144, 1048576, 4194304, 16777216};

    private final cl_context context;
    private final boolean unifiedMemory;
    private final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<cl_mem>> devicePools;
    private final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<ByteBuffer>> hostPools;

    public BufferPool(cl_context context, boolean unifiedMemory) {
        this.context = context;
        this.unifiedMemory = unifiedMemory;
        this.devicePools = new ConcurrentHashMap<>();
        this.hostPools = new ConcurrentHashMap<>();
        for (int size : BUCKET_SIZES) {
            devicePools.put(size, new ConcurrentLinkedQueue<>());
            hostPools.put(size, new ConcurrentLinkedQueue<>());
        }
    }

    /**
     * Rounds a request up to the smallest bucket that fits, e.g. 5000 bytes maps to 16384. Returns
     * -1 for anything over 16MB; callers treat any non-positive result as unpooled.
     */
    private int findBucket(long sizeBytes) {
        for (int bucketSize : BUCKET_SIZES) {
            if (bucketSize >= sizeBytes) return bucketSize;
        }
        return -1; // Too large for pool
    }

    /**
     * Acquire a GPU-accessible buffer. Uses unified memory if available.
     */
    public cl_mem acquireDevice(long sizeBytes) {
        int bucket = findBucket(sizeBytes);
        if (bucket > 0) {
            ConcurrentLinkedQueue<cl_mem> pool = devicePools.get(bucket);
            // A pooled buffer is at least as large as the request because buckets are chosen by
            // rounding up.
            cl_mem buf = pool.poll();
            if (buf != null) return buf;
            // Allocates the full bucket size so this buffer can later be handed to any request in
            // the same bucket.
            sizeBytes = bucket;
        }

        // Create new buffer
        long flags = CL.CL_MEM_READ_WRITE;
        if (unifiedMemory) {
            flags |= CL.CL_MEM_ALLOC_HOST_PTR; // Hint for zero-copy
        }

        int[] errCode = new int[1];
        // A request over 16MB skips the pool and is allocated at its exact size.
        cl_mem buffer = CL.clCreateBuffer(context, flags, sizeBytes, null, errCode);
        if (errCode[0] != CL.CL_SUCCESS) {
            throw new RuntimeException("Failed to allocate CL buffer of size " + sizeBytes + ": error " + errCode[0]);
        }
        return buffer;
    }

    /**
     * Return a GPU buffer to the pool.
     */
    public void releaseDevice(cl_mem buffer, long originalRequestSize) {
        // The bucket is worked out from the requested size, not the buffer's real size, so callers
        // must pass the same size they acquired with.
        int bucket = findBucket(originalRequestSize);
        if (bucket > 0) {
            ConcurrentLinkedQueue<cl_mem> pool = devicePools.get(bucket);
            // The size check and the offer are not atomic, so under concurrent release a bucket
            // can briefly hold slightly more than 32 buffers.
            if (pool.size() < 32) { // Cap pool size per bucket
                pool.offer(buffer);
                return;
            }
        }
        // Oversized buffers and buffers arriving at a full bucket are freed here rather than kept.
        CL.clReleaseMemObject(buffer);
    }

    /**
     * Acquire a direct ByteBuffer (off-heap) for data transfer.
     */
    public ByteBuffer acquireHost(int sizeBytes) {
        int bucket = findBucket(sizeBytes);
        if (bucket > 0) {
            ConcurrentLinkedQueue<ByteBuffer> pool = hostPools.get(bucket);
            ByteBuffer buf = pool.poll();
            if (buf != null) {
                buf.clear();
                // The limit is set to the request size, so position and limit match a freshly
                // allocated buffer even when the capacity is the larger bucket size.
                buf.limit(sizeBytes);
                return buf;
            }
            sizeBytes = bucket;
        }
        return ByteBuffer.allocateDirect(sizeBytes).order(ByteOrder.nativeOrder());
    }

    /**
     * Return a host buffer to the pool.
     */
    public void releaseHost(ByteBuffer buffer) {
        // Uses capacity, which for pooled buffers is exactly a bucket size, so the buffer goes
        // back to the bucket it came from.
        int bucket = findBucket(buffer.capacity());
        if (bucket > 0) {
            ConcurrentLinkedQueue<ByteBuffer> pool = hostPools.get(bucket);
            // Buffers past the cap, or too large for any bucket, are simply dropped and left to
            // the garbage collector.
            if (pool.size() < 32) {
                pool.offer(buffer);
                return;
            }
        }
    }

    /**
     * Device buffers still held by callers are not tracked here and are not released.
     */
    public void shutdown() {
        for (ConcurrentLinkedQueue<cl_mem> pool : devicePools.values()) {
            cl_mem buf;
            while ((buf = pool.poll()) != null) {
                CL.clReleaseMemObject(buf);
            }
        }
        devicePools.clear();
        hostPools.clear();
    }
}
