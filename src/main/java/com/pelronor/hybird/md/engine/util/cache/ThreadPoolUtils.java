package com.pelronor.hybird.md.engine.util.cache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool of the given core and maximum size whose idle extra threads end after a minute.
 */
public class ThreadPoolUtils {

    private final ThreadPoolExecutor executor;

    public ThreadPoolUtils(int corePoolSize, int maximumPoolSize) {
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
