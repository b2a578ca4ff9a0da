/*
 * Runs the push listener, gift handling and Post helper against a local GameServer. The server
 * answers /push with whatever JSON the temp push file holds and records each request as "METHOD
 * path body" in the static GameServer.received list. Each test writes a push with serve and then
 * replays the PushService alarm intent captured by listen, so the service polls exactly once per
 * replay. Because requests are recorded in order, assertions on the indexes of received pin down
 * the sequence of poll, icon download and confirm.
 */
package com.dream.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Push listener, gift and the HTTP helper against the game server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HttpServer server;
    private Path pushFile;
    private String url;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A new temp file for each test keeps one test's pushes from leaking into the next.
        pushFile = Files.createTempFile("push", ".json");
        // Port 0 lets the system pick a free port; the icon file is what the server returns at
        // /icon.png.
        server = GameServer.start(0, pushFile, Paths.get("src/main/res/drawable/ic_notification.png"));
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // received is static and shared by all tests, so it has to be emptied before each one.
        GameServer.received.clear();
        // AsyncTask work runs at once on the calling thread; its results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Game-running is static Bridge state; it is reset to false so pushes are not held back by
        // an earlier test.
        Bridge.SetGameRunning(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(int id, String client, String icon, String gift) throws Exception {
        // clients holds a JSON string with a clients array, and the listener shows a push only to
        // a client named in that array.
        JSONObject data = new JSONObject().put("id", id).put("product_id", "game").put("title", "Push " + id)
                .put("message", "News").put("icon", icon).put("type", JSONObject.NULL).put("sound", true)
                .put("vibrate", false).put("vibrate_pattern", "").put("uri", "").put("gift", gift)
                .put("clients", "{\"clients\":[\"" + client + "\"]}");
        // Overwrites the whole file, so the next poll sees only this push.
        Files.writeString(pushFile, new JSONObject().put("data", data).toString());
    }

    private static void startPushService(Intent intent) {
        // One startCommand stands for one alarm tick, and idling delivers the AsyncTask results to
        // the main looper.
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the listener as the game does; the first push id it sees is only recorded. */
    private Intent listen() throws Exception {
        // Push id 1 is served first, so the listener's first poll sees it and only records it.
        serve(1, "client-7", "", "");
        Bridge.StartPushListener(activity, url + "/push", url + "/confirm", "client-7", 60000);
        startPushService(shadowOf(activity).getNextStartedService());
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm repeats at the 60000 ms interval that was passed in.
        assertEquals(60000, alarm.getIntervalMs());
        // The saved intent is what the alarm would deliver; replaying it restarts the service for
        // another poll.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void newPushForThisClientIsShownAndConfirmed() throws Exception {
        Intent alarm = listen();
        // The first poll posts the library's package name as product_id.
        assertEquals(List.of("POST /push product_id=com.dream.gameservices"), GameServer.received);
        assertTrue(Bridge.isServiceRunning("PushService"));
        assertFalse(Bridge.isServiceRunning("OtherService"));
        // The first push seen is only recorded, so nothing is shown.
        assertEquals(0, notifications().size());

        serve(2, "client-7", "", "");
        assertNull(alarm.getPackage());
        startPushService(alarm);
        assertEquals("POST /push product_id=com.dream.gameservices", GameServer.received.get(1));
        // A new id is confirmed with its notify_id and the push's own product_id, right after the
        // poll that fetched it.
        assertEquals("POST /confirm notify_id=2&product_id=game", GameServer.received.get(2));
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Push 2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TEXT));

        startPushService(alarm);
        assertEquals(1, notifications().size());
        // Four requests: the first poll, the poll and confirm for id 2, and this poll. An id
        // already seen is neither shown nor confirmed again.
        assertEquals(4, GameServer.received.size());
    }

    @Test
    public void otherClientsTheRunningGameAndNonPushBodiesShowNothing() throws Exception {
        Intent alarm = listen();
        serve(2, "client-9", "", "");
        // A push that names only client-9 is skipped by client-7 and not confirmed.
        startPushService(alarm);

        serve(3, "client-7", "", "");
        Bridge.SetGameRunning(true);
        // While the game reports that it is running, push 3 is held back; the next poll after the
        // flag clears shows it.
        startPushService(alarm);
        assertEquals(0, notifications().size());
        Bridge.SetGameRunning(false);
        startPushService(alarm);
        assertEquals(1, notifications().size());

        // A body that is not JSON is ignored without a notification or a confirm.
        Files.writeString(pushFile, "not a push");
        startPushService(alarm);
        assertEquals(1, notifications().size());
        // Only push 3 was confirmed during this whole test.
        assertEquals(1, GameServer.received.stream().filter(r -> r.startsWith("POST /confirm")).count());
    }

    /** Also covers Post.CallDownloadImageTask: a failed download would leave no large icon. */
    @Test
    public void pushWithAnIconShowsTheDownloadedImage() throws Exception {
        Intent alarm = listen();
        // The icon URL points back at the test server, so the download goes through the same
        // request log.
        serve(2, "client-7", url + "/icon.png", "");
        startPushService(alarm);
        assertNotNull(notifications().getAllNotifications().get(0).getLargeIcon());
        // Index 3 because the icon GET at index 2 lands between the poll and the confirm.
        assertEquals("POST /confirm notify_id=2&product_id=game", GameServer.received.get(3));
    }

    @Test
    public void giftFromAPushIsGivenOnce() throws Exception {
        Intent alarm = listen();
        // Before any push carries a gift, GetGiftFromPush returns an empty string.
        assertEquals("", Bridge.GetGiftFromPush());
        serve(2, "client-7", "", "gems-50");
        startPushService(alarm);
        assertEquals("gems-50", Bridge.GetGiftFromPush());
        // Reading the gift clears it, so the second call gets an empty string.
        assertEquals("", Bridge.GetGiftFromPush());
        // the server goes on sending the same push after the gift was claimed
        startPushService(alarm);
        // Push id 2 has already been seen, so the repeated push does not restore the gift.
        assertEquals("", Bridge.GetGiftFromPush());
    }

    /**
     * Keeps callbacks in the order they arrive, tagged result or error.
     */
    private static class Recorder implements Post.Callback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onResult(String result) {
            calls.add("result " + result);
        }

        @Override
        public void onError(String error) {
            calls.add("error " + error);
        }
    }

    @Test
    public void postSendsGetOrFormPostAndReportsErrorsAndCancels() throws Exception {
        serve(5, "client-7", "", "");
        Recorder get = new Recorder(), post = new Recorder(), missing = new Recorder(), cancelled = new Recorder();
        Recorder refused = new Recorder();
        int closedPort;
        // Binds a free port and closes it at once, so a connection to that port is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Post.Call("http://127.0.0.1:" + closedPort + "/push", refused);
        Post.Call(url + "/push", get);
        Post.Call(url + "/confirm", post, new Pair<>("name", "a b"), new Pair<>("id", "7"));
        Post.Call(url + "/missing", missing);
        // Because the executor runs inline, the GET has already reached the server when cancel is
        // called; the callback still reports the cancellation instead of the reply.
        Post.Call(url + "/confirm", cancelled).cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        // Calls with no pairs send a GET with an empty body. Pairs become a URL-encoded form body,
        // so the space in "a b" is sent as %20. The refused call never reaches the server.
        assertEquals(List.of("GET /push ", "POST /confirm name=a%20b&id=7", "GET /missing ", "GET /confirm "),
                GameServer.received);
        // The reply body comes back with a newline appended.
        assertEquals(List.of("result " + Files.readString(pushFile) + "\n"), get.calls);
        assertEquals(List.of("result ok\n"), post.calls);
        // For a path the server does not serve, its reply text is passed to onError instead of
        // onResult.
        assertEquals(List.of("error no such path: /missing\n"), missing.calls);
        assertEquals(1, refused.calls.size());
        assertTrue(refused.calls.get(0).startsWith("error "));
        assertEquals(List.of("error cancel by user"), cancelled.calls);
    }
}
