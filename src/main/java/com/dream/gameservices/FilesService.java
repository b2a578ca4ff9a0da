/*
 * Helpers for storage paths and file copies. They resolve or create a folder under the shared
 * Pictures directory, return the app's internal files path, check that external storage is
 * mounted, move a file by copying and then deleting it, and extract a raw resource into private
 * internal storage. Both copy routines stream through an 8 KB buffer and print IOExceptions
 * instead of throwing them.
 */
package com.dream.gameservices;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesService {

    /**
     * Creates the folder and any missing parents on first use. When creation fails it returns "",
     * so callers must check for an empty result before building paths on it.
     */
    public static String getPicturesFolder(Context context, String fileName) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.e("Unity", "Directory not created: " + fileName);
                return "";
            }
        }

        return folder.getAbsolutePath();
    }

    public static String getInternalStorageDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true only after every byte has been copied and the source deletion attempted. It
     * returns false on any IOException, in which case the destination may be left partly written
     * and the source kept.
     */
    public static boolean moveToExternalStorage(Context context, String srFileFullName, String dstFileFullName) {

        InputStream in = null;
        OutputStream out = null;

        byte[] data = new byte[8192];
        int count;

        try {
            in = new FileInputStream(srFileFullName);

            File outFile = new File(dstFileFullName);
            // dstFileFullName must contain a directory part. For a bare file name getParentFile
            // returns null and the NullPointerException is not caught by the IOException handler.
            outFile.getParentFile().mkdirs();

            // Passing false overwrites an existing destination instead of appending to it.
            out = new FileOutputStream(dstFileFullName, false);

            while ((count = in.read(data, 0, data.length)) != -1) {
                out.write(data, 0, count);
            }

            // The streams are closed before the source is deleted. The second close in finally has
            // no further effect on streams that are already closed.
            out.close();
            in.close();

            File srFile = new File(srFileFullName);
            if (srFile.exists()) {
                srFile.delete();
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Copies the raw resource into a private file in the app's files directory and returns its
     * path. For example, "intro.mp4" gives filesDir + "/intro.mp4". That path is returned even
     * when the copy failed.
     */
    public static String extractRawResource(Context context, int resID, String fileName) {
        byte[] data = new byte[8192];
        int count;

        InputStream in = context.getResources().openRawResource (resID);

        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing file of the same name rather than appending.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            while ((count = in.read(data, 0, data.length)) != -1) {
                out.write(data, 0, count);
            }

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return context.getFilesDir() + "/" + fileName;
    }
}
