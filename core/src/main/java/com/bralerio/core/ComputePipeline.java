package com.bralerio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Multi-stage GPU compute pipeline for batched operations.
 * Accumulates similar requests and processes them in a single GPU dispatch.
 *
 * @param <R> Request type
 * @param <T> Response type
 */
public class ComputePipeline<R, T> {

    @FunctionalInterface
    public interface BatchProcessor<R, T> {
        /**
         * Process a batch of requests on the GPU and return results.
         * @param requests List of batched requests
         * @return List of results in the same order
         */
        List<T> processBatch(List<R> requests);
    }

    private final BatchProcessor<R, T> processor;
    private final int minBatchSize;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Requests and futures are added in pairs under the lock, so index i in one list always
     * matches index i in the other.
     */
    private List<R> pendingRequests = new ArrayList<>();
    private List<CompletableFuture<T>> pendingFutures = new ArrayList<>();

    public ComputePipeline(BatchProcessor<R, T> processor, int minBatchSize) {
        this.processor = processor;
        this.minBatchSize = minBatchSize;
    }

    /**
     * Enqueue a request for batched processing.
     * @return A future that completes when the batch containing this request is processed.
     */
    public CompletableFuture<T> enqueue(R request) {
        CompletableFuture<T> future = new CompletableFuture<>();
        lock.lock();
        try {
            pendingRequests.add(request);
            pendingFutures.add(future);
        } finally {
            lock.unlock();
        }
        return future;
    }

    /**
     * Get number of pending requests.
     */
    public int getPendingCount() {
        lock.lock();
        try {
            return pendingRequests.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Take all pending requests and process them as one batch.
     * Batches smaller than the minimum size are dropped and their futures complete with null.
     */
    public void flush() {
        List<R> requests;
        List<CompletableFuture<T>> futures;

        lock.lock();
        try {
            if (pendingRequests.isEmpty()) return;
            // The lists are swapped out under the lock so processing can run unlocked while new
            // requests go into fresh lists.
            requests = pendingRequests;
            futures = pendingFutures;
            pendingRequests = new ArrayList<>();
            pendingFutures = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        // Batch too small: complete with null instead of dispatching
        if (requests.size() < minBatchSize) {
            for (CompletableFuture<T> f : futures) {
                f.complete(null);
            }
            return;
        }

        try {
            // The processor must return at least one result per request in order; a shorter list
            // throws IndexOutOfBoundsException, and that fails every future, including any already
            // completed.
            List<T> results = processor.processBatch(requests);
            for (int i = 0; i < futures.size(); i++) {
                futures.get(i).complete(results.get(i));
            }
        } catch (Exception e) {
            for (CompletableFuture<T> f : futures) {
                // Futures completed before the failure keep their value, because complete and
                // completeExceptionally have no effect on a finished future.
                f.completeExceptionally(e);
            }
        }
    }

    /**
     * Same as {@link #flush()}, additionally passing the batch results to the callback.
     */
    public void flushWithCallback(Consumer<List<T>> callback) {
        List<R> requests;
        List<CompletableFuture<T>> futures;

        lock.lock();
        try {
            if (pendingRequests.isEmpty()) return;
            requests = pendingRequests;
            futures = pendingFutures;
            pendingRequests = new ArrayList<>();
            pendingFutures = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        if (requests.size() < minBatchSize) {
            for (CompletableFuture<T> f : futures) {
                f.complete(null);
            }
            return;
        }

        try {
            List<T> results = processor.processBatch(requests);
            for (int i = 0; i < futures.size(); i++) {
                futures.get(i).complete(results.get(i));
            }
            // The callback runs only after all futures are completed; an exception it throws is
            // caught below but cannot change futures already completed.
            callback.accept(results);
        } catch (Exception e) {
            for (CompletableFuture<T> f : futures) {
                f.completeExceptionally(e);
            }
        }
    }
}
