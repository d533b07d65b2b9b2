/*
 * Acts as the splash screen. It schedules repeating broadcasts for QueueReceiver and
 * PaymentReceiver, then runs AppVersionAsyncTask to decide where to go next. The task fetches the
 * server's version string on a worker thread and returns the body, "error" or "expired", sleeping
 * three seconds first on every path but "expired". onPostExecute opens OutdateActivity when a
 * non-error result differs from release_version. Otherwise, and also on error, the stored "formid"
 * setting chooses between EntryListActivity and SettingsActivity.
 */
package com.dorravio.mobile.activity;

import com.dorravio.mobile.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dorravio.mobile.receivers.PaymentReceiver;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.util.UtilHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        PendingIntent pendingIntent;
        Intent intent = new Intent(BaseActivity.this, QueueReceiver.class);
        // QUEUE_REQUEST and 2 keep each receiver on its own PendingIntent. The second argument
        // to startAlarmManager is the repeat interval: 10 for the queue receiver, 30 * 60 = 1800
        // for payments.
        pendingIntent = PendingIntent.getBroadcast(BaseActivity.this, UtilHelper.QUEUE_REQUEST, intent, 0);
        UtilHelper.startAlarmManager(this, 10, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(BaseActivity.this, 2, new Intent(BaseActivity.this, PaymentReceiver.class), 0);
        UtilHelper.startAlarmManager(this, 30 * 60, pendingIntent);

        // Resources supply the host and the expected version. Navigation happens only when this
        // task's onPostExecute runs, not here.
        new AppVersionAsyncTask(this, getResources().getString(R.string.host_url), getResources().getString(R.string.release_version)).execute();

    }

    /**
     * Non-static inner class, so onPostExecute can start activities through BaseActivity.this;
     * this activity is not finished when it does.
     */
    public class AppVersionAsyncTask extends AsyncTask<String, String, String> {
        private static final String TAG = "DownloadTask appversion";
        private Context context;
        private String serverUrl;
        private UtilHelper utilHelper;
        private String jsonData, appversion;

        public AppVersionAsyncTask(Context context, String host, String appversion) {
            this.context = context;
            // The path is appended with no separator, so host_url must end with one.
            this.serverUrl = host + "mobile/version";
            this.utilHelper = new UtilHelper();
            this.appversion = appversion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Applies to the worker thread running this method, lifting StrictMode checks for the
            // network calls below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            OkHttpClient client = new OkHttpClient();


            Response response = null;
            if (utilHelper.isConnected(context)) {

                try {
                    // If extendedClient or shortClient throws, client keeps its last assigned
                    // value and the request still goes out.
                    client = new OkHttpClient();
                    client = utilHelper.extendedClient(client, context);
                    client = utilHelper.shortClient(client);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Request request = utilHelper.requestbuilder(context)
                        .url(serverUrl)
                        .get()
                        .build();

                try {
                    response = client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only this exact message maps to "expired", and it returns at once without
                    // the three-second sleep. Any other failure leaves response null, which
                    // becomes "error" below.
                    if ("Exceeded credentials check".equals(e.getMessage())) {
                        Log.d(TAG, "testing expiredDialog");
                        jsonData = "expired";
                        return jsonData;
                    }
                }
                try {
                    if (response != null) {
                        // The whole body is read before the status check; on any non-200 code it
                        // is discarded and the result becomes "error".
                        jsonData = response.body().string();
                        Log.d(TAG, response.code() + " testing response code " + jsonData);
                        if (response.code() == 200) {
                            Log.d(TAG, jsonData + "  response body..");
                            response.body().close();
                        } else {
                            response.body().close();
                            jsonData = "error";
                        }
                    } else {
                        jsonData = "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonData = "error";
                }
            } else {
                jsonData = "error";
            }
            try {
                // Reached on every path except "expired", so the splash stays up for at least
                // three seconds even when offline.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return jsonData;

        }

        @Override
        protected void onPostExecute(String result) {
            Intent i;
            try {
                // Each path in doInBackground assigns a non-null value. "expired" is not "error",
                // so it reaches the version comparison like a server body. The match ignores case
                // but not whitespace: with release_version 1.4, a body of 1.4 passes, while 1.5 or
                // 1.4 followed by a newline opens OutdateActivity.
                if (!result.equals("error")) {
                    if (!result.equalsIgnoreCase(appversion)) {
                        i = new Intent(BaseActivity.this, OutdateActivity.class);
                        startActivity(i);
                    } else {
                        SettingPreference settings = new SettingPreference(BaseActivity.this);
                        // A formid of -1 opens SettingsActivity with from=splash; any other value
                        // opens EntryListActivity. If the setting is absent, unboxing throws and
                        // the catch below ends routing with no screen started.
                        int formId = (Integer) settings.getSettings().get("formid");
                        if (formId != -1) {
                            i = new Intent(BaseActivity.this, EntryListActivity.class);
                            startActivity(i);
                        } else {
                            i = new Intent(BaseActivity.this, SettingsActivity.class);
                            i.putExtra("from", "splash");
                            startActivity(i);
                        }
                    }
                } else {
                    // The error path routes exactly as a matching version does, so being offline
                    // or a failed check does not hold the user on the splash.
                    SettingPreference settings = new SettingPreference(BaseActivity.this);
                    int formId = (Integer) settings.getSettings().get("formid");
                    if (formId != -1) {
                        i = new Intent(BaseActivity.this, EntryListActivity.class);
                        startActivity(i);
                    } else {
                        i = new Intent(BaseActivity.this, SettingsActivity.class);
                        i.putExtra("from", "splash");
                        startActivity(i);
                    }

                }
            } catch (Exception e) {

            }
            Log.d(TAG, "refresh done");
        }
    }
}
