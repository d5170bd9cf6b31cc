package com.jaltato.thinkwarecloud;

import android.app.Application;
import android.content.Context;

/**
 * The application. Holds the application context for the classes that have none of their own.
 */
public class DashcamApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
