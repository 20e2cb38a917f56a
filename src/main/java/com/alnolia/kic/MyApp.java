package com.alnolia.kic;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, set before any activity or service of the app is created.
     */
    public static Context getContext() {
        return context;
    }
}
