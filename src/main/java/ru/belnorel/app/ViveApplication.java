/*
 * Schedules feed sync work each time the application process starts.
 */
package ru.belnorel.app;

import android.app.Application;

public class ViveApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SyncScheduler.schedule(this);
    }
}
