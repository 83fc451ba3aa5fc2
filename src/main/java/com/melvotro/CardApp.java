package com.melvotro;

import android.app.Application;

/**
 * The application; getInstance gives the running app as a context for the managers.
 */
public class CardApp extends Application {

    private static CardApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CardApp getInstance() {
        return instance;
    }
}
