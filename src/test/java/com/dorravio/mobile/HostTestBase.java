package com.dorravio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.dorravio.mobile.activity.EntryListActivity;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubBackend;

/**
 * Runs the app in Robolectric against the stub backend on R.string.host_url's port: a fresh backend
 * per test, the permissions the app asks for, and helpers to follow the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static final String USER = "demo", PASSWORD = "demo123", FULL_NAME = "Ada Demo";
    protected static final int USER_ID = 1, SURVEY_FORM = 101, DC_FORM = 102;

    protected StubBackend backend;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = StubBackend.start(8089, new File("stubs/backend/data.json"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopHost() throws Exception {
        // Tasks still queued on AsyncTask's serial executor would run in the next test: let them
        // finish here (a task still running is left after 15 s).
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        long end = System.currentTimeMillis() + 15000;
        while (!drained.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (backend != null) backend.stop();
        // OpenHelperManager keeps its helper in static fields, which outlive the test's database.
        for (String name : new String[]{"helper", "instanceCount"}) {
            Field field = OpenHelperManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("helper") ? null : 0);
        }
        // So does LocalBroadcastManager, with the receivers of this test's screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Runs the main looper until the condition holds, giving background tasks time to finish. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The next screen the app starts, opened as Robolectric would: created, started, resumed. */
    protected <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil("a " + expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return open(expected, next[0]);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void logIn() {
        new UserSessionManager(app).createUserLoginSession(USER, PASSWORD, FULL_NAME, USER_ID);
    }

    /** Settings as the splash opens it: waits for the projects, picks one and presses Done. */
    protected EntryListActivity chooseProject(String name) throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "splash"));
        Spinner projects = settings.findViewById(R.id.settings_projects_list);
        waitUntil("projects", () -> projects.getCount() > 1);
        for (int i = 0; i < projects.getCount(); i++) {
            if (projects.getItemAtPosition(i).toString().equals(name)) projects.setSelection(i);
        }
        shadowOf(settings).clickMenuItem(R.id.settings_done);
        return next(EntryListActivity.class);
    }

    /** All text shown below the view, one line a TextView: enough to assert what a screen says. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    protected static String latestDialogText() {
        assertNotNull("no dialog shown", ShadowDialog.getLatestDialog());
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
