/*
 * Uploads queued form entries and their media through an UploadAsyncTask and reports the result to
 * the app. onCreate loads the user's name and id from the session, the current form id from
 * settings, and the queue and media DAOs, then builds the task with the host URL; onStartCommand
 * runs it once. When the task calls update, the status is broadcast locally, known error statuses
 * raise notifications, forms the task lists are unassigned, and the service stops.
 */
package com.dorravio.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorravio.mobile.R;
import com.dorravio.mobile.asynctask.UploadAsyncTask;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.TaskUpdater;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.Set;

public class UploadService extends Service implements TaskUpdater {

    private static final String TAG = "BroadcastService";

    private Context context;
    private int userId, formId;
    private String userName, fullName;
    private Dao<Queue, Integer> dataDao;
    private Dao<MediaModel, Integer> mediaDao;
    private UploadAsyncTask uploadAsyncTask;
    private SettingPreference settings;
    private UserSessionManager session;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {

            userCredents(context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        settings = new SettingPreference(context);
        // The "formid" setting must hold an Integer; this line is outside any try, so a null value
        // throws on unboxing and another type throws on the cast.
        formId = (Integer) settings.getSettings().get("formid");
        DatabaseManager dbConnection = new DatabaseManager(context);
        try {
            dataDao = dbConnection.getDataDao();
            mediaDao = dbConnection.getMediaDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One task serves all start commands this instance receives, which is why onStartCommand
        // checks its status.
        uploadAsyncTask = new UploadAsyncTask(getResources().getString(R.string.host_url), userName, userId, dataDao, mediaDao, context, this);

    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, name + " testing service stoppage");
        return super.stopService(name);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The task runs once; a start command that comes while it runs leaves it alone.
        if (uploadAsyncTask.getStatus() == AsyncTask.Status.PENDING) uploadAsyncTask.execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {

            // cancel(true) may interrupt the upload thread; exceptions are printed, so
            // super.onDestroy still runs.
            uploadAsyncTask.cancel(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void userCredents(Context context) {
        session = new UserSessionManager(context);

        // get user data from session
        HashMap user = session.getUserDetails();

        userName = user.get("name").toString();

        fullName = user.get("fullname").toString();

        userId = (Integer) user.get("id");

    }

    /**
     * super.onStartCommand calls onStart, which does nothing here, so only its return value
     * matters.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public void update(String status, Set<Integer> formsToUnassign) {
        // Receivers registered with LocalBroadcastManager for this action get the raw status in
        // the "message" extra.
        Intent data = new Intent("com.dorravio.mobile.myapplication.UPDATE");
        data.putExtra("message", status);
        try {
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(data);

            // Each match ignores case but needs the whole text; any other status raises no
            // notification.
            if (status.equalsIgnoreCase("expired")) {
                UtilHelper.sendNotification("Account Inactive", "Problem With Service,\nPlease Contact Your Administrator.", context);
            } // end if

            if (status.equalsIgnoreCase("Insufficient balance, please top up your account.")) {
                UtilHelper.sendNotification("Insufficient balance", "Please Contact Your Administrator.", context);
            } // end if

            if (status.equalsIgnoreCase("Unknown transaction type")) {
                UtilHelper.sendNotification("Unknown transaction type", "Please Contact Your Administrator.", context);
            } // end if

            status.equalsIgnoreCase("Data entry submitted successfully");

            // Every listed form is unassigned through UtilHelper.
            if (!formsToUnassign.isEmpty()) {

                for (int formToUnassign : formsToUnassign) {
                    UtilHelper.formUnassign(context, formToUnassign);
                } // end for

                // formId was read at onCreate, so for example formsToUnassign {4, 7} with formid 7
                // unassigns both forms and sends the retraction notice.
                if (formsToUnassign.contains(formId)) {
                    UtilHelper.sendNotification("Retracted", "The Project You are Currently Working On Has Been Retracted From You.", context);
                } // end if

            } // end formsToUnassign
        } catch (Exception e) {
            // Any failure here, including a null status or set, is printed, and the service still
            // stops below.
            e.printStackTrace();
        }

        // Each call to update ends the service, and onDestroy then cancels the task.
        stopService(new Intent(context, UploadService.class));
    }

}
