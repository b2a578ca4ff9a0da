/*
 * Static helpers that build Android intents and hand them to the system. The three store-page
 * methods pass an action and a bazaar: URI to OpenBazaar, which limits the intent to the store's
 * package. The Share overloads wrap an ACTION_SEND intent in a chooser. Every path except Open
 * ends in Start, which adds FLAG_ACTIVITY_NEW_TASK for a non-Activity context; Open takes an
 * Activity and starts the intent directly.
 */
package com.dream.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Starts Cafe Bazaar's pages, opens URIs and offers shares. Not android.app.IntentService: plain
 * static helpers.
 */
public class IntentService {

    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

    public static void OpenCafebazaarSurveyPage(Context context, String packageName) {
        // The survey page differs from the product page only in using ACTION_EDIT instead of
        // ACTION_VIEW on the same details URI.
        OpenBazaar(context, Intent.ACTION_EDIT, "bazaar://details?id=" + packageName);
    }

    public static void OpenProductPage(Context context, String packageName) {
        OpenBazaar(context, Intent.ACTION_VIEW, "bazaar://details?id=" + packageName);
    }

    public static void OpenDeveloperPage(Context context, String developerID) {
        OpenBazaar(context, Intent.ACTION_VIEW, "bazaar://collection?slug=by_author&aid=" + developerID);
    }

    public static void Open(Activity activity, String uri, String action) {
        // The action string is used exactly as given, and no NEW_TASK flag is added, so this only
        // works from an Activity.
        activity.startActivity(new Intent(action, Uri.parse(uri)));
    }

    public static void Share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The flag check in Start applies to the chooser, because the chooser is the intent that
        // gets started.
        Start(context, Intent.createChooser(intent, null));
    }

    public static void Share(Context context, String text, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        Start(context, Intent.createChooser(intent, null));
    }

    private static void OpenBazaar(Context context, String action, String uri) {
        Intent intent = new Intent(action, Uri.parse(uri));
        // With a package set, only the store app can resolve this intent.
        intent.setPackage(BAZAAR_PACKAGE);
        Start(context, intent);
    }

    /**
     * A Context that is not an Activity needs a new task to start an activity.
     */
    static void Start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
