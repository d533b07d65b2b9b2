/*
 * Starts the splash screen, BaseActivity, and checks what it schedules and where it sends the
 * user. Every start schedules repeating alarms for QueueReceiver and PaymentReceiver. The splash
 * then opens Settings when no form is saved and the entry list when one is. It opens the outdated
 * screen when the backend reports a different version, except when offline, when the app is
 * treated as up to date. serveVersion restarts the stub backend on a copy of its data carrying
 * another version string.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.receivers.PaymentReceiver;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.sharedpreference.SettingPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The splash schedules both alarms and routes by the server's version and the chosen form. */
public class StartTest extends HostTestBase {

    @Test
    public void schedulesAlarmsAndOpensSettingsWhenNoFormIsChosen() throws Exception {
        Robolectric.buildActivity(BaseActivity.class).setup();
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            // QueueReceiver repeats every 10,000 ms and PaymentReceiver every 30 × 60,000 =
            // 1,800,000 ms. The receiver's class name is used as the message, so a failure names
            // the alarm.
            long expected = receiver.equals(QueueReceiver.class.getName()) ? 10_000 : 30 * 60_000;
            assertTrue(receiver, receiver.equals(QueueReceiver.class.getName()) || receiver.equals(PaymentReceiver.class.getName()));
            assertEquals(receiver, expected, alarm.getIntervalMs());
        }
        assertEquals("splash", next(SettingsActivity.class).getIntent().getStringExtra("from"));
    }

    @Test
    public void opensTheEntryListWhenAFormIsChosen() throws Exception {
        logIn();
        // After a login, a saved form id sends the splash straight to the entry list.
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, false);
        Robolectric.buildActivity(BaseActivity.class).setup();
        next(EntryListActivity.class);
    }

    @Test
    public void opensTheOutdatedScreenOnAVersionMismatch() throws Exception {
        serveVersion("2.0");
        Robolectric.buildActivity(BaseActivity.class).setup();
        next(OutdateActivity.class);
    }

    @Test
    public void routesAsUpToDateWhenOffline() throws Exception {
        // With no active network, version 2.0 is served but the splash still opens Settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        serveVersion("2.0");
        Robolectric.buildActivity(BaseActivity.class).setup();
        next(SettingsActivity.class);
    }

    /**
     * Stops the running backend and restarts it on port 8089 from a temporary copy of the data
     * with the version replaced. The replace only matches the exact text "version": "1.0" with
     * that spacing; anything else leaves the copy unchanged.
     */
    private void serveVersion(String version) throws Exception {
        backend.stop();
        File data = File.createTempFile("data", ".json");
        Files.writeString(data.toPath(), Files.readString(new File("stubs/backend/data.json").toPath())
                .replace("\"version\": \"1.0\"", "\"version\": \"" + version + "\""));
        backend = stubserver.StubBackend.start(8089, data);
    }
}
