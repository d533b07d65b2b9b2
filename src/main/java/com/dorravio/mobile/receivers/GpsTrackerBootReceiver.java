/*
 * Schedules or cancels the repeating alarm that drives AlarmReceiver, using the stored "track" and
 * "interval" settings. A PendingIntent keyed by UtilHelper.GPS_REQUEST targets AlarmReceiver. When
 * tracking is on, the alarm repeats every interval seconds on the elapsed-realtime clock and wakes
 * the device. When tracking is off, the same PendingIntent cancels any pending alarm.
 */
package com.dorravio.mobile.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.util.UtilHelper;

public class GpsTrackerBootReceiver extends BroadcastReceiver {

    private static final String TAG = "GpsTrackerBootReceiver";
    private SettingPreference settingPreference;

    @Override
    public void onReceive(Context context, Intent intent) {
        /********* ALARM MANAGER ************/
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The cancel call matches only an alarm set with an equal PendingIntent, so the request
        // code and target here must stay the same as those used to set it.
        PendingIntent pintent = PendingIntent.getBroadcast(context, UtilHelper.GPS_REQUEST,
                new Intent(context, AlarmReceiver.class), 0);
        settingPreference = new SettingPreference(context);
        int interval = Integer.parseInt(settingPreference.getSettings().get("interval").toString());

        Boolean enabled = Boolean.parseBoolean(settingPreference.getSettings().get("track").toString());

        if (enabled) {
            // The interval is in seconds and is converted to milliseconds, so 300 gives 300000 ms
            // between alarms; the first alarm fires at once because the trigger time is now.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    interval * 1000, pintent);
        } else {
            alarmManager.cancel(pintent);
        }

    }
}
