/*
 * Checks the intents that the Bridge store, open and share calls pass to the system, reading each
 * one back from Robolectric's record of started activities. Each test gets a fresh resumed
 * Activity as its context. The last test switches to the Application to show that a non-Activity
 * context gets the new-task flag.
 */
package com.dream.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A new Activity for each test means the queue of started activities starts empty.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent started() {
        // Consumes the oldest recorded start, so reads must follow the order in which the calls
        // started activities.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertIntent(String action, String uri, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void storePagesOpenCafeBazaar() {
        Bridge.OpenCafebazaarSurveyPage(activity, "com.example.game");
        Intent survey = started();
        assertIntent(Intent.ACTION_EDIT, "bazaar://details?id=com.example.game", survey);
        // The survey intent is pinned to the store package, so no other app can handle it.
        assertEquals("com.farsitel.bazaar", survey.getPackage());
        Bridge.OpenProductPage(activity, "com.example.game");
        assertIntent(Intent.ACTION_VIEW, "bazaar://details?id=com.example.game", started());
        Bridge.OpenDeveloperPage(activity, "dev42");
        assertIntent(Intent.ACTION_VIEW, "bazaar://collection?slug=by_author&aid=dev42", started());
    }

    @Test
    public void openIntentMapsItsActionWordAndCarriesTypeAndExtra() {
        Bridge.OpenIntent(activity, "https://example.org/news", "view");
        assertIntent(Intent.ACTION_VIEW, "https://example.org/news", started());
        Bridge.OpenIntent(activity, "https://example.org/news", "edit");
        assertIntent(Intent.ACTION_EDIT, "https://example.org/news", started());
        Bridge.OpenIntent(activity, "https://example.org/news", "delete");
        // An action word that is not mapped, such as delete, leaves the intent with an empty
        // action string.
        assertIntent("", "https://example.org/news", started());

        Bridge.OpenIntent(activity, "content://notes/7", "note", "hello", "text/plain");
        Intent open = started();
        assertIntent(Intent.ACTION_VIEW, "content://notes/7", open);
        assertEquals("text/plain", open.getType());
        assertEquals("hello", open.getStringExtra("note"));
        // The context here is an Activity, so Start adds no NEW_TASK bit.
        assertEquals(0, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void shareOffersTextOrImage() {
        Bridge.Share(activity, "I scored 120");
        // The started intent is the chooser; the ACTION_SEND intent being checked is inside it.
        Intent text = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("I scored 120", text.getStringExtra(Intent.EXTRA_TEXT));
        // A text-only share carries no EXTRA_STREAM.
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

        Bridge.Share(activity, "I scored 120", "/sdcard/shot.png");
        Intent image = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals("I scored 120", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aContextThatIsNotAnActivityStartsANewTask() {
        // The Application is not an Activity, so each of the three calls below must set
        // FLAG_ACTIVITY_NEW_TASK.
        Application app = RuntimeEnvironment.getApplication();
        Bridge.OpenProductPage(app, "com.example.game");
        Bridge.Share(app, "I scored 120");
        Bridge.OpenIntent(app, "content://notes/7", "note", "hello", "text/plain");
        // Reads the three recorded starts in order; masking tests the NEW_TASK bit whatever other
        // flags are set.
        for (int i = 0; i < 3; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
