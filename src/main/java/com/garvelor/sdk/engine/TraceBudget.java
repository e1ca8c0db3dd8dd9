/*
 * Caps traces at maxTraces per fixed window of windowMs milliseconds, using atomic counters rather
 * than locks.
 */
package com.garvelor.sdk.engine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Fixed-window cap on traces emitted per window. */
public final class TraceBudget {
    private final int maxTraces;
    private final long windowMs;
    private final AtomicLong windowStart = new AtomicLong(System.currentTimeMillis());
    private final AtomicInteger used = new AtomicInteger(0);

    public TraceBudget(int maxTraces, long windowMs) {
        this.maxTraces = maxTraces;
        this.windowMs = windowMs;
    }

    /** Returns true if a trace can be emitted within the current window. */
    public boolean allow() {
        long now = System.currentTimeMillis();
        long start = windowStart.get();
        // Once the window has elapsed, the caller whose compareAndSet succeeds starts a new window
        // at now and zeroes the count; the others go on to counting. A windowMs of zero or less
        // restarts the window on every call.
        if (now - start >= windowMs) {
            if (windowStart.compareAndSet(start, now)) {
                used.set(0);
            }
        }
        // Counting first and undoing on overflow keeps rejected calls from holding a slot. Example
        // with maxTraces 60: the 61st call sees 61, drops it back to 60 and gets false. A
        // maxTraces of 0 rejects every call.
        int current = used.incrementAndGet();
        if (current > maxTraces) {
            used.decrementAndGet();
            return false;
        }
        return true;
    }
}
