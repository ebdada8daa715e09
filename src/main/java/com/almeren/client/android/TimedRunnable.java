/*
 * Wraps a Runnable and logs, at verbose level, its start and how many milliseconds it took on the
 * uptime clock.
 */
package com.almeren.client.android;

import android.os.SystemClock;

class TimedRunnable implements Runnable {

    private static final String tag = TimedRunnable.class.getSimpleName();

    private final Runnable task;

    public TimedRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {

        // NamedRunnable tasks are logged by their own name and others by class name. If the task
        // throws, the end line is never logged.
        String taskName = (this.task instanceof NamedRunnable) ? ((NamedRunnable) this.task).getName() : this.task.getClass().getName();
        AgentLog.verbose(tag, "Starting runnable " + taskName);
        long before = SystemClock.uptimeMillis();
        this.task.run();
        long after = SystemClock.uptimeMillis();
        AgentLog.verbose(tag, taskName + " ended in " + (after - before) + " ms");
    }

    public Runnable getTask() {
        return task;
    }
}
