/*
 * Logs the user out in three steps. onPreExecute shows a spinner and stops UploadService.
 * doInBackground posts the username and one or more "host" ids to baseUrl + "mobile/logout" and
 * returns the response body on HTTP 200, or "false" otherwise. onPostExecute acts only when that
 * body is exactly "true": it cancels the GPS and queue alarms, stops TrackService2, deletes the
 * rows of six tables, deletes the image and audio folders if the gallery setting is off, clears
 * settings and the session, and shows a toast. Each cleanup step has its own try/catch, so one
 * failing step does not skip the steps after it.
 */
package com.dorravio.mobile.asynctask;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.receivers.AlarmReceiver;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.service.TrackService2;
import com.dorravio.mobile.service.UploadService;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class LogOutAsyncTask extends AsyncTask<String, String, String> {
    private static final String TAG = "LogoutAsyncTask";
    private String userName;
    private String deviceId;
    private ProgressDialog pDialog;
    private String serverUrl;
    private String jsonData;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;//editor for shared preference
    private Context context;
    private UserSessionManager session;
    private SettingPreference settings;


    public LogOutAsyncTask(Context context, String baseUrl, String userName, String deviceId) {

        this.context = context;
        // The base URL is joined without a separator, so it must end with "/"; for example, "api/"
        // becomes "api/mobile/logout".
        this.serverUrl = baseUrl + "mobile/logout";
        this.userName = userName;
        this.deviceId = deviceId;
        // These are created in the constructor so that onPostExecute can clear them after a
        // successful logout.
        session = new UserSessionManager(context);
        settings = new SettingPreference(context);
    }

    // Before starting background thread Show Progress Dialog
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(context);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Logging out " + userName);
        pDialog.show();
        pDialog.setCanceledOnTouchOutside(false);

        // UploadService is stopped only when UtilHelper.isMyServiceRunning reports that it is
        // running.
        if (UtilHelper.isMyServiceRunning(UploadService.class, context)) {
            Intent stopIntent = new Intent(context, UploadService.class);
            context.stopService(stopIntent);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "tetsing ");
        pref = context.getSharedPreferences("dorravio", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Lifts StrictMode checks for the worker thread that runs the request.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();//setting thread policy
        StrictMode.setThreadPolicy(threadPolicy);//setting thread polic
        OkHttpClient client = UtilHelper.averageClient(new OkHttpClient());
        //building form request
        Log.d(TAG, "tetsing " + userName + " " + deviceId);
        FormBody.Builder reqBuild = new FormBody.Builder();
        reqBuild.add("username", userName);
        boolean duelSim = false;
        // If dual-SIM detection throws, the single deviceId is sent instead.
        try {

            duelSim = UtilHelper.isDualSim(context);


        } catch (Exception e) {

            e.printStackTrace();

        }
        if (duelSim) {
            // Each SIM id becomes a repeated "host" field, so two SIMs send host=id1 and host=id2,
            // and the deviceId given to the constructor is not sent.
            List<String> deviceIds = UtilHelper.getDualDeviceId(context);
            Log.d(TAG, "tetsing " + deviceIds.size());
            for (String simDeviceId : deviceIds) {
                reqBuild.add("host", simDeviceId);

            }
        } else {
            reqBuild.add("host", deviceId);
        }
        FormBody data = reqBuild.build();

        // UtilHelper.requestbuilder supplies the base builder, and the logout URL and form body
        // are added to it.
        Request request = UtilHelper.requestbuilder(context).url(serverUrl).post(data).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();

            if (response != null) {
                Log.d(TAG, "  testing.." + response.code());
                // Only a 200 response has its body read, and that body is returned as it is.
                // onPostExecute needs it to equal "true" exactly, so a body such as "true\n" or
                // {"ok":true} counts as a failed logout.
                if (response.code() == 200) {
                    jsonData = response.body().string();
                    response.body().close();
                    Log.d(TAG, jsonData + "  testing..");
                } else {
                    jsonData = "false";
                    response.body().close();
                }
            } else {
                jsonData = "false";
            }

        } catch (Exception e) {
            // Network and I/O errors give the same "false" result as a non-200 status.
            jsonData = "false";
            e.printStackTrace();
        }

        return jsonData;
    }

    @Override
    protected void onPostExecute(final String jsonData) {
        // The spinner is dismissed before any branch, so it closes whether the logout succeeds or
        // fails.
        pDialog.dismiss();
        try {
            //if logout request is success
            if (jsonData.equals("true")) {
                try {
                    Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                    // The request codes and the receiver classes must match those used when
                    // the alarms were scheduled, or the cancel finds no matching PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UtilHelper.GPS_REQUEST, alarmIntent, 0);
                    Intent queueIntent = new Intent(context, QueueReceiver.class);
                    PendingIntent pendingQueueIntent = PendingIntent.getBroadcast(context, UtilHelper.QUEUE_REQUEST, queueIntent, 0);
                    // Both alarms are cancelled before the tracking service is stopped, so the
                    // alarms do not trigger it again.
                    UtilHelper.cancelAlarmManager(context, pendingIntent);
                    UtilHelper.cancelAlarmManager(context, pendingQueueIntent);
                    context.stopService(new Intent(context, TrackService2.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //deleting data from database
                try {
                    // The helper is released at the end of this block. Errors from the queries and
                    // deletes are caught inside, so releaseHelper still runs after them.
                    FormDbHelper helper = OpenHelperManager.getHelper(context, FormDbHelper.class);
                    Dao formDao = helper.getFormDao();
                    Dao dataDao = helper.getDataDao();
                    Dao userDao = helper.getUserDao();
                    Dao mediaDao = helper.getMediaDao();
                    Dao aoiDao = helper.getAoiDao();
                    Dao trackDao = helper.getTrackDao();
                    try {

                        // All rows are read before any are deleted. If one query or delete throws,
                        // the deletes after it are skipped for this logout.
                        List forms = formDao.queryForAll();
                        List mediaMeta = mediaDao.queryForAll();
                        List entries = dataDao.queryForAll();
                        List users = userDao.queryForAll();
                        List tracking = trackDao.queryForAll();
                        List aoi = aoiDao.queryForAll();

                        dataDao.delete(entries);
                        userDao.delete(users);
                        aoiDao.delete(aoi);
                        mediaDao.delete(mediaMeta);
                        formDao.delete(forms);
                        trackDao.delete(tracking);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OpenHelperManager.releaseHelper();
                    // if download gallery setting is off
                    try {
                        // Boolean.parseBoolean returns true only for "true", ignoring case, so any
                        // other stored value deletes the folders. A missing "gallery" entry makes
                        // toString throw, and the folders are then kept.
                        if (!Boolean.parseBoolean(settings.getSettings().get("gallery").toString())) {
                            //removing folder from internal storage
                            try {
                                File directory = new File(UtilHelper.imagePath());
                                if (directory.isDirectory())
                                    FileUtils.deleteDirectory(directory);

                                // The rescan request for the folder's path is sent even when the
                                // path was not a directory and nothing was deleted.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(directory));
                                context.sendBroadcast(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //removing folder from internal storage
                            try {
                                File directory = new File(UtilHelper.audioPath());
                                if (directory.isDirectory())
                                    FileUtils.deleteDirectory(directory);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(directory));
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The settings are cleared only after the gallery flag has been read,
                        // because clearing them first would lose the flag.
                        settings.clearSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        //clearing session
                        session.logoutUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The success toast is shown even when a cleanup step above failed, because
                    // each of those steps catches its own exceptions.
                    Toast toast = Toast.makeText(context, "Logout Successful", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(context, "Logout Unsuccessful", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                // Any result other than exactly "true", including the "false" from doInBackground,
                // leaves all local data in place.
                Toast toast = Toast.makeText(context, "Logout Unsuccessful", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(context, "Logout Unsuccessful", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        Log.d(TAG, "Logout done");
    }
}
