/*
 * Wakes on each alarm broadcast and, when the stored "track" setting parses as true, starts
 * TrackService through startWakefulService, so a wake lock is held until that service completes
 * the intent.
 */
package com.dorravio.mobile.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dorravio.mobile.service.TrackService;
import com.dorravio.mobile.sharedpreference.SettingPreference;

/**
 * Starts the track service on each recurring alarm while tracking is enabled.
 */

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    private SettingPreference settings;

    public AlarmReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Recurring alarm; requesting download service.");
        settings = new SettingPreference(context);

        // Boolean.parseBoolean gives true only for "true" in any case, so any other stored value
        // skips the start; the "track" entry must be present for toString to run.
        if (Boolean.parseBoolean(settings.getSettings().get("track").toString())) {
            Intent trackIntent = new Intent(context, TrackService.class);
            startWakefulService(context, trackIntent);
        }
    }

}
