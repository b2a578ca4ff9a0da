package com.dream.gameservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Bridge.StartTimerService and again by each timer's alarm. Every start loads the stored
 * timers and checks them. instance is set while the service exists.
 */
public class TimerService extends Service {

    public static TimerService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timer.InitialTimers(this);
        Timer.CheckTimers("TimerService", this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
