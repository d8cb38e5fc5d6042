/*
 * Saves the application context statically at startup so code without a Context, such as
 * AudioCacheMap, can reach it.
 */
package com.valleno.raadkurdi;

import android.app.Application;
import android.content.Context;

public class AndromoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }
}
