/*
 * Holds one cached thread pool for the process and returns that same Executor to every caller.
 */
package com.minobex.blepenlib.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static final Executor THREAD_POOL = Executors.newCachedThreadPool();

    public static Executor getThreadPoolProxy() {
        return THREAD_POOL;
    }
}
