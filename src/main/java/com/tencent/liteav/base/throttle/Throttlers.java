/*
 * Hands out one Throttle per name, made on first get and kept for the map's life; callers sharing
 * a name share one once-per-second gate, and different names gate independently.
 */
package com.tencent.liteav.base.throttle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Log throttles by name, each made on first use.
 */
public class Throttlers {
    private final Map<String, Throttle> throttles = new HashMap<>();

    public synchronized Throttle get(String name) {
        return throttles.computeIfAbsent(name, key -> new Throttle());
    }

    /**
     * Lets one message through per second.
     */
    public static class Throttle {
        private static final long INTERVAL_NS = TimeUnit.SECONDS.toNanos(1);
        /**
         * Starting a full interval back lets the first tryAcquire pass.
         */
        private long lastPassNs = System.nanoTime() - INTERVAL_NS;

        public synchronized boolean tryAcquire() {
            final long now = System.nanoTime();
            // Comparing the difference rather than the two raw nanoTime values stays correct if
            // the counter wraps.
            if (now - lastPassNs < INTERVAL_NS) {
                return false;
            }
            lastPassNs = now;
            return true;
        }
    }
}
