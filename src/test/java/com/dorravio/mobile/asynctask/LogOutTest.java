/*
 * Drives the settings screen's log-out button against the backend and checks what the device keeps
 * afterwards. Each test starts logged in with a project chosen, one file in each media folder and
 * the settings screen open. queue adds entries straight to the data table, and logOutAndWait
 * clicks log out, confirms the unsent-data warning when one is expected, then waits for the result
 * toast. alarmReceivers and loginOpened read what the Robolectric shadows recorded, so a test can
 * see which alarms remain and whether login was started. fix feeds a location through the shadowed
 * LocationManager to show whether tracking still stores it.
 */
package com.dorravio.mobile.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.BaseActivity;
import com.dorravio.mobile.activity.LoginActivity;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.User;
import com.dorravio.mobile.receivers.AlarmReceiver;
import com.dorravio.mobile.receivers.GpsTrackerBootReceiver;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.service.TrackService2;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubBackend;

/** Settings' "Log out" posts mobile/logout; "true" wipes the device's data and session, anything else keeps it. */
public class LogOutTest extends HostTestBase {
    private FormDbHelper db;
    private SettingsActivity settings;

    @Before
    public void loggedInWithAProject() throws Exception {
        logIn();
        chooseProject("Market Prices");
        db = OpenHelperManager.getHelper(app, FormDbHelper.class);
        // Both media folders get a file so each test can tell whether log-out removed the folders
        // or left them.
        for (String folder : new String[]{UtilHelper.imagePath(), UtilHelper.audioPath()}) {
            new File(folder).mkdirs();
            Files.writeString(new File(folder, "a.bin").toPath(), "media");
        }
        settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "entrylist"));
    }

    /**
     * The status decides whether log-out counts the row as unsent: an ALL_SENT row brings no
     * warning in the first test, and an ALL_FAILED row brings the warning in the second.
     */
    private void queue(int status) throws Exception {
        Queue queue = new Queue();
        queue.setFormId(DC_FORM);
        queue.setStatus(status);
        queue.setJsonString("{}");
        queue.setDateCollected(new Date());
        db.getDataDao().create(queue);
    }

    /**
     * unsent says whether a confirmation dialog must appear. A ProgressDialog is itself an
     * AlertDialog, so it is ruled out first; otherwise a progress dialog shown while posting would
     * pass as the warning.
     */
    private void logOutAndWait(boolean unsent, String toast) throws Exception {
        // Resetting both shadows first means the dialog and toast checked below come from this
        // click, not from an earlier step.
        ShadowToast.reset();
        ShadowDialog.reset();
        settings.findViewById(R.id.settings_logout).performClick();
        assertEquals(unsent, !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        if (unsent) {
            assertTrue(latestDialogText().contains("Queue Not Empty, Data In Queue Will Be Lost"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The post runs in the background, so the test polls until the toast with exactly the
        // expected text is the latest one.
        waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the receiver class each scheduled alarm would fire from the intent saved in its
     * PendingIntent.
     */
    private List<String> alarmReceivers() {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            out.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return out;
    }

    /**
     * Drains the started-activity queue, so a later call sees only activities started after this
     * one; the second test relies on that when it checks login twice.
     */
    private boolean loginOpened() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(LoginActivity.class.getName())) return true;
        return false;
    }

    /** A GPS fix on the device, as the fused provider hands it to the tracking service. */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(6.5244);
        location.setLongitude(3.3792);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the location to listeners before the caller checks the
        // track table.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trueAnswerCancelsAlarmsStopsTrackingEmptiesTablesRemovesMediaAndOpensLogin() throws Exception {
        // The true fifth argument turns tracking on for this project, which is what lets
        // TrackService2 store the fix below.
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", false, false, true, "1_1", 10);
        ServiceController<TrackService2> tracking = Robolectric.buildService(TrackService2.class).create().startCommand(0, 1);
        fix();
        // A fix stored before log-out shows the service is listening, so the fix after log-out
        // shows whether it was really stopped.
        assertEquals("tracking stores fixes", 1, db.getTrackDao().countOf());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, GpsTrackerBootReceiver.class));
        Robolectric.buildActivity(BaseActivity.class).setup();
        // After the boot broadcast and a BaseActivity start, both alarms must be set, so log-out
        // has something to cancel.
        assertTrue(alarmReceivers().containsAll(List.of(AlarmReceiver.class.getName(), QueueReceiver.class.getName())));
        queue(Queue.ALL_SENT);
        MediaModel media = new MediaModel();
        media.setMediaPath("a.jpg");
        db.getMediaDao().create(media);
        User user = new User();
        user.setUserId(USER_ID);
        db.getUserDao().create(user);

        // Every queued row is ALL_SENT, so no warning dialog is expected here.
        logOutAndWait(false, "Logout Successful");
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null && !stopped.getComponent().getClassName().equals(TrackService2.class.getName())) ;
        assertNotNull("TrackService2 stopped", stopped);
        tracking.destroy(); // what the system does on that stop
        // The service is destroyed, so this fix must not add a row; the table check below expects
        // the track table empty.
        fix();
        assertFalse(alarmReceivers().contains(AlarmReceiver.class.getName()));
        assertFalse(alarmReceivers().contains(QueueReceiver.class.getName()));
        // Each table written above must be emptied, together with the form and Aoi tables.
        for (Dao<?, Integer> dao : List.of(db.getFormDao(), db.getDataDao(), db.getMediaDao(), db.getAoiDao(), db.getTrackDao(), db.getUserDao()))
            assertEquals(0, dao.countOf());
        assertFalse(new File(UtilHelper.imagePath()).exists());
        assertFalse(new File(UtilHelper.audioPath()).exists());
        // The project choice must be reset to -1, the same formid the upload tests see once a form
        // is taken from the user.
        assertEquals(-1, new SettingPreference(app).getSettings().get("formid"));
        assertFalse(new UserSessionManager(app).isUserLoggedIn());
        assertTrue(loginOpened());
    }

    @Test
    public void warnsOfUnsentEntriesKeepsAllWithoutAnAnswerAndKeepsGalleryMedia() throws Exception {
        // An ALL_FAILED row is unsent, so every log-out attempt in this test must warn first.
        queue(Queue.ALL_FAILED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the click is refused with a toast at once; the check does not
        // wait for it.
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.findViewById(R.id.settings_logout).performClick();
        assertEquals("Insufficient Network", ShadowToast.getTextOfLatestToast());
        // The saved NetworkInfo is put back so the later attempts are online.
        shadowOf(cm).setActiveNetworkInfo(network);

        // With the backend stopped the post fails, and the device must keep the entry, forms,
        // media, project and session.
        backend.stop();
        logOutAndWait(true, "Logout Unsuccessful");
        assertEquals(1, db.getDataDao().countOf());
        assertEquals(2, db.getFormDao().countOf());
        assertTrue(new File(UtilHelper.imagePath(), "a.bin").exists());
        assertEquals(DC_FORM, new SettingPreference(app).getSettings().get("formid"));
        assertTrue(new UserSessionManager(app).isUserLoggedIn());
        assertFalse(loginOpened());

        // A fresh backend on the same port and with the same data file answers the next attempt.
        backend = StubBackend.start(8089, new File("stubs/backend/data.json"));
        // With these settings a successful log-out empties the queue but leaves both media files,
        // unlike the first test where the folders were removed.
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", true, false);
        logOutAndWait(true, "Logout Successful");
        assertEquals(0, db.getDataDao().countOf());
        assertTrue(new File(UtilHelper.imagePath(), "a.bin").exists());
        assertTrue(new File(UtilHelper.audioPath(), "a.bin").exists());
        assertTrue(loginOpened());
    }
}
