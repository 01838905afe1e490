package com.center.lib;

/**
 * Stand-in for the maker's unpublished rate library: the flag that {@link RateDialogActivity}
 * sets when it closes, which MainActivity polls before it finishes.
 */
public class RateState {

    private static volatile boolean done;

    public static boolean isDone() {
        return done;
    }

    public static void setDone(boolean value) {
        done = value;
    }
}
