package com.minobex.blepenlib.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static final Executor THREAD_POLL = Executors.newCachedThreadPool();

    public static Executor getThreadPollProxy() {
        return THREAD_POLL;
    }
}
