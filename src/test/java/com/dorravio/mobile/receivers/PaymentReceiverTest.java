/*
 * Fires PaymentReceiver by broadcast after logging in with hasPaid cleared, and checks when it
 * sets the flag. queue writes one SURVEY_FORM entry with the given status and collection time
 * through the data DAO. alarm delivers the broadcast and idles the main looper so onReceive has
 * finished before any assertion.
 */
package com.dorravio.mobile.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;

/** The payment alarm marks the session paid while unsent entries wait and the device is online. */
public class PaymentReceiverTest extends HostTestBase {
    private UserSessionManager session;

    @Before
    public void unpaidSession() {
        logIn();
        session = new UserSessionManager(app);
        // Cleared after login so only the receiver can have set the flag when it is checked.
        session.setHasPaid(false);
    }

    private void queue(int status, long time) throws Exception {
        Queue queue = new Queue();
        queue.setFormId(SURVEY_FORM);
        queue.setStatus(status);
        queue.setJsonString("{}");
        queue.setDateCollected(new Date(time));
        OpenHelperManager.getHelper(app, FormDbHelper.class).getDataDao().create(queue);
    }

    private void alarm() {
        app.sendBroadcast(new Intent(app, PaymentReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineWithUnsentEntriesSetsHasPaid() throws Exception {
        queue(0, 1000);
        alarm();
        assertTrue(session.hasPaid());
    }

    @Test
    public void leavesHasPaidWhenNothingIsUnsentOrOffline() throws Exception {
        // An entry with status 4 alone must leave the flag clear.
        queue(4, 1000);
        alarm();
        assertFalse("only sent entries", session.hasPaid());
        // A status-0 entry is added with a later time, so on the second alarm only the lost
        // network can keep the flag clear.
        queue(0, 2000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        alarm();
        assertFalse("offline", session.hasPaid());
    }
}
