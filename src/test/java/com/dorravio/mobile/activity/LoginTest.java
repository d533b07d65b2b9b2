/*
 * Drives LoginActivity against the stub backend and checks what a login leaves behind. That means
 * the session fields in UserSessionManager, the user row stored through FormDbHelper's ORMLite
 * DAO, and the device id the backend records as the login host. The first test follows a fresh
 * start: splash, Settings, Login, the four-slide tutorial, back to Settings, then a second login
 * that goes straight to Settings. The second test feeds several refused logins into one
 * LoginActivity, then checks that none of them left a session, a stored user, a login host or a
 * started screen.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.fragment.MyAppIntro;
import com.dorravio.mobile.model.User;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging in against mobile/login, first through the tutorial, then straight to Settings; every refusal. */
public class LoginTest extends HostTestBase {

    /**
     * Fills both fields and presses the button, so each check afterwards sees whatever the click
     * handler started.
     */
    private static void submit(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void newUserLogsInThroughTheTutorialAndLaterStraightToSettings() throws Exception {
        // Building BaseActivity runs the splash, which opens Settings when no form is chosen.
        // Settings then moves on to Login because nobody is logged in yet.
        Robolectric.buildActivity(BaseActivity.class).setup();
        next(SettingsActivity.class);
        submit(next(LoginActivity.class), USER, PASSWORD);
        MyAppIntro intro = next(MyAppIntro.class);

        UserSessionManager session = new UserSessionManager(app);
        assertTrue(session.isUserLoggedIn());
        assertEquals(USER, session.getUserDetails().get("name"));
        assertEquals(FULL_NAME, session.getUserDetails().get("fullname"));
        assertEquals(USER_ID, session.getUserDetails().get("id"));
        // A successful login makes the backend record this device's id as the host for that user.
        assertEquals(UtilHelper.getDeviceId(app), backend.getLoginHost(USER));
        try {
            // OpenHelperManager hands out a reference-counted helper, so each getHelper is paired
            // with releaseHelper in a finally block.
            User user = OpenHelperManager.getHelper(app, FormDbHelper.class).getUserDao().queryForId(USER_ID);
            assertEquals(FULL_NAME, user.getFullName());
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // Three Next presses move from the first slide to the fourth, where Done is pressed.
        for (int i = 0; i < 3; i++) intro.findViewById(R.id.next).performClick();
        intro.findViewById(R.id.done).performClick();
        assertEquals("splash", next(SettingsActivity.class).getIntent().getStringExtra("from"));
        // Done clears the first-launch flag, so the second login below opens Settings without the
        // tutorial.
        assertFalse(session.isFirstLaunch());

        submit(open(LoginActivity.class, new Intent(app, LoginActivity.class)), USER, PASSWORD);
        assertEquals("splash", next(SettingsActivity.class).getIntent().getStringExtra("from"));
    }

    @Test
    public void refusalsShowTheirMessageAndMakeNoSession() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        TextView error = login.findViewById(R.id.login_error);
        // Each row holds a username, a password and the error text expected on screen, compared
        // exactly with the UtilHelper constant.
        String[][] cases = {{USER, "wrong", UtilHelper.INVALID_PASSWORD}, {"nobody", "x", UtilHelper.INVALID_USERNAME},
                {"inactive", "inactive123", UtilHelper.EXPIRED_LOGIN}, {"busy", "busy123", UtilHelper.ACCOUNT_INUSE}};
        for (String[] c : cases) {
            submit(login, c[0], c[1]);
            // The text alone is not enough to go on. The button coming back enabled marks the
            // request as finished, so the next case cannot start while the previous one is still
            // pending.
            waitUntil(c[2], () -> error.getText().length() > 0 && login.findViewById(R.id.login_button).isEnabled());
            assertEquals(c[2], error.getText().toString());
        }
        // The busy account keeps the host the backend already had; its refused login does not
        // replace it.
        assertEquals("another-device", backend.getLoginHost("busy"));

        // An empty password is refused without waiting, so both the message and the re-enabled
        // button are checked at once.
        submit(login, USER, "");
        assertEquals(login.getString(R.string.login_empty), error.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());

        // With no active network, the offline message appears instead of a backend error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(login, USER, PASSWORD);
        waitUntil("offline message", () -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.login_no_network), error.getText().toString());

        // None of the refused attempts may persist anything: no login host for USER, no session,
        // no started screen, no stored user.
        assertNull(backend.getLoginHost(USER));
        assertFalse(new UserSessionManager(app).isUserLoggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());
        try {
            assertEquals(0, OpenHelperManager.getHelper(app, FormDbHelper.class).getUserDao().countOf());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
