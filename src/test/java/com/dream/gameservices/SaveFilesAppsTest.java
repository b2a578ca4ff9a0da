/*
 * Covers three independent areas, each test starting from a fresh resumed Activity.
 * SaveGameService hands bytes to an upload that runs off the main thread and then stops itself.
 * FilesService helpers locate, move and extract files on Robolectric's file system. AppLayer's
 * installed-package check finishes the game once a matching package appears in the shadow package
 * manager.
 */
package com.dream.gameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Save-game upload, the file helpers and the installed-app check. */
@RunWith(RobolectricTestRunner.class)
public class SaveFilesAppsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void saveGamePostsTheBytesOffTheMainThreadAndStops() throws Exception {
        // Both paths point at files that do not exist; only the /save endpoint is used here.
        HttpServer server = GameServer.start(0, Paths.get("none"), Paths.get("none"));
        GameServer.received.clear();
        SaveGameService.Launch(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/save", new byte[] {1, 2, 3, 4, 5});
        ServiceController<SaveGameService> service = Robolectric.buildService(SaveGameService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 5 seconds, because the POST runs on another thread and the service stops
        // itself only when it is done.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Stopping the server before the asserts also closes its port, which the refused post
        // below depends on.
        server.stop(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The server logs the size of the body, which is the five bytes passed to Launch.
        assertEquals("POST /save 5 bytes", GameServer.received.get(0));

        // a refused connection is logged, not thrown
        Network.post("http://127.0.0.1:" + server.getAddress().getPort() + "/save", new byte[] {1});
    }

    @Test
    public void filesAreFoundMovedAndExtracted() throws Exception {
        String pictures = FilesService.getPicturesFolder(activity, "shots");
        assertTrue(new File(pictures).isDirectory());
        // The folder is created under the public Pictures directory, named by the second argument.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shots").getPath(), pictures);
        assertEquals(activity.getFilesDir().getAbsolutePath(), FilesService.getInternalStorageDirectory(activity));

        // isExternalStorageWritable follows the storage state: MEDIA_MOUNTED gives true and
        // read-only gives false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FilesService.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(FilesService.isExternalStorageWritable());

        File source = new File(activity.getFilesDir(), "save.dat");
        Files.write(source.toPath(), new byte[] {9, 8, 7});
        File target = new File(pictures, "backup/save.dat");
        // A move copies the file to the target, creating the backup folder along the way, and then
        // deletes the source.
        assertTrue(FilesService.moveToExternalStorage(activity, source.getPath(), target.getPath()));
        assertFalse(source.exists());
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(target.toPath()));
        // a missing source, and a copy that cannot be written, leave the source alone
        assertFalse(FilesService.moveToExternalStorage(activity, source.getPath(), target.getPath()));
        // The target path is an existing directory, so the copy fails and the file that would have
        // been moved is kept.
        assertFalse(FilesService.moveToExternalStorage(activity, target.getPath(), pictures));
        assertTrue(target.exists());

        // Extraction writes the resource's raw bytes to a file, which must match the bytes read
        // straight from the resources.
        String extracted = FilesService.extractRawResource(activity, R.drawable.ic_notification, "icon.png");
        try (InputStream raw = activity.getResources().openRawResource(R.drawable.ic_notification)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(Paths.get(extracted)));
        }
    }

    @Test
    public void installedTargetAppClosesTheGameWithAToast() {
        AppLayer.InitialCheck(activity);
        Bridge.AppLayer();
        // With no matching package installed, the check leaves the Activity running.
        assertFalse(activity.isFinishing());

        PackageInfo target = new PackageInfo();
        target.packageName = "";
        // Registers the package in the shadow package manager; InitialCheck is called again so the
        // check sees it.
        shadowOf(activity.getPackageManager()).installPackage(target);
        AppLayer.InitialCheck(activity);
        Bridge.AppLayer();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        // Once the target is found, the check shows a toast and finishes the game's Activity.
        assertTrue(activity.isFinishing());
    }
}
