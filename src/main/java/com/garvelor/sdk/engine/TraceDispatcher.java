/*
 * Buffers trace events in a bounded in-memory queue and hands them one at a time to an
 * asynchronous sink on a single background daemon thread. enqueue and flush run under the instance
 * lock and call kick, which starts a drain task only when none is running. drain takes events from
 * the queue under the lock and waits for each sink future outside the lock. When it exits, it
 * completes pending flush futures and starts again if events arrived in the meantime. A flush
 * future completes only once the queue is empty and no drain is running.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.StructuredTraceEvent;
import com.garvelor.sdk.types.TraceQueueDropPolicy;
import com.garvelor.sdk.types.TraceSinkAsync;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Async trace sink dispatcher with queue support and backpressure.
 * {@link #flush()} resolves only after the sink has accepted every enqueued event.
 */
public final class TraceDispatcher {

    private final TraceSinkAsync sinkAsync;
    private final int max;
    private final TraceQueueDropPolicy dropPolicy;
    private final Consumer<Throwable> onError;

    /**
     * Guarded by the instance lock; every read and write happens inside synchronized code.
     */
    private final Deque<StructuredTraceEvent> queue = new ArrayDeque<>();
    /**
     * Set from the moment kick submits a task until drain's finally block clears it, so at most
     * one drain task is queued or running at a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);
    /**
     * Futures handed out by flush, completed together by resolveWaitersIfIdle.
     */
    private final List<CompletableFuture<Void>> flushWaiters = new ArrayList<>();

    /**
     * A single thread means sink calls never overlap, and marking it daemon keeps it from holding
     * the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gp-trace-drain");
        t.setDaemon(true);
        return t;
    });

    public TraceDispatcher(
        TraceSinkAsync sinkAsync,
        int max,
        TraceQueueDropPolicy dropPolicy,
        Consumer<Throwable> onError
    ) {
        this.sinkAsync = sinkAsync;
        this.max = max;
        this.dropPolicy = dropPolicy != null ? dropPolicy : TraceQueueDropPolicy.DROP_NEW;
        this.onError = onError;
    }

    public synchronized void enqueue(StructuredTraceEvent evt) {
        // With max 2 and queue [a, b], a new event c gives [b, c] under DROP_OLD, while DROP_NEW
        // keeps [a, b] and discards c. A max of zero or below makes DROP_NEW discard every event.
        if (queue.size() >= max) {
            if (dropPolicy == TraceQueueDropPolicy.DROP_OLD) {
                queue.poll();
            } else {
                return;
            }
        }
        queue.add(evt);
        kick();
    }

    public CompletableFuture<Void> flush() {
        synchronized (this) {
            if (!draining.get() && queue.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> cf = new CompletableFuture<>();
            flushWaiters.add(cf);
            kick();
            return cf;
        }
    }

    /**
     * Callers must hold the instance lock, since kick reads the queue without locking it.
     */
    private void kick() {
        if (draining.get()) {
            return;
        }
        if (queue.isEmpty()) {
            resolveWaitersIfIdle();
            return;
        }
        draining.set(true);
        executor.submit(this::drain);
    }

    private void drain() {
        try {
            for (;;) {
                StructuredTraceEvent evt;
                synchronized (this) {
                    evt = queue.poll();
                }
                if (evt == null) {
                    break;
                }
                try {
                    // join blocks the drain thread until the sink finishes, so events reach the
                    // sink in queue order. A failed future or a thrown exception goes to onError,
                    // and the loop moves on to the next event.
                    sinkAsync.accept(evt).join();
                } catch (Exception ex) {
                    if (onError != null) {
                        onError.accept(ex);
                    }
                }
            }
        } finally {
            // Cleared before resolving waiters because resolveWaitersIfIdle completes them only
            // while draining is false.
            draining.set(false);
            synchronized (this) {
                resolveWaitersIfIdle();
                // Starts draining again for events another thread enqueued while this drain was
                // finishing.
                if (!queue.isEmpty()) {
                    kick();
                }
            }
        }
    }

    private void resolveWaitersIfIdle() {
        if (!draining.get() && queue.isEmpty()) {
            // Waiters are copied and the list cleared before completing them. A callback that runs
            // on completion and calls flush again therefore adds a new waiter instead of changing
            // the list being iterated.
            List<CompletableFuture<Void>> waiting = new ArrayList<>(flushWaiters);
            flushWaiters.clear();
            for (CompletableFuture<Void> w : waiting) {
                w.complete(null);
            }
        }
    }
}
