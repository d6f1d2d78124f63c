/*
 * Wraps a ScheduledThreadPoolExecutor with one core thread per available processor, naming its own
 * threads. schedule and scheduleAtFixedRate take milliseconds and log instead of throwing when the
 * pool rejects a task or an argument is invalid. After shutdown the instance stays closed, and
 * later calls only log.
 */
package com.ixtelin.androidsdk.core.taskqueue;

import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor implements ThreadFactory {

    private static final String tag = TaskExecutor.class.getSimpleName();
    private static final int poolSize;
    private ScheduledThreadPoolExecutor executor;
    private AtomicInteger threadCounter = new AtomicInteger();
    private String poolName;

    static {
        // Read once per process when the class loads, so every instance gets the same pool size.
        poolSize = Runtime.getRuntime().availableProcessors();
    }

    public TaskExecutor(String name) {
        poolName = name;
        executor = new ScheduledThreadPoolExecutor(poolSize, this);
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // Threads are numbered from 0 per executor instance, for example "Ixtelin_Background_Queue
        // thread-0".
        return new Thread(runnable, poolName + " thread-" + (threadCounter.getAndIncrement()));
    }

    public void schedule(Runnable task, long delay) {
        try {
            // A negative delay is clamped to 0, so the task runs as soon as a thread is free.
            delay = delay < 0 ? 0 : delay;
            executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | NullPointerException e) {
            Logger.e(tag, "Failed to schedule task to Thread pool executor");
        }
    }

    public void scheduleAtFixedRate(Runnable task, long delay, long period) {
        try {
            // A period of 0 or less makes the executor throw IllegalArgumentException, which is
            // caught and logged here.
            executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | NullPointerException | IllegalArgumentException e) {
            Logger.e(tag, "Failed to schedule recurring task to Thread pool executor");
        }
    }

    public void shutdown() {
        // Later schedule calls on this instance are rejected and only logged; BackgroundTaskQueue
        // creates a new instance on resume.
        executor.shutdown();
    }
}
