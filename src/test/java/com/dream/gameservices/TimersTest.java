/*
 * Robolectric tests that drive the timer feature through Bridge's static calls on a real Activity,
 * then check the outcome through Bridge's JSON getters, the shadow alarm and notification
 * managers, and the stored preferences. Each test adds timers, optionally lets the egg alarm fire,
 * and inspects the ongoing and done lists. setUp must run first: it empties the static Timer lists
 * and starts TimerService by hand. eggAlarmFiresAfterAMinute is the only way a timer runs out
 * here: it advances the clock and replays the alarm's intent into the service.
 */
package com.dream.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Timer.timers and Timer.doneTimers are static, so they outlive a test in the same JVM;
        // clearing them keeps one test's timers out of the next.
        Timer.timers.clear();
        Timer.doneTimers.clear();
        // With the game marked not running, a finished timer posts a notification;
        // noNotificationWhileTheGameRuns shows the other case.
        Bridge.SetGameRunning(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge.StartTimerService(activity);
        // Robolectric only records a started service, so the intent Bridge.StartTimerService sent
        // is taken back and the service is created and started from it.
        startTimerService(shadowOf(activity).getNextStartedService());
    }

    private static void startTimerService(Intent intent) {
        Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    private JSONArray ongoing() throws Exception {
        return new JSONObject(Bridge.GetOngoingTimers(activity)).getJSONArray("timers");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private void addEggAndMill() {
        Bridge.AddTimer(activity, "egg", 60, 60, "Eggs ready", "Come back", false, "def");
        Bridge.AddTimer(activity, "mill", 30, 30, "Flour", "Mill turned", true, "def");
    }

    /** Lets the clock pass 61 s, then the egg's alarm starts TimerService again. */
    private void eggAlarmFiresAfterAMinute() {
        // Two alarms are expected, one per timer; the egg's is the one whose interval is 60000 ms,
        // its 60 s duration times 1000.
        List<ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        ScheduledAlarm eggAlarm = alarms.get(0).getIntervalMs() == 60000 ? alarms.get(0) : alarms.get(1);
        // 61 s is past both the mill's 30 s and the egg's 60 s, so replaying a single alarm finds
        // both timers run out.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        startTimerService(shadowOf(eggAlarm.operation).getSavedIntent());
    }

    @Test
    public void timersRunOutThroughTheirAlarmAndNotify() throws Exception {
        addEggAndMill();
        // Adding "egg" a second time still leaves two ongoing timers, so a repeated name adds no
        // second entry.
        Bridge.AddTimer(activity, "egg", 60, 60, "Eggs ready", "Come back", false, "def");

        JSONArray timers = ongoing();
        assertEquals(2, timers.length());
        assertEquals("{\"timerName\":\"egg\",\"timerDuration\":60,\"timeRemain\":60,\"notifTitle\":\"Eggs ready\","
                + "\"notifMsg\":\"Come back\",\"loop\":false,\"notifType\":\"def\"}", timers.get(0).toString());

        eggAlarmFiresAfterAMinute();

        // the one-shot egg leaves, the looping mill restarts at its full duration; both are done
        assertEquals("[\"mill\",\"egg\"]", Bridge.GetDoneTimers(activity));
        timers = ongoing();
        assertEquals(1, timers.length());
        assertEquals("mill", timers.getJSONObject(0).getString("timerName"));
        assertEquals(30, timers.getJSONObject(0).getLong("timeRemain"));
        assertEquals(2, notifications().size());
        // Each notification's id is the hashCode of the timer's name.
        Notification egg = notifications().getNotification("egg".hashCode());
        assertEquals("Eggs ready", egg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", egg.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void noNotificationWhileTheGameRuns() {
        addEggAndMill();
        // The game is marked as running only after the timers are added, so the alarms are
        // scheduled as usual; the done list still fills, but nothing is posted.
        Bridge.SetGameRunning(true);
        eggAlarmFiresAfterAMinute();
        assertEquals("[\"mill\",\"egg\"]", Bridge.GetDoneTimers(activity));
        assertEquals(0, notifications().size());
    }

    @Test
    public void removeAndClearEmptyWhatTheyName() throws Exception {
        addEggAndMill();
        eggAlarmFiresAfterAMinute();

        // A name that matches no timer leaves the list as it was, with only the mill ongoing.
        Bridge.RemoveTimer(activity, "nothing");
        assertEquals(1, ongoing().length());
        Bridge.RemoveTimer(activity, "mill");
        assertEquals(0, ongoing().length());
        // Removing an ongoing timer leaves the done list alone; ClearTimers likewise empties only
        // the ongoing list, and ClearDoneTimers empties only the done list.
        assertEquals("[\"egg\"]", Bridge.GetDoneTimers(activity));

        Bridge.AddTimer(activity, "bread", 90, 90, "Bread", "Baked", false, "def");
        Bridge.ClearTimers(activity);
        assertEquals(0, ongoing().length());
        Bridge.ClearDoneTimers(activity);
        assertEquals("[]", Bridge.GetDoneTimers(activity));
    }

    @Test
    public void timersAndDoneListComeBackAfterARestart() throws Exception {
        addEggAndMill();
        eggAlarmFiresAfterAMinute();
        // Null title and message are accepted for a timer.
        Bridge.AddTimer(activity, "bread", 90, 90, null, null, false, "def");
        // Emptying the static lists stands for a process restart; starting the service again must
        // reload both lists from storage, mill before bread.
        Timer.timers.clear();
        Timer.doneTimers.clear();

        startTimerService(new Intent(activity, TimerService.class));

        assertEquals("mill", ongoing().getJSONObject(0).getString("timerName"));
        assertEquals("bread", ongoing().getJSONObject(1).getString("timerName"));
        assertEquals(2, new JSONArray(Bridge.GetDoneTimers(activity)).length());
    }

    @Test
    public void elapsedClockBelowTheStoredTimeCountsOnFromIt() throws Exception {
        // as after a reboot: the stored time is 5000 s and the clock restarted at 120 s
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putLong("lastTime", 5000).commit();
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);

        Bridge.AddTimer(activity, "bread", 90, 90, "Bread", "Baked", false, "def");
        // The new timer's lastTime is the stored 5000 plus the 120 s clock, 5120, rather than the
        // smaller clock value alone.
        assertEquals(5120, Timer.timers.get(0).lastTime);
        assertEquals(90, ongoing().getJSONObject(0).getLong("timeRemain"));

        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // Ten more seconds on the clock take the remaining time from 90 to 80.
        assertEquals(80, ongoing().getJSONObject(0).getLong("timeRemain"));
    }

    @Test
    public void timerObjectJsonDefaultsTheNotifTypeAndRejectsMissingFields() throws Exception {
        Timer.TimerObject t = new Timer.TimerObject("egg", 60, 42, "T", "M", true, 7, "gold");
        JSONObject json = t.ToJson();
        Timer.TimerObject back = Timer.TimerObject.FromJson(json.toString());
        // Writing the parsed object back gives the same JSON, so the round trip loses no field.
        assertEquals(json.toString(), back.ToJson().toString());

        json.remove("notifType");
        // A missing notifType falls back to "def".
        assertEquals("def", Timer.TimerObject.FromJson(json.toString()).notifType);
        json.remove("lastTime");
        // A missing lastTime makes FromJson return null instead of throwing.
        assertNull(Timer.TimerObject.FromJson(json.toString()));
    }
}
