/*
 * Keeps named countdown timers in static lists, saves them as JSON in the package-named
 * preferences, and reports the finished ones. AddTimer adds a timer and arms an alarm. CheckTimers
 * subtracts the seconds elapsed since each timer's lastTime from its timeRemain and passes
 * finished timers to TimerIsDone. TimerIsDone restarts looping timers, removes the rest, records
 * the name in doneTimers and may notify. Time is seconds of SystemClock.elapsedRealtime, shifted
 * by the stored lastTime when the clock reads lower, as after a reboot. InitialTimers reloads both
 * lists only while they are empty, so it should run first in a fresh process.
 */
package com.dream.gameservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timer {

    /**
     * TimerObject equality is by name, so contains and the other list checks match on names.
     */
    public static List<TimerObject> timers = new ArrayList<TimerObject>();
    /**
     * Names of timers that finished at least once, kept unique until RemoveTimerWithName drops
     * them.
     */
    public static List<String> doneTimers = new ArrayList<String>();
    public static boolean pause = false;


    private  static String TAG = "Timer>>";


    /**
     * A timer whose name is already present is not replaced, but the alarm is armed again either
     * way. timerDuration counts seconds and is multiplied by 1000 for the alarm, and lastTime
     * starts at the adjusted current time.
     */
    public static void AddTimer(Context context, String name, long timerDuration, long timeRemain, String notiTitle, String notiMsg, boolean loop,String notifType){

        TimerObject timerObject = new TimerObject(name, timerDuration, timeRemain,notiTitle, notiMsg, loop,GetCurrentTime(context),notifType);
        if(!timers.contains(timerObject)) {
            timers.add(timerObject);
        }
        PersistData(context);

        Utils.StartAlarm(context,name,timerDuration*1000,TimerService.instance);

    }


    /**
     * Brings every timer up to date and saves first. It then serializes them with keys timerName,
     * notifTitle and notifMsg, which differ from the ToJson keys used for storage. Returns an
     * empty string if building the JSON fails.
     */
    public static String GetOngoingTimers(Context context) {
        CheckTimers("GetOngoingTimers",context);
        PersistData(context);
        String j = "";
        try {
            JSONArray jsonArray = new JSONArray();
            for (TimerObject t : timers) {
                JSONObject o = new JSONObject();
                o.put("timerName", t.name);
                o.put("timerDuration", t.timerDuration);
                o.put("timeRemain", t.timeRemain);
                o.put("notifTitle", t.notiTitle);
                o.put("notifMsg", t.notiMsg);
                o.put("loop", t.loop);
                o.put("notifType", t.notifType);
                jsonArray.put(o);

            }
            JSONObject parent = new JSONObject();
            parent.put("timers", jsonArray);

            j = parent.toString();
        } catch (Exception c) {
            Log.d("#=>", c.toString());
        }

        return j;
    }


    /**
     * Returns seconds since boot, plus the stored lastTime when the clock is behind it. For
     * example, lastTime 5000 and an uptime of 120 s give 5120, so values read after a reboot stay
     * above those saved before it.
     */
    private static long GetCurrentTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if(SystemClock.elapsedRealtime()/1000 < sharedPreferences.getLong("lastTime",0)) {
            return (SystemClock.elapsedRealtime()/1000)+ sharedPreferences.getLong("lastTime",0) ;
        }
        return SystemClock.elapsedRealtime()/1000;
    }

    /**
     * Advances the stored lastTime, then charges each timer the gap between that value and its own
     * lastTime. Example: stored 1000, a timer with lastTime 940 and timeRemain 100 drops to 40. A
     * timer with timeRemain 50 would drop to -10 and be finished.
     */
    public static void CheckTimers(String from,Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if(SystemClock.elapsedRealtime()/1000 < sharedPreferences.getLong("lastTime",0)){
            sharedPreferences.edit().putLong("lastTime",(SystemClock.elapsedRealtime()/1000)+ sharedPreferences.getLong("lastTime",0)).commit();
        }else{
            sharedPreferences.edit().putLong("lastTime",SystemClock.elapsedRealtime()/1000).commit();
        }

        // From the end, so a finished timer that TimerIsDone removes does not skip the next one.
        for (int i = timers.size() - 1; i >= 0; i--) {

            // The elapsed gap is read back from the value just committed above.
            timers.get(i).timeRemain -= (sharedPreferences.getLong("lastTime",0) - timers.get(i).lastTime);
            Log.e("+>>>", "Check timers value : " + timers.get(i).name + " [timeremin] = " + timers.get(i).timeRemain + "  [time passed] = " + (sharedPreferences.getLong("lastTime",0) - timers.get(i).lastTime)+" timer lasttime: "+timers.get(i).lastTime);

            if (timers.get(i).timeRemain <= 0) {
                TimerIsDone(context, timers.get(i).name);
            }
            else {
                timers.get(i).lastTime =  GetCurrentTime(context);
            }
        }
        PersistData(context);
    }

    /**
     * Takes the first timer with this name. A looping one gets a fresh full duration counted from
     * now, and any other is removed. The name joins doneTimers once, and a notification is shown
     * only when the Unity game is not running. An unknown name gives index -1, and get then
     * throws.
     */
    public static void TimerIsDone(Context context,String timerName){
        int idx = FindTimerWithName(timerName, true);
        TimerObject t = timers.get(idx);
        if(t.loop) {
            t.timeRemain = t.timerDuration;
            t.lastTime = GetCurrentTime(context);
        }
        else{
            RemoveTimerWithIndex(context,idx);
        }
        if(!doneTimers.contains(timerName)) {
            doneTimers.add(timerName);
        }
        PersistData(context);

        if(!Utils.isUnityGameRunning(context.getPackageName())) {
            // t still holds the timer's data here even when it was just removed from the list.
            Notifications.TimerPushNotification(context, t);
        }
    }

    /**
     * Returns doneTimers as a JSON array string without clearing it; names stay until
     * RemoveTimerWithName.
     */
    public static String GetDoneTimers(Context context) {

        String j = "";
        try {

            j = new JSONArray(doneTimers).toString();
        } catch (Exception c) {
            Log.d("#=>", c.toString());
        }

        return j;
    }

    /**
     * Returns the index of the first match when firstOne is true, else the last match, or -1 when
     * nothing matches.
     */
    private static int FindTimerWithName(String name, boolean firstOne) {

        int id = -1;

        if (firstOne) {
            for (int i = 0; i < timers.size(); i++) {
                if (timers.get(i).name.equals(name)) {
                    id = i;
                    break;
                }
            }
        } else {//نجيب اخر id
            if (timers.size() == 0) {
                id = -1;
            }
            else {
                for (int i = timers.size() - 1; i >= 0; i--) {
                    if (timers.get(i).name.equals(name)) {
                        id = i;
                        break;
                    }
                }

            }
        }
        return id;
    }

    private static void RemoveTimerWithIndex(Context context, int index) {
        timers.remove(index);
        PersistData(context);
    }

    /**
     * Removes the timer and the done entry with this name, then saves; any exception is only
     * logged.
     */
    public static void RemoveTimerWithName(Context context,String name) {
        try {
            for (int i = 0; i < timers.size(); i++) {
                if (timers.get(i).name.equals(name)) {
                    Log.d("+>>>", "timers : " + timers.get(i).name);
                    timers.remove(i);
                }
            }
            Log.d("+>>>", "doneTimers : " + doneTimers.size());
            for (int i = 0; i < doneTimers.size(); i++) {
                if (doneTimers.get(i).equals(name)) {
                    Log.d("+>>>", "doneTimers : " + doneTimers.get(i));
                    doneTimers.remove(i);
                }
            }
            PersistData(context);
        }catch (Exception e){
            Log.d("+>>>", e.getMessage());
        }

    }


    /**
     * Loads each list from preferences only when it is empty in memory, so a second call in the
     * same process adds no duplicates. A missing or unreadable timers string is logged and leaves
     * the list as it was. An entry that fails to parse is added as null.
     */
    public static void InitialTimers(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if(doneTimers.size() == 0) {
            try {
                // Restored from a string set, so the order of doneTimers is not kept across
                // restarts.
                doneTimers  = new ArrayList<String>((sharedPreferences.getStringSet("doneTimers", new HashSet<String>())));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        if(timers.size() == 0) {
            try {
                JSONObject parent = new JSONObject( sharedPreferences.getString("timers",""));
                JSONArray jsonArray = parent.getJSONArray("timers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    timers.add(TimerObject.FromJson(jsonArray.get(i).toString()));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Stores timers in ToJson form under the timers key and doneTimers as a string set, committed
     * as two separate edits.
     */
    public static void PersistData(Context context) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TimerObject t : timers) {
                jsonArray.put(t.ToJson());
            }
            JSONObject parent = new JSONObject();
            parent.put("timers", jsonArray);

            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sp.edit().putString("timers", parent.toString()).commit();

            sp.edit().putStringSet("doneTimers", new HashSet<String>(doneTimers)).commit();
        } catch (Exception c) {
            Log.d("#=>", c.toString());
        }
    }


    /**
     * One countdown. timeRemain and lastTime use the same seconds as GetCurrentTime, and
     * CheckTimers and TimerIsDone change them in place.
     */
    public static class TimerObject {
        public String name;
        public String notiTitle;
        public String notiMsg;
        public boolean loop;
        public long timerDuration;
        public long timeRemain;
        public long lastTime;
        public String notifType;

        public TimerObject(String name, long timerDuration, long timeRemain, String notiTitle, String notiMsg, boolean loop,long lastTime, String notifType) {
            this.name = name;
            this.timerDuration = timerDuration;
            this.timeRemain = timeRemain;
            this.notiTitle = notiTitle;
            this.notiMsg = notiMsg;
            this.loop = loop;
            this.lastTime = lastTime;
            this.notifType = notifType;
        }

        /**
         * The keys here must match those FromJson reads back.
         */
        public JSONObject ToJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("name", name);
                o.put("timerDuration", timerDuration);
                o.put("timeRemain", timeRemain);
                o.put("notiTitle", notiTitle);
                o.put("notiMsg", notiMsg);
                o.put("loop", loop);
                o.put("lastTime", lastTime);
                o.put("notifType", notifType);
                return o;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        public static TimerObject FromJson(String json) {
            try {
                JSONObject o = new JSONObject(json);
                // Records without notifType get "def", and a null notiTitle or notiMsg (dropped by
                // ToJson) comes back null. Any other missing field returns null.
                return new TimerObject(o.getString("name"), o.getLong("timerDuration"), o.getLong("timeRemain"), o.optString("notiTitle", null), o.optString("notiMsg", null), o.getBoolean("loop"),o.getLong("lastTime"),o.has("notifType") ?o.getString("notifType") : "def");
            } catch (JSONException e) {
                Log.e("parsing error", "Json parsing error: " + e.getMessage());
                return null;
            }

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Timers are matched by name, as hashCode uses only the name.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            return obj instanceof TimerObject && ((TimerObject) obj).name.equals(name);
        }
    }
}
