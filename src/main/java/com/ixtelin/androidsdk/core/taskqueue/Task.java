package com.ixtelin.androidsdk.core.taskqueue;

/**
 * A Runnable that also carries its schedule. Both values are in milliseconds.
 */
public interface Task extends Runnable{
    long getInitialDelay();
    long getInterval(); // Interval of -1 corresponds to One shot tasks
}
