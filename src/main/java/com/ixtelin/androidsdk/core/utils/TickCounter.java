/*
 * Keeps a tick count that a recurring task, scheduled through SDKController, advances once per
 * interval, notifying each listener whose timeout divides the new tick. start schedules that task
 * only the first time. stop and the increment methods move the count without notifying anyone.
 */
package com.ixtelin.androidsdk.core.utils;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.taskqueue.Task;

import java.util.concurrent.CopyOnWriteArrayList;

public class TickCounter {
    private static final String TAG = TickCounter.class.getSimpleName();

    private boolean running = false;
    private boolean started = false;
    private CopyOnWriteArrayList<TimerTickListener> tickListeners = new CopyOnWriteArrayList<>();
    private long tick = 1;
    /**
     * The recurring task reads this value through getInterval.
     */
    private long tickInterval = Long.MAX_VALUE;

    public void setTickInterval(long interval) {
        // Zero or a negative value falls back to 100.
        tickInterval = interval <= 0 ? 100 : interval;
    }

    public void start() {
        if (running)
            return;

        running = true;

        if (!started) {
            scheduleTick();
            // started stays true after stop, so calling start again does not schedule a second
            // task.
            started = true;
        }
    }

    public void stop() {
        if (!running)
            return;

        running = false;

        // stop moves the count up by one, for example from 7 to 8, without notifying listeners.
        ++tick;
    }

    public long getTick() {
        return tick;
    }

    public void reset() {
        tick = 1;
    }

    public boolean isRunning() { return running; }

    private void scheduleTick() {
        Task tickTask = new Task() {
            @Override
            public void run() {
                notifyTickListeners(++tick);
            }

            @Override
            public long getInitialDelay() {
                return 0;
            }

            @Override
            public long getInterval() {
                return tickInterval;
            }
        };
        SDKController.getInstance().scheduleRecurringTask(tickTask);
    }

    // Listeners are notified only on ticks that are multiples of their interval
    private void notifyTickListeners(long tick) {
        for (TimerTickListener listener : tickListeners) {
            // For a listener with timeout 5, onTick fires at ticks 5, 10 and 15; a timeout of 0
            // throws ArithmeticException here.
            if ((tick % listener.getTimeout()) == 0)
                listener.onTick(tick);
        }
    }

    public void incrementTick() {
        ++tick;
    }

    public void addTicks(long delta) {
        tick += delta;
    }

    public void addTickListener(TimerTickListener listener) {
        tickListeners.add(listener);
    }

    public void removeTickListener(TimerTickListener listener) {
        tickListeners.remove(listener);
    }
}
