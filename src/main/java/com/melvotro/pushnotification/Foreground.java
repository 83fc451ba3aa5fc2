package com.melvotro.pushnotification;

import com.melvotro.BaseActivity;

/**
 * Tells whether one of the app's screens is in front, from the flag the activities keep.
 */
public class Foreground {

    private static final Foreground instance = new Foreground();

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return BaseActivity.isInForeground;
    }
}
