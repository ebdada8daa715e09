package com.almeren.client.android;

/**
 * A task with a name, so TimedRunnable can log what it ran.
 */
abstract class NamedRunnable implements Runnable {

    private final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
