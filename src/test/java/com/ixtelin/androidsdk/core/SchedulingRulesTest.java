/*
 * Checks the SDK's timer and task queue. A tick listener with timeout 3 hears only multiples of 3,
 * a recurring task runs again and again, and a task with interval -1 runs once. After the
 * background state is triggered, tasks and ticks stop, and a task submitted then never runs, even
 * after the foreground resumes the others. Ending the session resets the tick to 1.
 */
package com.ixtelin.androidsdk.core;

import android.app.Activity;

import com.ixtelin.androidsdk.core.taskqueue.Task;
import com.ixtelin.androidsdk.core.utils.TimerTickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest {

    /**
     * Builds a task that starts at once and repeats every 50 ms, adding one to the given counter
     * on each run.
     */
    private static Task counting(AtomicInteger runs) {
        return new Task() {
            @Override public void run() { runs.incrementAndGet(); }
            @Override public long getInitialDelay() { return 0; }
            @Override public long getInterval() { return 50; }
        };
    }

    @Test
    public void ticksAndTasksFollowPauseResumeAndSessionEnd() throws Exception {
        backend();
        start("app-ticks");
        List<Long> ticks = new CopyOnWriteArrayList<>();
        sdk().registerForTimerTick(new TimerTickListener() {
            @Override public void onTick(long tick) { ticks.add(tick); }
            // A timeout of 3 limits the listener to every third tick, for example 3, 6 and 9.
            @Override public long getTimeout() { return 3; }
            @Override public void setTimeout(long timeout) { }
        });
        await("two ticks", () -> ticks.size() >= 2);
        for (long tick : ticks) assertEquals(0, tick % 3);

        AtomicInteger runs = new AtomicInteger();
        sdk().scheduleRecurringTask(counting(runs));
        await("the task's runs", () -> runs.get() >= 2);
        AtomicInteger once = new AtomicInteger();
        sdk().scheduleRecurringTask(new Task() {
            @Override public void run() { once.incrementAndGet(); }
            @Override public long getInitialDelay() { return 0; }
            // A negative interval makes this a one-shot task.
            @Override public long getInterval() { return -1; }
        });
        await("the one-shot task", () -> once.get() == 1);
        sdk().triggerBackgroundRunningState();
        // A short wait lets any run already in progress finish before the count is taken.
        idle(100);
        int pausedRuns = runs.get();
        long pausedTick = sdk().getCurrentTick();
        AtomicInteger dropped = new AtomicInteger();
        sdk().scheduleRecurringTask(counting(dropped));
        // 400 ms would allow several 50 ms runs if the queue were still going.
        idle(400);
        assertEquals(pausedRuns, runs.get());
        assertEquals(pausedTick, sdk().getCurrentTick());

        // Coming to the foreground resumes the queued tasks; the one submitted while paused is gone.
        Robolectric.buildActivity(Activity.class).setup();
        await("the resumed task", () -> runs.get() > pausedRuns);
        assertEquals(0, dropped.get());

        sdk().endSession(app());
        // After the session ends the tick counter restarts at 1, not 0.
        await("the tick reset", () -> sdk().getCurrentTick() == 1);
        idle(300);
        // The tick is still 1 after the wait, so no ticks run once the session has ended.
        assertEquals(1, sdk().getCurrentTick());
    }
}
