/*
 * Uploads a byte array to a URL off the main thread. Launch puts both into an intent, and
 * onStartCommand hands it to a new thread that sends it through Network.post and then stops this
 * start id.
 */
package com.dream.gameservices;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SaveGameService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId){
        // A null intent, as on a sticky restart, starts no work.
        if (intent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SaveGameServiceImp(intent, startId);
                }
            }).start();
        }

        return START_STICKY;
    }

    private void SaveGameServiceImp(Intent intent, int startId) {
        String url = intent.getExtras().getString("url");
        byte[] gift = intent.getExtras().getByteArray("gift");

        Log.d("Unity", String.format("Save Called with url '%s' and gift of size '%d'", url, gift.length));

        Network.post(url, gift);

        // stopSelf with startId stops the service only if no later start has arrived, so newer
        // uploads are not cut off.
        stopSelf(startId);
    }

    public static void Launch(Activity activity, String url, byte[] gift) {
        Intent intent = new Intent(activity, SaveGameService.class);
        intent.putExtra("url", url);
        intent.putExtra("gift", gift);

        activity.startService(intent);
    }
}
