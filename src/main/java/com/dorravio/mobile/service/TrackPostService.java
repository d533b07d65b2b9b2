/*
 * Posts stored track logs to the server through a TrackUploadAsyncTask and stops itself when the
 * task reports back. onCreate reads the user's name and id from the session and the track DAO from
 * the database, then builds the task with the host URL from resources. onStartCommand executes the
 * task. The task calls update through TaskUpdater, which stops the service, and onDestroy then
 * cancels the task. The status and form set passed to update are not used here.
 */
package com.dorravio.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorravio.mobile.R;
import com.dorravio.mobile.asynctask.TrackUploadAsyncTask;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.TrackLog;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.TaskUpdater;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.Set;

public class TrackPostService extends Service implements TaskUpdater {

    private static final String TAG = "TrackPostService";

    private Context context;
    private int userId;
    private String userName, fullName;
    private Dao<TrackLog, Integer> trackDao;
    private TrackUploadAsyncTask trackUploadAsyncTask;
    private SettingPreference settings;
    private UserSessionManager session;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {

            // Failures are swallowed, so without session data userName stays null and userId stays
            // 0 when the task is built below.
            userCredents(context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        settings = new SettingPreference(context);
        DatabaseManager dbConnection = new DatabaseManager(context);
        try {
        	 trackDao = dbConnection.getTrackDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task gets this service as its TaskUpdater, so its completion calls back into update.
        trackUploadAsyncTask = new TrackUploadAsyncTask(getResources().getString(R.string.host_url), userName, userId, trackDao, context, this);

    }

    public void userCredents(Context context) {
        session = new UserSessionManager(context);

        // get user data from session
        HashMap user = session.getUserDetails();

        // The cast and the toString calls throw on a missing entry or one of another type;
        // onCreate catches that.
        userName = user.get("name").toString();

        fullName = user.get("fullname").toString();

        userId = (Integer) user.get("id");

    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, name + " testing service stoppage");
        return super.stopService(name);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        trackUploadAsyncTask.execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {

            // cancel(true) may interrupt the task's background thread; exceptions are printed, so
            // super.onDestroy still runs.
            trackUploadAsyncTask.cancel(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void update(String status, Set<Integer> formsToUnassign) {
        // Stopping with an explicit Intent for this class ends the service however many start
        // commands it received.
        stopService(new Intent(context, TrackPostService.class));
    }
}
