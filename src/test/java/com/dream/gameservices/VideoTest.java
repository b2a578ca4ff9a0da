/*
 * Robolectric tests of VideoPlaybackService, built here as an activity from the intent that Show
 * starts from a game activity. Show takes the video URI, the skip label and a callback; the
 * callback gets true when the video is skipped or cannot be set up, and false when it plays to the
 * end. setUp launches the player and keeps its skip view; each test then taps, presses back,
 * completes or recreates it and checks the visibility of skip and the values collected in shown.
 */
package com.dream.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Collects each Boolean the Show callback delivers, in order.
     */
    private final List<Boolean> shown = new ArrayList<>();
    private ActivityController<VideoPlaybackService> controller;
    private VideoPlaybackService player;
    private TextView skip;

    @Before
    public void setUp() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlaybackService.Show(game, "file:///sdcard/intro.mp4", "Skip", shown::add);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Show must have launched VideoPlaybackService itself, not some other activity.
        assertEquals(VideoPlaybackService.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoPlaybackService.class, intent).setup();
        player = controller.get();
        skip = player.findViewById(R.id.video_skip);
    }

    private VideoView video() {
        return controller.get().findViewById(R.id.video_view);
    }

    @Test
    public void tapShowsSkipAndSkipReportsSkipped() {
        // Playback starts at once with the given URI, and the skip view carries the label passed
        // to Show but stays hidden.
        assertEquals("file:///sdcard/intro.mp4", shadowOf(video()).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());
        assertEquals("Skip", skip.getText().toString());
        assertEquals(View.INVISIBLE, skip.getVisibility());

        // A tap on the cover reveals skip; tapping skip then reports true once and finishes the
        // player.
        player.findViewById(R.id.fullscreen_cover).performClick();
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(List.of(true), shown);
        assertTrue(player.isFinishing());
    }

    @Test
    public void backShowsSkipUntilTwoAndAHalfQuietSeconds() {
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Presses come at 0 s and 2 s. If only the first press counted, skip would hide near 2.5
        // s, before the 4 s check. It is still visible at 4 s and hidden by 6 s, so each press
        // starts the hiding delay over.
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, skip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // Back presses only show skip; they report nothing.
        assertEquals(List.of(), shown);
    }

    @Test
    public void theEndReportsNotSkipped() {
        // Finishing the video reports false and closes the player.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of(false), shown);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aSetupFailureReportsSkipped() {
        shown.clear();
        VideoPlaybackService.Show(player, null, "Skip", shown::add);
        // Built without the launch intent, the player has no video to set up. The callback given
        // to the latest Show still receives true.
        Robolectric.buildActivity(VideoPlaybackService.class).setup();
        assertEquals(List.of(true), shown);
    }

    @Test
    public void recreationKeepsThePosition() {
        video().seekTo(4200);
        // Recreating the activity brings the video back at 4200 ms, not at the start.
        controller.recreate();
        assertEquals(4200, video().getCurrentPosition());
    }
}
