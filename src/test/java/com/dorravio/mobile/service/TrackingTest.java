/*
 * Checks location tracking from fix to upload. TrackService2 stores every fix it gets while
 * running. TrackService is started by the AlarmReceiver alarm that boot schedules; it stores fixes
 * that pass its distance check and then stops. QueueReceiver starts TrackPostService, which posts
 * stored TrackLog rows and deletes them, and the settings screen's GPS check drops its listeners
 * after one fix. Setup logs in and saves settings with tracking on, session trk-1 and 30, which
 * the boot test sees as a 30,000 ms alarm interval.
 */
package com.dorravio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.location.GPSTracker;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.TrackLog;
import com.dorravio.mobile.receivers.AlarmReceiver;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Fused fixes stored as TrackLog rows of the track session, and the queue alarm posting them. */
public class TrackingTest extends HostTestBase {
    private FormDbHelper db;
    /**
     * Simulated elapsed time in ms, advanced by fix and track and never wound back, so fixes and
     * rows within a test are always later than the one before.
     */
    private long elapsed;

    @Before
    public void setUp() {
        db = OpenHelperManager.getHelper(app, FormDbHelper.class);
        // previousLocation is static, so without this it would carry a point from an earlier test
        // into this one's distance checks.
        UtilHelper.previousLocation = null;
        logIn();
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, false, true, "trk-1", 30);
    }

    @Test
    public void trackService2StoresEveryFixUntilStopped() throws Exception {
        ServiceController<TrackService2> service = Robolectric.buildService(TrackService2.class).create().startCommand(0, 1);
        // Fixes are 31 s apart in elapsed time, and TrackService2 must store both.
        fix(6.5244, 3.3792, 31_000);
        fix(6.5250, 3.3800, 31_000);
        List<TrackLog> rows = db.getTrackDao().queryForAll();
        assertEquals(2, rows.size());
        assertEquals(6.5250, rows.get(1).getLatitude(), 1e-9);
        assertEquals(3.3800, rows.get(1).getLongitude(), 1e-9);
        // Every fix sets an accuracy of 5 m, and the row must keep it.
        assertEquals(5f, rows.get(1).getAccuracy(), 0);
        assertEquals("trk-1", rows.get(1).getSession());
        assertEquals(0, rows.get(1).getStatus());
        // After destroy the service must have let go of its listener, so the third fix adds no
        // row.
        service.destroy();
        fix(6.5260, 3.3810, 31_000);
        assertEquals("no fixes after the service stops", 2, db.getTrackDao().countOf());
    }

    @Test
    public void bootSchedulesTheAlarmWhoseServiceStoresNearbyFixes() throws Exception {
        // Boot with tracking on schedules a repeating AlarmReceiver alarm; the 30 from setup shows
        // up as 30,000 ms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("boot schedules the tracking alarm", alarm);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(30_000, alarm.getIntervalMs());

        // The first run stores its only fix and stops.
        trackOnce(alarms, 6.5244);
        trackOnce(alarms, 6.6000, 6.5290); // the first is over 1 km from the last stored fix: dropped
        List<TrackLog> rows = db.getTrackDao().queryForAll();
        assertEquals(2, rows.size());
        assertEquals(6.5290, rows.get(1).getLatitude(), 1e-9);
        assertEquals("trk-1", rows.get(1).getSession());
        trackOnce(alarms, 6.6000, 6.6010); // moved over 1 km since: kept once the next fix agrees
        assertEquals(6.6010, db.getTrackDao().queryForAll().get(2).getLatitude(), 1e-9);

        // The false fifth argument turns tracking off: the alarm already scheduled still fires,
        // but it must start no service, and the next boot must cancel it.
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, false, false, "trk-1", 30);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("tracking off: no service", shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tracking off: alarm cancelled", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void queueAlarmPostsUnsentTracksAndDeletesThem() throws Exception {
        track(6.5244, 3.3792);
        track(6.5250, 3.3800);
        Queue entry = new Queue();
        entry.setFormId(SURVEY_FORM);
        entry.setJsonString("{\"1001\":\"E-7\"}");
        entry.setDateCollected(new Date());
        db.getDataDao().create(entry);
        // One alarm starts UploadService first and TrackPostService second, and the two assertions
        // below take them in that order.
        new QueueReceiver().onReceive(app, new Intent(app, QueueReceiver.class));
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent post = shadowOf(app).getNextStartedService();
        assertEquals(TrackPostService.class.getName(), post.getComponent().getClassName());
        // Only TrackPostService is run; the UploadService intent is left unrun.
        Robolectric.buildService(TrackPostService.class, post).create().startCommand(0, 1);
        // Both sides must reach the end state: two rows on the backend for USER and none left
        // locally.
        waitUntil("tracks posted", () -> backend.getTracks(USER).size() == 2 && count() == 0);
        JsonNode second = backend.getTracks(USER).get(1);
        assertEquals(6.5250, second.get("latitude").asDouble(), 1e-9);
        assertEquals("trk-1", second.get("session").asText());
        List<String> stopped = new ArrayList<>();
        // Stopped services are drained on each poll and kept, since the TrackPostService stop can
        // come after others.
        waitUntil("the post service stopped", () -> {
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
            return stopped.contains(TrackPostService.class.getName());
        });
        assertFalse("posting tracks stopped the upload started by the same alarm", stopped.contains(UploadService.class.getName()));
    }

    @Test
    public void expiredAccountKeepsTracks() throws Exception {
        UserSessionManager session = new UserSessionManager(app);
        // This account's posts are answered as expired, as the upload tests show, so posting its
        // track must fail.
        session.createUserLoginSession("inactive", "inactive123", "Ike Inactive", 2);
        track(6.5244, 3.3792);
        new QueueReceiver().onReceive(app, new Intent(app, QueueReceiver.class));
        Robolectric.buildService(TrackPostService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil("the account marked inactive", () -> !session.isActive());
        // Idling after the flag flips lets any main-thread follow-up run before the row count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count());
        assertTrue(backend.getTracks("inactive").isEmpty());
    }

    @Test
    public void gpsCheckOfTheSettingsScreenLetsGoOfTheProvidersAtTheFirstFix() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "splash"));
        // Opened from splash, the screen downloads first, and Done is pressed only once its
        // progress bar is gone.
        waitUntil("the download", () -> settings.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((Switch) settings.findViewById(R.id.settings_tracking_option)).setChecked(true);
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        assertTrue("the GPS check asks for fixes", trackers(manager) > 0);
        // One fix must be enough for every GPSTracker listener to unregister.
        fix(6.5244, 3.3792, 1_000);
        assertEquals(0, trackers(manager));
    }

    /**
     * Counts only GPSTracker instances among the shadowed LocationManager's update listeners;
     * other listeners are ignored.
     */
    private static long trackers(LocationManager manager) {
        return shadowOf(manager).getLocationUpdateListeners().stream().filter(l -> l instanceof GPSTracker).count();
    }

    /** Fires the tracking alarm, runs the TrackService it starts and gives it fixes until it stops. */
    private void trackOnce(ShadowAlarmManager alarms, double... latitudes) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
        // Fixes are 1 s apart in elapsed time, unlike the 31 s gaps given to TrackService2.
        for (double lat : latitudes) fix(lat, 3.3792, 1_000);
        // Takes the next stop request, so each call must end with TrackService having stopped
        // after the latitudes given.
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** A GPS fix set on the device, after the given time. */
    private void fix(double lat, double lng, long afterMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Elapsed time grows by afterMs for each fix and is set in nanoseconds: after two 31,000
        // ms fixes it reads 62,000,000,000 ns.
        location.setElapsedRealtimeNanos((elapsed += afterMs) * 1_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void track(double lat, double lng) throws Exception {
        TrackLog log = new TrackLog();
        log.setLatitude(lat);
        log.setLongitude(lng);
        // Each row is 60 s later on the shared clock, so timestamps follow insertion order.
        log.setTimestamp(new Date(elapsed += 60_000));
        log.setSession("trk-1");
        db.getTrackDao().create(log);
    }

    /**
     * Wraps the checked exception so the count can be used inside waitUntil lambdas.
     */
    private long count() {
        try {
            return db.getTrackDao().countOf();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
