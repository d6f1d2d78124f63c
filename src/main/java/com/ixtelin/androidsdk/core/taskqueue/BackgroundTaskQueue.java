/*
 * Keeps submitted tasks in a queue and runs them on a TaskExecutor that stops when the app goes to
 * the background and is rebuilt when it returns to the foreground. pause shuts the executor down;
 * resume creates a new one and schedules every queued task again, once or at a fixed rate
 * depending on its interval. Tasks are never taken out of the queue, so each resume restarts all
 * of them. Submitting while paused only reports an exception. start must run before submit,
 * because it creates the first executor.
 */
package com.ixtelin.androidsdk.core.taskqueue;

import android.content.Context;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.IVisibilityListener;

import java.util.concurrent.LinkedBlockingQueue;

public class BackgroundTaskQueue implements IVisibilityListener {

    private LinkedBlockingQueue<Task> taskQueue;
    private TaskExecutor executor;
    /**
     * Starts false, so the queue counts as running right after start.
     */
    private boolean paused;

    public BackgroundTaskQueue() {
        taskQueue = new LinkedBlockingQueue<>();
    }

    public void start() {
        createExecutor("Ixtelin_Background_Queue");
        SDKController.getInstance().getAppStateNotifier().addVisibilityListener(this);
    }

    private void createExecutor(String name) {
        executor = new TaskExecutor(name);
    }

    public synchronized void submit(Task task, boolean canExecuteImmediately) {
        if(!paused) {
            // Kept even for one-shot tasks, so they run again after each resume.
            taskQueue.add(task);
            // Tasks not run immediately only start on the next resume. A one-shot task (interval
            // -1) goes through schedule, as on resume.
            if(canExecuteImmediately) {
                if (task.getInterval() != -1) {
                    executor.scheduleAtFixedRate(task, task.getInitialDelay(), task.getInterval());
                } else {
                    executor.schedule(task, task.getInitialDelay());
                }
            }
        } else {
            SDKController.getInstance()
                    .logException("s_rt", new Exception("Failed to submit task"));
        }
    }

    @Override
    public void onBecameForeground(Context context, long timeStamp) {
        resume();
    }

    @Override
    public void onBecameBackground(Context context, long timeStamp) {
        pause();
    }

    public synchronized void resume() {
        if(paused) {
            paused = false;
            createExecutor("Ixtelin_Background_Queue");
            for (Task task : taskQueue) {
                if (task.getInterval() != -1) {
                    executor.scheduleAtFixedRate(task, task.getInitialDelay(), task.getInterval());
                } else {
                    executor.schedule(task, task.getInitialDelay());
                }
            }
        }
    }

    public synchronized void pause() {
        if(!paused) {
            paused = true;
            // Under the executor's default shutdown policy, fixed-rate tasks stop, while one-shot
            // tasks already waiting on their delay still run.
            executor.shutdown();
            SDKController.getInstance().onThreadPoolPause();
        }
    }
}
