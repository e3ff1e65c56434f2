package com.pelronor;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main-thread executor plus a pool of 3 network threads whose queue hands out the waiting request
 * of the highest Priority first, and among equals the oldest.
 */
public class DefaultStore implements Store {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Executor mainExecutor = new MainThreadExecutor();

    private final ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor(3, 3, 0L,
            TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());

    @Override
    public Executor getExecutor() {
        return mainExecutor;
    }

    @Override
    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    /**
     * A Runnable that the network queue orders by priority.
     */
    public static class PriorityTask implements Runnable, Comparable<PriorityTask> {
        private final Priority priority;
        private final long sequence = SEQUENCE.getAndIncrement();
        private final Runnable task;

        public PriorityTask(Priority priority, Runnable task) {
            this.priority = priority == null ? Priority.MEDIUM : priority;
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PriorityTask other) {
            int byPriority = other.priority.ordinal() - priority.ordinal();
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}
