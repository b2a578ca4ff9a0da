/*
 * Static entry points that forward calls to Timer, AppLayer, Utils, IntentService and the push and
 * timer services, so callers reach them through one class. Timer state is changed directly here:
 * the clear methods empty Timer's static lists and then call Timer.PersistData, and SetPauseGame
 * writes Timer.pause. Services are started with explicit intents, and isServiceRunning reports
 * them through their static instance fields. The only state kept in this class is the
 * app_is_running flag.
 */
package com.dream.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Bridge {

    /**
     * Written only by SetGameRunning in this class.
     */
    public static boolean app_is_running;

    public static void AddTimer(Context ac, String name, long timerDuration, long timeRemain, String notiTitle, String notiMsg, boolean loop, String notifType){
        Timer.AddTimer(ac, name, timerDuration, timeRemain, notiTitle, notiMsg, loop, notifType);
    }

    public static  String GetDoneTimers(Context ac) {
       return Timer.GetDoneTimers(ac);
    }

    public static  String GetOngoingTimers(Context ac) {
        return Timer.GetOngoingTimers(ac);
    }

    /**
     * Empties the in-memory timer list before persisting it. Any exception from either step is
     * logged rather than thrown to the caller.
     */
    public static void ClearTimers(Context ac) {
        try {
            Timer.timers.clear();
            Timer.PersistData(ac);
        } catch (Exception e) {
            Log.e("+>>>", e.getMessage());
        }
    }

    public static void ClearDoneTimers(Context ac ){
        try {
            Timer.doneTimers.clear();
            Timer.PersistData(ac);
        } catch (Exception e) {
            Log.e("+>>>", e.getMessage());
        }
    }

    public static void RemoveTimer(Context ac, String name){
        Log.e("+>>>","try remove timer : "+ name);
        Timer.RemoveTimerWithName(ac,name);
    }

    /**
     * Only meaningful after AppLayer.InitialCheck has run, because CheckInstallApps reads the
     * context and app list that it sets.
     */
    public static void AppLayer() {
        AppLayer.CheckInstallApps();
    }

    public static void OpenIntent(Context ac, String uri, String extraName, String extraValue, String type) {
        Utils.OpenApp(ac, uri, extraName, extraValue, type);
    }

    public static void OpenCafebazaarSurveyPage(Context ac, String _packageName){
        IntentService.OpenCafebazaarSurveyPage(ac, _packageName);
    }

    public static void OpenProductPage(Context ac, String _packageName){
        IntentService.OpenProductPage(ac, _packageName);
    }

    public static void OpenDeveloperPage(Context ac, String _developerID) {
        IntentService.OpenDeveloperPage(ac, _developerID);
    }

    public static void OpenIntent(Context ac, String uri, String action) {
        // Maps "edit" to ACTION_EDIT, "view" to ACTION_VIEW and anything else to an empty action.
        // The comparison is case-sensitive, so "View" yields "". A null action throws
        // NullPointerException, and ac must be an Activity because of the cast below.
        String editAction = action.equals ("edit") ? Intent.ACTION_EDIT : "";
        String actionFinal = action.equals ("view") ? Intent.ACTION_VIEW : editAction;

        IntentService.Open((Activity)ac, uri, actionFinal);
    }

    public static void Share(Context ac, String text) {
        IntentService.Share(ac, text);
    }

    public static void Share(Context ac, String text, String imagePath) {
        Log.d ("+>>>", ac.getPackageName() + " want to share msg : " + text + " with image : " + imagePath);
        IntentService.Share(ac, text, imagePath);
    }

    public static void SetPauseGame(boolean pause) {
        Timer.pause = pause;
    }

    public static void SetGameRunning(boolean run) {
        app_is_running = run;
    }

    public static void StartPushListener(Context ac, String address, String serverUrl_confirm, String client_id, int timeInterval) {
        Intent intent = new Intent(ac, PushService.class);
        // Limits the explicit intent to this app's own package.
        intent.setPackage(ac.getPackageName());
        intent.putExtra("serverUrl", address);
        intent.putExtra("serverUrl_confirm", serverUrl_confirm);
        // The interval is stored as an int extra, so the service must read it with the int getter
        // under "timeInterval".
        intent.putExtra("timeInterval", timeInterval);
        intent.putExtra("client_id", client_id);
        ac.startService(intent);
    }

    public static void StartTimerService(Context ac) {
        Intent intent = new Intent(ac, TimerService.class);
        // set initial properties
        intent.setPackage(ac.getPackageName());
        ac.startService(intent);
    }

    /**
     * A service counts as running when its static instance field is non-null. Any class name other
     * than the two listed returns false.
     */
    public static boolean isServiceRunning(String className) {
        switch (className) {
            case "TimerService":
                return TimerService.instance != null;
            case "PushService":
                return PushService.instance != null;
        }
        return false;
    }

    /**
     * Calls into the live PushService instance, so check isServiceRunning("PushService") first;
     * with no instance this throws NullPointerException.
     */
    public static String GetGiftFromPush() {
        return PushService.instance.ReceivedGift();
    }
}
