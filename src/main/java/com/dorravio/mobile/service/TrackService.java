/*
 * Takes one high-accuracy location fix each time it is started, saves it as a TrackLog row tagged
 * with the current track session, then stops. startTracking connects a GoogleApiClient to the
 * fused location provider, onConnected requests updates, and onLocationChanged checks each fix
 * against the last accepted one held in the shared UtilHelper.previousLocation. An accepted fix
 * disconnects the client, is stored, and stops the service; onDestroy then releases the wake lock
 * taken by AlarmReceiver. A start command that arrives while a fix is in progress releases its own
 * wake lock at once.
 */
package com.dorravio.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dorravio.mobile.R;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.TrackLog;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class TrackService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "TrackService";
    private Location mLastLocation;
    /**
     * The last fix seen after the first one, accepted or not, used to confirm a far jump on the
     * next fix.
     */
    private Location farLocation;
    /**
     * The intent of the start command being served, kept so onDestroy can complete it and release
     * its wake lock.
     */
    private Intent wakefulIntent;
    private Context context;
    private String defaultUploadWebsite;
    private Dao<TrackLog, Integer> trackDao;
    private SettingPreference settings;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Set by the first start command and not reset; a later instance of the service starts again
     * with false.
     */
    private boolean currentlyProcessingLocation = false;
    private UserSessionManager session;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        settings = new SettingPreference(context);
        DatabaseManager dbConnection = new DatabaseManager(context);

        try {

            trackDao = dbConnection.getTrackDao();

        } catch (Exception e) {
            e.printStackTrace();
        }

        defaultUploadWebsite = getString(R.string.host_url);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true;
            wakefulIntent = intent;
            startTracking();
        } else {
            // A fix is already in progress, so this intent's wake lock is released here; no other
            // code completes this intent.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    private void startTracking() {
        Log.d(TAG, "startTracking");

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // A newly built client is neither connected nor connecting, so connect is always
            // called here.
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }

        } else {
            Log.e(TAG, "unable to connect to google play services.");
            // Without Play services no fix can be taken; stopping leads to onDestroy, which
            // releases the wake lock.
            stopSelf();
        }
    }

    protected void saveLocationDatabase(Location location) {
        if (location != null) {
            TrackLog trackLog = new TrackLog();
            trackLog.setLatitude(location.getLatitude());
            trackLog.setLongitude(location.getLongitude());
            trackLog.setTimestamp(new Date(location.getTime()));
            trackLog.setAccuracy(location.getAccuracy());
            trackLog.setSpeed(location.getSpeed());
            trackLog.setStatus(0);
            // The session value is read from settings at save time, so each row carries the
            // session current when its fix arrived.
            trackLog.setSession(settings.getSettings().get("tracksesson").toString());
            try {
				trackDao.create(trackLog);
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }

        // This runs even when the location is null or the insert fails, so every call ends the
        // service.
        stopService(new Intent(context, TrackService.class));

    }

    @Override
    public void onDestroy() {
        // The intent is null when the service stops before a start command stored one.
        if (wakefulIntent != null) WakefulBroadcastReceiver.completeWakefulIntent(wakefulIntent);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "--------------------------attempting tracks----------------------------");

        if (location != null) {

            Log.d(TAG, "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy());

            Log.d(TAG, "interval: " + new SettingPreference(context).getSettings().get("interval").toString());

            // previousLocation lives in UtilHelper rather than in this instance, so it persists
            // across service runs, and each alarm compares against the last stored fix.
            if (UtilHelper.previousLocation == null) {
                UtilHelper.previousLocation = location;
                stopLocationUpdates();
                saveLocationDatabase(location);
            } else {
                // A fix 1000 m or more from the stored one counts once the next fix agrees with it.
                if (UtilHelper.previousLocation.distanceTo(location) < 1000
                        || (farLocation != null && farLocation.distanceTo(location) < 1000)) {
                    // Example: the stored fix is 3 km away, so the first new fix is rejected and
                    // kept in farLocation. If the next fix lies within 1000 m of it, that fix is
                    // accepted even though it is still 3 km from previousLocation.
                    UtilHelper.previousLocation = location;
                    stopLocationUpdates();
                    saveLocationDatabase(location);
                } // end if
                // Updated on every fix after the first, so only two consecutive far fixes that
                // agree pass the filter.
                farLocation = location;
            } //end if UtilHelper.previousLocation
        } //end if location
    } //end onLocationChanged

    private void stopLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d(TAG, "onConnected");

        locationRequest = LocationRequest.create();

        // An interval of 0 asks for fixes as fast as they come; the client is disconnected after
        // the first accepted fix.
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed");
        // stopLocationUpdates disconnects only a connected client; stopSelf leads to onDestroy
        // releasing the wake lock.
        stopLocationUpdates();
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The suspension is only logged; the service stays started with no fix saved.
        Log.e(TAG, "GoogleApiClient connection has been suspend");
    }

}
