/*
 * Holds one process-wide cached thread pool, created with the class, which starts threads on
 * demand and reuses idle ones.
 */
package com.seltatra.commons.async;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The engine's background executor. */
public final class AsyncTasks {
    private static final AsyncTasks sInstance = new AsyncTasks();
    private final Executor executor = Executors.newCachedThreadPool();

    public static AsyncTasks getInstance() {
        return sInstance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
