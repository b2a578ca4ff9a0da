/*
 * Drives a single long scenario whose steps share one resumed Activity and Robolectric's system
 * services: timers, push listener, store and share intents, video player, save upload, file
 * helpers, a plain HTTP call and the installed-app check. The library calls only record started
 * services and alarms. The scenario builds each service from its recorded intent and replays
 * alarms by firing their saved PendingIntent. Nothing is asserted: results are printed, so the run
 * fails only when something throws.
 */
package com.dream.gameservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Unity game's part, outside the default test run: makes an Activity, calls the library's
 * public statics as the game does, lets Robolectric act as the system (creates the started services,
 * fires the scheduled alarms, idles the main looper) and prints what comes back. Needs the game
 * server stand-in (stubs/) running at -Dserver; to send a second push it plays the server's operator
 * and raises the id in -Dpush.file for a moment. README gives the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Base URL of the running game server; the push, confirm and save endpoints are appended to
     * it.
     */
    private final String server = System.getProperty("server", "http://127.0.0.1:8080");
    /**
     * Relative to the working directory; run rewrites this file for one alarm and then puts the
     * original text back.
     */
    private final Path pushFile = Paths.get(System.getProperty("push.file", "stubs/push.json"));
    /**
     * Assigned at the start of run, before any helper below reads it.
     */
    private Activity game;

    private static void print(String job, Object result) {
        System.out.println("[" + job + "] " + result);
    }

    private <T extends android.app.Service> ServiceController<T> startService(Class<T> service, Intent intent) {
        // create followed by one startCommand(flags 0, startId 1) stands in for the system start,
        // and idling the main looper delivers anything the service posted.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The alarm manager fires the next alarm: its intent starts the service again. */
    private void fireNextAlarm(Class<? extends android.app.Service> service) {
        // The service class passed in decides which service is built; it is not matched against
        // the alarm, so the caller must know which alarm fires next.
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        startService(service, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
    }

    private void printNotifications(String job) {
        // Prints every notification posted so far, then cancels them all so the next call shows
        // only new ones.
        for (Notification n : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
            print(job, "notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        game.getSystemService(NotificationManager.class).cancelAll();
    }

    private void printStartedActivity(String job) {
        // getNextStartedActivity consumes the recorded intent, so each call prints the activity
        // started since the previous call.
        print(job, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void run() throws Exception {
        // Background work of AsyncTask now runs inline on the calling thread, while its results
        // still wait for the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the Activity through create, start and resume, like a game in the
        // foreground.
        game = Robolectric.buildActivity(Activity.class).setup().get();

        Bridge.StartTimerService(game);
        // StartTimerService only records the start request; this line builds the service from it.
        startService(TimerService.class, shadowOf(game).getNextStartedService());
        Bridge.AddTimer(game, "egg", 60, 60, "Eggs ready", "Come back", false, "def");
        Bridge.AddTimer(game, "mill", 30, 30, "Flour", "The mill turned", true, "def");
        print("timers", Bridge.GetOngoingTimers(game));
        // Moves the main looper's clock forward 61 seconds before the timer alarm is replayed, so
        // the check runs at a later time.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        fireNextAlarm(TimerService.class);
        print("timers run out", "done " + Bridge.GetDoneTimers(game) + ", ongoing " + Bridge.GetOngoingTimers(game));
        printNotifications("timers run out");
        Bridge.RemoveTimer(game, "mill");
        Bridge.ClearDoneTimers(game);
        print("timers removed", "done " + Bridge.GetDoneTimers(game) + ", ongoing " + Bridge.GetOngoingTimers(game));

        // 60000 is the interval in milliseconds of the repeating alarm that restarts PushService.
        Bridge.StartPushListener(game, server + "/push", server + "/confirm", "client-7", 60000);
        startService(PushService.class, shadowOf(game).getNextStartedService());
        print("push", "PushService running: " + Bridge.isServiceRunning("PushService") + "; first push id recorded");
        print("push gift", "first call: '" + Bridge.GetGiftFromPush() + "', then: '" + Bridge.GetGiftFromPush() + "'");
        String push = new String(Files.readAllBytes(pushFile), "UTF-8");
        JSONObject next = new JSONObject(push);
        // Raising data.id by one makes the next poll look like a push the listener has not seen
        // yet.
        next.getJSONObject("data").put("id", next.getJSONObject("data").getInt("id") + 1);
        Files.write(pushFile, next.toString().getBytes("UTF-8"));
        try {
            fireNextAlarm(PushService.class);
        } finally {
            // The finally block restores the original text even if firing the alarm throws, so the
            // file is left as it was found.
            Files.write(pushFile, push.getBytes("UTF-8"));
        }
        printNotifications("push");

        Bridge.OpenCafebazaarSurveyPage(game, "com.example.game");
        printStartedActivity("store pages");
        Bridge.OpenProductPage(game, "com.example.game");
        printStartedActivity("store pages");
        Bridge.OpenDeveloperPage(game, "dev42");
        printStartedActivity("store pages");
        Bridge.OpenIntent(game, "https://example.org/news", "view");
        printStartedActivity("open intent");
        Bridge.OpenIntent(game, "content://notes/7", "note", "hello", "text/plain");
        printStartedActivity("open intent");
        Bridge.Share(game, "I scored 120", new File(game.getFilesDir(), "shot.png").getPath());
        // Share starts a chooser; the ACTION_SEND intent the user would pick from sits in its
        // EXTRA_INTENT extra.
        print("share", shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));

        VideoPlaybackService.Show(game, "file:///sdcard/intro.mp4", "Skip",
                isSkipped -> print("video", "OnVideoShown(" + isSkipped + ")"));
        // Show only records an activity start; building VideoPlaybackService from that intent
        // gives a live player whose views can be clicked.
        VideoPlaybackService player = Robolectric.buildActivity(VideoPlaybackService.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.fullscreen_cover).performClick();
        player.findViewById(R.id.video_skip).performClick();
        print("video", "player finishing: " + player.isFinishing());

        // The body string is 16 bytes in UTF-8, which the print below reports.
        SaveGameService.Launch(game, server + "/save", "level=12;gems=50".getBytes("UTF-8"));
        ServiceController<SaveGameService> save = startService(SaveGameService.class, shadowOf(game).getNextStartedService());
        // Waits up to 100 × 50 ms = 5 seconds for the upload thread to finish and the service to
        // call stopSelf.
        for (int i = 0; i < 100 && !shadowOf(save.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        print("save game", "posted 16 bytes, service stopped itself: " + shadowOf(save.get()).isStoppedBySelf());

        String pictures = FilesService.getPicturesFolder(game, "shots");
        print("files", "pictures folder " + pictures + ", internal " + FilesService.getInternalStorageDirectory(game)
                + ", external writable " + FilesService.isExternalStorageWritable());
        String extracted = FilesService.extractRawResource(game, R.drawable.ic_notification, "icon.png");
        print("files", "extracted " + extracted + ", moved: "
                + FilesService.moveToExternalStorage(game, extracted, pictures + "/icon.png"));

        // With no name-value pairs, Post.Call sends a GET request.
        Post.Call(server + "/push", new Post.Callback() {
            @Override
            public void onResult(String result) {
                print("http", "GET push feed: " + result.trim());
            }

            @Override
            public void onError(String error) {
                print("http", "error: " + error);
            }
        });
        // Idling delivers the callback, which the AsyncTask posts back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        AppLayer.InitialCheck(game);
        // No target package is installed here, so the check leaves the game running.
        Bridge.AppLayer();
        print("installed apps", "no target installed, game still open: " + !game.isFinishing());
    }
}
