/*
 * A background service that polls a server for the latest push record and turns it into a
 * notification when the rules allow. onStartCommand saves the URLs, client id and interval from
 * the launching intent into the static sharedPreferences, re-arms an alarm through
 * Utils.StartAlarm, and posts product_id to the push URL. The reply is parsed by Push.FromJson and
 * run by Push.Execute. Execute compares the push id with the last one stored for that product and
 * filters by client list. It then posts a notification, with an icon downloaded first when one is
 * given, and posts a confirmation. The Push constructor reads the static sharedPreferences, so it
 * relies on onCreate having run first.
 */
package com.dream.gameservices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

    /**
     * Shared with the nested Push class; it is assigned in onCreate and is null until then.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Points at the live service once onCreate has run.
     */
    public static PushService instance;

    public String TAG  = "PushService>>>";

    @Override
    public void onCreate() {
        // The file is named after the package, the same file Push.Execute opens through its
        // context, so both read and write the same keys.
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        instance = this;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with an explicit package rewrites the stored settings. A null intent, as
        // on a sticky restart, or one without a package keeps the values saved by an earlier
        // start.
        if(intent != null && intent.getPackage() != null) {
            // A missing extra passes null, and putString with null removes the key, so later reads
            // fall back to their defaults.
            sharedPreferences.edit().putString("push_url", intent.getStringExtra("serverUrl")).commit();
            sharedPreferences.edit().putString("client_id", intent.getStringExtra("client_id")).commit();

            sharedPreferences.edit().putString("push_url_confirm", intent.getStringExtra("serverUrl_confirm")).commit();
            // A missing timeInterval extra stores 1000, while the read below uses 10000 only when
            // the key was never written.
            sharedPreferences.edit().putInt("push_timeInterval", intent.getIntExtra("timeInterval",1000)).commit();
            // Stored so GetDataFromServer can send it as product_id.
            sharedPreferences.edit().putString("packageName", getPackageName()).commit();
        }

        // Re-arms the recurring alarm on every start, whether or not the settings were refreshed.
        Utils.StartAlarm(getApplicationContext(),"push",sharedPreferences.getInt("push_timeInterval",10000), this);
        // An empty URL is passed on when no push_url was ever stored.
        GetDataFromServer(sharedPreferences.getString("push_url",""));

        return super.onStartCommand(intent, flags, START_STICKY);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * Posts product_id to url and turns a successful body into a Push that is executed at once;
     * transport errors are ignored.
     */
    private void GetDataFromServer(final String url) {

        Post.Call(url,new Post.Callback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            // FromJson returns null on bad JSON, which makes Execute throw; that
                            // and any other failure is only logged.
                            Push.FromJson(result).Execute(getApplicationContext());
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                },
                new Pair<String, String>("product_id", sharedPreferences.getString("packageName",getPackageName()))
        );
    }


    /**
     * Hands out a stored gift at most once. The first call ever only sets first_time to false and
     * returns an empty string, leaving any pending gift for the next call. Each later call returns
     * the pending gift, or empty, and removes it. pushgift_id is kept, so the same push id cannot
     * store its gift again.
     */
    public String ReceivedGift() {
        String gift_str = "";
        if(sharedPreferences.getString("first_time","true").equals("false")) {
            gift_str = sharedPreferences.getString("pushgift", "");
            sharedPreferences.edit().remove("pushgift").commit();
        }
        else{
            sharedPreferences.edit().putString("first_time","false").commit();

        }
        return gift_str;
    }

    /**
     * One push record taken from the server's data object; clients holds the client ids it
     * targets, and an empty list means every client.
     */
    public static class Push {
        public int id;
        public String product_id;
        public String vibrate_pattern;
        public String uri;
        public String gift;
        public List<String> clients;
        public String title;
        public String message;
        public String icon;
        public boolean vibrate;
        public boolean playSound;
        public String type;

        public static Bitmap largeIcon;

        public Push(int id, String product_id, String title, String message, String icon, String type, boolean playSound, boolean vibrate, String vibrate_pattern, String uri, String gift, List<String> clients) {
            this.id = id;
            this.product_id = product_id;
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.type = type;
            this.playSound = playSound;
            this.vibrate = vibrate;
            this.vibrate_pattern = vibrate_pattern;
            this.uri = uri;
            this.gift = gift;
            this.clients = clients;

            // Building a Push stores a non-empty gift as a side effect, so parsing alone makes it
            // claimable through ReceivedGift, once per push id.
            if(!TextUtils.isEmpty(gift) && id != sharedPreferences.getInt("pushgift_id", -1)){
                // The write is skipped when the same gift text is already pending, and then
                // pushgift_id stays unchanged.
                if(!gift.equals(sharedPreferences.getString("pushgift","")))
                    sharedPreferences.edit().putString("pushgift", gift).putInt("pushgift_id", id).commit();
            }
        }

        /**
         * Expects a body shaped as {"data": {...}}. Every field but type is required, and a
         * missing one or a wrong type logs and returns null. The clients field is itself a JSON
         * string holding an object with a clients array, hence the second parse.
         */
        public static Push FromJson(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
                Log.e("+>>>", "last push is : " + jsonObject.toString());

                // type is optional; absent or JSON null gives def.
                String type = "def";
                if(!jsonObject.isNull("type")) {
                    type = jsonObject.getString("type");
                }
                return new Push(jsonObject.getInt("id"), jsonObject.getString("product_id"),
                        jsonObject.getString("title"), jsonObject.getString("message"),
                        jsonObject.getString("icon"),type, jsonObject.getBoolean("sound"), jsonObject.getBoolean("vibrate"), jsonObject.getString("vibrate_pattern"),
                        jsonObject.getString("uri"), jsonObject.getString("gift"),
                        Utils.getStringListFromJsonArray(new JSONObject(jsonObject.getString("clients")).getJSONArray("clients"))
                        );
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }


        /**
         * Shows the push only when the app is not running and the id differs from the one last
         * stored for this product_id. This device's client_id must also be listed, or the list
         * must be empty. The first push ever seen for a product is only recorded. For example,
         * stored -1 and id 5 records 5 and returns; a later id 6 records 6 and shows it.
         */
        public void Execute(final  Context context) {
            if(Bridge.app_is_running){
                return;
            }
            final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            Log.e("+>>>", "last push ID : " + sharedPreferences.getInt(product_id+".push", -1) + " try push with id :" + id);
            // -1 means no push has been recorded yet for this product.
            if (sharedPreferences.getInt(product_id+".push", -1) == -1) {
                sharedPreferences.edit().putInt(product_id+".push", id).commit();
                return;
            }
            if (sharedPreferences.getInt(product_id+".push", -1) != id) {//push جديد
                // The id is recorded before the client check, so a push meant for other clients is
                // marked as seen as well.
                sharedPreferences.edit().putInt(product_id+".push", id).commit();
                Log.e("+>>>", "clients size : " + clients.size());
                if (clients.size() > 0) {//حدد الكيانات اللي بتمتد إلها الإشعار

                    // An unset client_id is empty and matches only an empty entry in the list.
                    String client_id = sharedPreferences.getString("client_id", "");
                    boolean has_client = false;
                    for (String client : clients) {
                        Log.e("+>>>", "clients : " + client);
                        if (client_id.equals(client)) {
                            has_client = true;
                        }
                    }
                    if (!has_client) {
                        return;
                    }
                }

                // With an icon, the notification and the confirmation wait for the download. If it
                // fails, onError does nothing, so neither happens for this push, which is already
                // marked as seen.
                if(!TextUtils.isEmpty(icon)){
                    Post.CallDownloadImageTask(icon,new Post.DownloadImageCallback(){

                        @Override
                        public void onResult(Bitmap bitmap) {
                            Notifications.Push(context.getPackageName(), context,  title, message,  uri, bitmap, type);
                            // Confirms delivery to push_url_confirm with notify_id and product_id;
                            // the reply and errors are ignored.
                            Post.Call(sharedPreferences.getString("push_url_confirm", ""),
                                    new Post.Callback() {

                                        @Override
                                        public void onError(String error) {

                                        }

                                        @Override
                                        public void onResult(String result) {

                                        }
                                    },
                                    new Pair<String, String>("notify_id", "" + id),
                                    new Pair<String, String>("product_id", product_id));

                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
                else{
                    Log.e("+>>>", "Launch Push with id: " + id);
                    // Without an icon the notification gets a null bitmap.
                    Notifications.Push(context.getPackageName(), context,  title, message,  uri, null, type);
                    Post.Call(sharedPreferences.getString("push_url_confirm", ""),
                            new Post.Callback() {

                                @Override
                                public void onError(String error) {

                                }

                                @Override
                                public void onResult(String result) {

                                }
                            },
                            new Pair<String, String>("notify_id", "" + id),
                            new Pair<String, String>("product_id", product_id));
                }

            }
        }
    }

}
