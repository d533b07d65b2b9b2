/*
 * Exercises SettingsActivity after a login with location turned on. It downloads projects from the
 * stub backend into forms and areas of interest, fills the project spinner, and shows details for
 * the selected project. On the Done menu item it saves the choices through SettingPreference,
 * starts or stops TrackService2, and opens the entry list for the chosen form. openSettings waits
 * until the progress bar is gone, so the download has ended before any spinner is read. Two tests
 * stop the backend to cover an empty project list and an inactive session, then restart it on the
 * same port and refresh.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.service.TrackService2;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import stubserver.StubBackend;

/** Projects fetched and stored, their details shown, settings saved on Done, tracking started and stopped. */
public class SettingsTest extends HostTestBase {
    /**
     * LABELS and SECONDS are parallel arrays. Choosing LABELS[i] in the tracking-time spinner must
     * save SECONDS[i] as the interval; for example, "1 minute" at index 5 saves 60.
     */
    private static final String[] LABELS = {"1 second", "5 seconds", "10 seconds", "20 seconds", "30 seconds", "1 minute", "2 minutes"};
    private static final int[] SECONDS = {1, 5, 10, 20, 30, 60, 120};

    /**
     * Every test starts logged in, with location enabled and both the GPS and network providers
     * on.
     */
    @Before
    public void logInWithGps() {
        logIn();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private SettingsActivity openSettings() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "splash"));
        // The progress bar turning GONE marks the end of the project download; reading the spinner
        // earlier could see an empty list.
        waitUntil("the download", () -> settings.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return settings;
    }

    private static void select(Spinner spinner, String label) {
        // Selects by label, not by position; if a label appears twice, the later match wins. With
        // no match the selection does not change, and the check fails, naming the label. Idling
        // first lets the selection listener run.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    private static String shown(SettingsActivity settings) {
        // Idles so the details that the selection listener fills in are on screen, then flattens
        // all the text in the window. The tests look for each value followed by a newline, so a
        // value only counts when it ends a line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text(settings.getWindow().getDecorView());
    }

    @Test
    public void storesAndShowsProjectsAndDoneSavesTheSettingsAndStartsTracking() throws Exception {
        SettingsActivity settings = openSettings();
        FormDbHelper db = OpenHelperManager.getHelper(app, FormDbHelper.class);
        // The stub data yields two forms and one area of interest, and both kinds are stored in
        // the local database.
        assertEquals(2, db.getFormDao().countOf());
        assertEquals(1, db.getAoiDao().countOf());
        Spinner projects = settings.findViewById(R.id.settings_projects_list);
        assertEquals(2, projects.getCount());
        select(projects, "Market Prices");
        String screen = shown(settings);
        // For Market Prices, each of these must end a line on screen: the description, form name,
        // organisation, area, username, full name and release version.
        for (String s : new String[]{"Food prices collected at Lagos Island markets.", "Data Collection Form", "Stub Data Ltd",
                "Lagos Island Markets", USER, FULL_NAME, settings.getString(R.string.release_version)}) {
            assertTrue(s + " in\n" + screen, screen.contains(s + "\n"));
        }
        select(projects, "Farmer Survey");
        screen = shown(settings);
        assertTrue(screen, screen.contains("Survey Form\n") && screen.contains("Household survey of farmers in Lagos and nearby states.\n"));

        // The saved map checked below shows where each choice goes: photo quality to "photo", the
        // photo-location switch to "gallery", the tracking switch to "track", and the tracking
        // time to "interval".
        select(settings.findViewById(R.id.settings_photo_quality), "High");
        ((Switch) settings.findViewById(R.id.settings_photo_location)).setChecked(true);
        ((Switch) settings.findViewById(R.id.settings_tracking_option)).setChecked(true);
        select(settings.findViewById(R.id.settings_tracking_time), "1 minute");
        // Done saves everything at once. The project selected last, Farmer Survey, is the one
        // saved, which is why "formid" must equal SURVEY_FORM.
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        Map<String, Object> saved = new SettingPreference(app).getSettings();
        assertEquals(SURVEY_FORM, saved.get("formid"));
        assertEquals("High", saved.get("photo"));
        assertEquals(true, saved.get("gallery"));
        assertEquals(false, saved.get("download"));
        assertEquals(true, saved.get("track"));
        assertEquals(60, saved.get("interval"));
        // With tracking newly on, a tracking session id is created in the form of thirteen digits,
        // an underscore and the user id.
        assertTrue(saved.get("tracksesson").toString(), saved.get("tracksesson").toString().matches("\\d{13}_" + USER_ID));
        // Turning tracking on starts TrackService2, and Done then opens the entry list carrying
        // the saved form id.
        assertEquals(TrackService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SURVEY_FORM, next(EntryListActivity.class).getIntent().getIntExtra("formid", 0));
    }

    @Test
    public void intervalLabelsMapToSecondsBothWaysAndTrackingOffStopsTheService() throws Exception {
        SettingsActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.settings_tracking_option)).setChecked(true);
        // Holds the session id saved by the first Done. Every later Done must save the same id,
        // because tracking stays on between them.
        String session = null;
        for (int i = 0; i < LABELS.length; i++) {
            select(settings.findViewById(R.id.settings_tracking_time), LABELS[i]);
            shadowOf(settings).clickMenuItem(R.id.settings_done);
            Map<String, Object> saved = new SettingPreference(app).getSettings();
            // The label is the assertion message, so a failure names the interval that was mapped
            // wrongly.
            assertEquals(LABELS[i], SECONDS[i], saved.get("interval"));
            // tracking stays on: the session opened by the first Done is kept
            if (session == null) session = (String) saved.get("tracksesson");
            assertEquals(session, saved.get("tracksesson"));
            // Reopening Settings reads the saved seconds back. The same label must be selected and
            // the switch still on, which checks the mapping in the other direction.
            SettingsActivity reopened = openSettings();
            assertEquals(LABELS[i], ((Spinner) reopened.findViewById(R.id.settings_tracking_time)).getSelectedItem().toString());
            assertTrue(((Switch) reopened.findViewById(R.id.settings_tracking_option)).isChecked());
        }
        // TrackService2 running, tracking switched off: the service is stopped and the setting saved
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TrackService2.class);
        // This running-services list is what the shadow ActivityManager reports, so TrackService2
        // shows up as running when tracking is switched off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ((Switch) settings.findViewById(R.id.settings_tracking_option)).setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        // getNextStoppedService returns the stop request made by Done, and it must name
        // TrackService2.
        assertEquals(TrackService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, new SettingPreference(app).getSettings().get("track"));
    }

    @Test
    public void doneWithTrackingKeptOnAndTheSameIntervalSavesTheSettingsAndLeavesTheService() throws Exception {
        // Seeds saved settings with tracking on, an interval of 60 and the session "trk-1",
        // matching the values the later checks expect to survive unchanged.
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", false, false, true, "trk-1", 60);
        SettingsActivity settings = openSettings();
        // Only the project and photo quality change here. The saved form and photo follow those
        // choices, while track, interval and session keep their seeded values.
        select(settings.findViewById(R.id.settings_projects_list), "Market Prices");
        select(settings.findViewById(R.id.settings_photo_quality), "High");
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        Map<String, Object> saved = new SettingPreference(app).getSettings();
        assertEquals(DC_FORM, saved.get("formid"));
        assertEquals("High", saved.get("photo"));
        assertEquals(true, saved.get("track"));
        assertEquals(60, saved.get("interval"));
        assertEquals("trk-1", saved.get("tracksesson"));
        // No service start is recorded, because tracking was already on with the same interval.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(DC_FORM, next(EntryListActivity.class).getIntent().getIntExtra("formid", 0));
    }

    @Test
    public void doneNeedsAProjectAndRefreshFetchesThem() throws Exception {
        // With the backend stopped, the download fails but the progress bar still goes away,
        // leaving the spinner empty.
        backend.stop();
        SettingsActivity settings = openSettings();
        Spinner projects = settings.findViewById(R.id.settings_projects_list);
        assertEquals(0, projects.getCount());
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        assertTrue(shown(settings).contains("Please Select a Project\n"));
        // Without a project, Done only shows its prompt: "formid" stays -1 and no screen is
        // opened.
        assertEquals(-1, new SettingPreference(app).getSettings().get("formid"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Restarts the backend on the same port from the same data file, so the refresh button can
        // fill the same spinner with both projects.
        backend = StubBackend.start(8089, new File("stubs/backend/data.json"));
        settings.findViewById(R.id.projref).performClick();
        waitUntil("projects", () -> projects.getCount() == 2);
    }

    @Test
    public void anInactiveSessionMustRefreshBeforeDone() throws Exception {
        // This first open downloads and stores the projects, so the second open, with the backend
        // down, can still select Market Prices.
        openSettings();
        UserSessionManager session = new UserSessionManager(app);
        // The session is marked inactive and the backend is down, so Done shows the inactive
        // message instead of opening the entry list.
        session.setActive(false);
        backend.stop();
        SettingsActivity settings = openSettings();
        select(settings.findViewById(R.id.settings_projects_list), "Market Prices");
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        assertTrue(shown(settings).contains("You are currently inactive. Refresh projects to confirm that account is active.\n"));
        assertNull(shadowOf(app).getNextStartedActivity());

        backend = StubBackend.start(8089, new File("stubs/backend/data.json"));
        settings.findViewById(R.id.projref).performClick();
        // Two separate waits: the refresh must mark the session active again and also finish its
        // download before Done is pressed.
        waitUntil("the refresh", session::isActive);
        waitUntil("the refresh", () -> settings.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        select(settings.findViewById(R.id.settings_projects_list), "Market Prices");
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        // Once the account is confirmed active, Done opens the entry list for DC_FORM.
        assertEquals(DC_FORM, next(EntryListActivity.class).getIntent().getIntExtra("formid", 0));
    }
}
