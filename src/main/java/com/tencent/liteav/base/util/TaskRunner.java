package com.tencent.liteav.base.util;

/**
 * Runs tasks in order on one thread of its own; the host hands one in.
 */
public interface TaskRunner {
    /**
     * The tests hand in a single-thread executor's execute.
     */
    void runTask(Runnable task);
}
