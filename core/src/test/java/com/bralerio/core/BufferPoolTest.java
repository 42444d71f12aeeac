/*
 * Checks the engine's buffer pool after initializing the GPU engine once for the class. Host
 * requests are rounded up to a bucket size. A released host or device buffer is handed back to the
 * next request in the same bucket, with position reset to 0 and limit set to the new request.
 */
package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.jocl.cl_mem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BufferPoolTest {
    static BufferPool pool;

    @BeforeAll static void engine() {
        assertTrue(GPUEngine.getInstance().initialize());
        pool = GPUEngine.getInstance().getBufferPool();
    }

    @Test void hostRequestIsRoundedUpToItsBucket() {
        ByteBuffer b = pool.acquireHost(5000);
        // A 5000-byte request lands in the 16384-byte bucket, so the capacity is the bucket's size
        // rather than the size asked for.
        assertEquals(16384, b.capacity());
        assertEquals(0, b.position());
        pool.releaseHost(b);
    }

    @Test void releasedBuffersComeBackForTheSameBucket() {
        // the 16MB bucket, which nothing else in this JVM uses
        ByteBuffer h = pool.acquireHost(9_000_000);
        h.position(100);
        pool.releaseHost(h);
        ByteBuffer again = pool.acquireHost(12_000_000);
        // Both 9,000,000 and 12,000,000 fall in one bucket, so the released buffer is reused. The
        // reuse resets position 100 back to 0.
        assertSame(h, again);
        assertEquals(0, again.position());
        assertEquals(12_000_000, again.limit());
        pool.releaseHost(again);

        cl_mem d = pool.acquireDevice(9_000_000);
        // Device buffers are released together with a size, which picks the bucket they return to.
        pool.releaseDevice(d, 9_000_000);
        assertSame(d, pool.acquireDevice(12_000_000));
        pool.releaseDevice(d, 12_000_000);
    }
}
