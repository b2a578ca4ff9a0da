package com.dream.gameservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Opens uri with a view intent that carries the MIME type and one string extra.
     */
    public static void OpenApp(Context context, String uri, String extraName, String extraValue, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), type);
        intent.putExtra(extraName, extraValue);
        IntentService.Start(context, intent);
    }

    /**
     * A repeating alarm that starts the service's class again each interval. The name is the
     * intent's action, so each name keeps one alarm and a new call replaces it. The intent has no
     * package set.
     */
    public static void StartAlarm(Context context, String name, long intervalMillis, Service service) {
        Intent intent = new Intent(context, service.getClass());
        intent.setAction(name);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, pendingIntent);
    }

    /**
     * The game states whether it is in the foreground through Bridge.SetGameRunning.
     */
    public static boolean isUnityGameRunning(String packageName) {
        return Bridge.app_is_running;
    }

    public static List<String> getStringListFromJsonArray(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }
}
