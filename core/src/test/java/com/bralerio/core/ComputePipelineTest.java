/*
 * Exercises ComputePipeline with plain list functions as the batch processor, so no GPU is needed.
 * Each enqueue returns a future. flush hands the queued batch to the processor and completes each
 * future with the result at its index. The tests cover in-order matching and a batch below the
 * minimum being skipped with null results. They also cover a throwing processor failing every
 * future, and flushWithCallback passing the whole result list as well.
 */
package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ComputePipelineTest {
    static List<Integer> times10(List<Integer> in) {
        return in.stream().map(x -> x * 10).collect(Collectors.toList());
    }

    @Test void resultsGoToTheirRequestsInOrder() throws Exception {
        // The second argument is the minimum batch size; 1 lets any nonempty batch run.
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(ComputePipelineTest::times10, 1);
        CompletableFuture<Integer> a = p.enqueue(1), b = p.enqueue(2), c = p.enqueue(3);
        // Nothing is processed until flush, so all three requests are still pending here.
        assertEquals(3, p.getPendingCount());
        p.flush();
        assertEquals(List.of(10, 20, 30), List.of(a.get(), b.get(), c.get()));
        assertEquals(0, p.getPendingCount());
    }

    @Test void batchUnderTheMinimumCompletesWithNull() throws Exception {
        // The minimum is 3 with only 2 queued, so the processor must never be called; fail() would
        // report it if it were.
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(r -> fail("processed"), 3);
        CompletableFuture<Integer> a = p.enqueue(1), b = p.enqueue(2);
        p.flush();
        assertNull(a.get());
        assertNull(b.get());
    }

    @Test void failingProcessorFailsEveryFuture() {
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(r -> {
            throw new IllegalArgumentException("boom");
        }, 1);
        List<CompletableFuture<Integer>> fs = List.of(p.enqueue(1), p.enqueue(2));
        p.flush();
        for (CompletableFuture<Integer> f : fs) {
            // get wraps the processor's exception, so the original message is found on the cause.
            ExecutionException e = assertThrows(ExecutionException.class, f::get);
            assertEquals("boom", e.getCause().getMessage());
        }
    }

    @Test void flushWithCallbackPassesTheResults() throws Exception {
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(ComputePipelineTest::times10, 1);
        CompletableFuture<Integer> a = p.enqueue(4), b = p.enqueue(5);
        AtomicReference<List<Integer>> seen = new AtomicReference<>();
        // The callback receives the list of results while the same values also complete the
        // futures.
        p.flushWithCallback(seen::set);
        assertEquals(List.of(40, 50), seen.get());
        assertEquals(40, a.get());
        assertEquals(50, b.get());
    }
}
