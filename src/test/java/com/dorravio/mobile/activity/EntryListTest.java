/*
 * Robolectric tests of the entry list. They cover paging against the stub backend, search and row
 * taps, upload results shown in the list, the exit dialog, and the cleanup when the user loses a
 * project. The static helpers are shared with the other screen tests. queue writes an unsent entry
 * straight through ORMLite, while rows, entries and tap reach into the list's RecyclerView.
 * started polls for the next Intent the app asked to start, without opening it. The paging test
 * restarts the stub backend on its port with a data file holding 33 extra entries.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.adapter.MyEntryListAdapterRe;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.service.UploadService;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubBackend;

/** The entry list of the chosen form, its paging, search, upload news and back. */
public class EntryListTest extends HostTestBase {

    /** An unsent entry of the form, stored the way ConfirmActivity queues one. */
    static void queue(Context context, int formId, long date, String fields) throws Exception {
        Queue q = new Queue();
        q.setFormId(formId);
        // ALL_FAILED is the unsent status; the list shows it with the pending icon.
        q.setStatus(Queue.ALL_FAILED);
        q.setDateCollected(new Date(date));
        // fields must be complete "key":"value" pairs ending in a comma. For example,
        // "\"1002\":\"Queued One\"," becomes {"1002":"Queued
        // One","latitude":"6.45",…,"Date":"<date>"}.
        q.setJsonString("{" + fields + "\"latitude\":\"6.45\",\"longitude\":\"3.39\",\"User\":\"Ada Demo\",\"Date\":\"" + date + "\"}");
        OpenHelperManager.getHelper(context, FormDbHelper.class).getDataDao().create(q);
        // Each getHelper is paired with a releaseHelper.
        OpenHelperManager.releaseHelper();
    }

    static RecyclerView rows(EntryListActivity list) {
        return list.findViewById(R.id.job_recycler_view);
    }

    static List<String> entries(RecyclerView rows) {
        // The adapter's raw entry strings are read so callers can parse each entry's JSON.
        return ((MyEntryListAdapterRe) rows.getAdapter()).getEntries();
    }

    /** A finger tap on the row shown at index, as RecyclerTouchListener sees it. */
    static void tap(RecyclerView rows, int index) {
        // index counts laid-out child views, not adapter positions.
        View row = rows.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        // Both events share the same down time and fall 5 pixels below the row's top, at x 10, so
        // the touch listener sees one tap on that row.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // The finger lifts 50 ms after touching down.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
    }

    private static void scrollToEnd(RecyclerView rows) {
        // Scrolling to the last item is what asks for the next page; idling lets the scroll
        // callbacks run.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View row) {
        // The icon is identified by the drawable resource it was created from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.cb)).getDrawable()).getCreatedFromResId();
    }

    /** The screen the app asked for last, without opening it. */
    static Intent started(Context app) throws Exception {
        // A one-element array lets the polling lambda keep the Intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so each call yields the next one
        // asked for.
        waitUntil("a started screen", () -> (next[0] = shadowOf((Application) app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void listsEntriesNewestFirstAndDownloadsEachPageOnce() throws Exception {
        // 33 more entries of the survey form, older than the data file's 12: 45 on the server, five pages
        StringBuilder older = new StringBuilder();
        // Entry i is dated 1717000000000 + i*60000, one minute apart, so all 33 have distinct
        // dates.
        for (int i = 0; i < 33; i++) {
            older.append("{\"userid\": 1, \"formid\": 101, \"data\": {\"1002\":\"Older ").append(i)
                    .append("\",\"latitude\":\"6.44\",\"longitude\":\"3.38\",\"User\":\"Ada Demo\",\"Date\":\"")
                    .append(1717000000000L + i * 60000L).append("\"}},");
        }
        // The backend is stopped before its data file is swapped, and restarted on the same port
        // below.
        backend.stop();
        File data = File.createTempFile("data", ".json");
        // Each added entry ends in "},", so inserting them at the head of the entries array keeps
        // the JSON valid ahead of the existing first entry.
        Files.writeString(data.toPath(), Files.readString(new File("stubs/backend/data.json").toPath())
                .replace("\"entries\": [", "\"entries\": [" + older));
        backend = StubBackend.start(8089, data);
        logIn();
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, true);

        RecyclerView rows = rows(chooseProject("Farmer Survey"));
        // The first page holds 10 entries.
        waitUntil("page 1", () -> rows.getAdapter().getItemCount() == 10);
        assertTrue(text(rows.getChildAt(0)).contains("Yusuf Garba"));
        // Entries from the server are shown as sent.
        assertEquals(R.drawable.ic_success, icon(rows.getChildAt(0)));
        scrollToEnd(rows);
        waitUntil("page 2", () -> rows.getAdapter().getItemCount() == 20);

        // Reopened, it goes on from the rows it holds: with 20 at page 3, with 30 at pages 4 and 5;
        // with all 45 it asks page 5 again and skips what it holds.
        RecyclerView again = null;
        // Each inner array lists the row counts after each scroll in one reopening. The second
        // reopening scrolls twice, reaching 40 and then 45, because the last page holds 5; the
        // third stays at 45.
        for (int[] counts : new int[][]{{30}, {40, 45}, {45}}) {
            EntryListActivity list = open(EntryListActivity.class, new Intent(app, EntryListActivity.class));
            again = rows(list);
            for (int count : counts) {
                scrollToEnd(again);
                View loading = list.findViewById(R.id.loadmore);
                // The loading view shows while a page request is in flight, and the test waits for
                // it to hide before counting.
                assertEquals("page requested", View.VISIBLE, loading.getVisibility());
                waitUntil("the next page", () -> loading.getVisibility() == View.GONE);
                assertEquals(count, again.getAdapter().getItemCount());
            }
        }
        Set<String> dates = new HashSet<>();
        // Starting at Long.MAX_VALUE lets the first entry pass. After that, the strict < check
        // rejects equal dates as well as out-of-order ones.
        long previous = Long.MAX_VALUE;
        for (String entry : entries(again)) {
            long date = new JSONObject(entry).getLong("Date");
            assertTrue("newest first", date < previous);
            assertTrue("no entry twice", dates.add("" + date));
            previous = date;
        }
    }

    @Test
    public void searchFiltersAndATappedRowOpensTheEntryShown() throws Exception {
        logIn();
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, true);
        EntryListActivity list = chooseProject("Farmer Survey");
        RecyclerView rows = rows(list);
        waitUntil("page 1", () -> rows.getAdapter().getItemCount() == 10);

        // The query is set without submitting, which is enough for the list to filter as typed.
        list.mSearchView.setQuery("Kemi", false);
        waitUntil("the filter", () -> rows.getAdapter().getItemCount() == 1);
        // The filtered row is laid out before it is read and tapped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(rows.getChildAt(0)).contains("Kemi Ogun"));
        tap(rows, 0);
        Intent details = started(app);
        assertEquals(EntryDisplayActivity.class.getName(), details.getComponent().getClassName());
        // The details Intent carries the tapped entry's JSON under "data", so this checks that the
        // filtered row maps to the right entry.
        assertEquals("Kemi Ogun", new JSONObject(details.getStringExtra("data")).getString("1002"));

        View loading = list.findViewById(R.id.loadmore);
        // Downloads finish before the query is cleared, so the row count can be compared with
        // every entry stored for the form.
        waitUntil("downloads", () -> loading.getVisibility() == View.GONE);
        list.mSearchView.setQuery("", false);
        assertEquals(new DatabaseManager(app).getAllQueued(SURVEY_FORM).getAllQueue().size(), rows.getAdapter().getItemCount());
    }

    @Test
    public void anAnswerWithQuotesShowsAsTypedInTheListAndItsDetails() throws Exception {
        logIn();
        // The Java literal becomes the JSON text "Stall \"B\" 4\\5", which decodes to Stall "B"
        // 4\5. That decoded text must show unchanged in both screens.
        queue(app, DC_FORM, System.currentTimeMillis(), "\"2001\":\"Stall \\\"B\\\" 4\\\\5\",");
        RecyclerView rows = rows(chooseProject("Market Prices"));
        assertTrue(text(rows.getChildAt(0)).contains("Stall \"B\" 4\\5"));
        tap(rows, 0);
        EntryDisplayActivity details = open(EntryDisplayActivity.class, started(app));
        assertTrue(text(details.findViewById(R.id.job_recycler_view)).contains("Stall \"B\" 4\\5"));
    }

    @Test
    public void uploadNewsShowsAndBackAsksToExit() throws Exception {
        logIn();
        queue(app, SURVEY_FORM, System.currentTimeMillis(), "\"1002\":\"Queued One\",");
        EntryListActivity list = chooseProject("Farmer Survey");
        RecyclerView rows = rows(list);
        assertTrue(text(rows.getChildAt(0)).contains("Queued One"));
        // The queued entry starts with the pending icon.
        assertEquals(R.drawable.ic_pending, icon(rows.getChildAt(0)));
        // The receiver starts the upload service, which is then built from that started Intent and
        // run once.
        new QueueReceiver().onReceive(app, new Intent());
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil("the success toast", () -> "All Data has been submitted.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the upload the same single row remains and now shows the success icon.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_success, icon(rows.getChildAt(0)));

        // "broke" has no balance left: the server refuses and the list says why
        new UserSessionManager(app).createUserLoginSession("broke", "broke123", "Bola Broke", 3);
        // This entry is dated a second later, so it sorts above the first.
        queue(app, SURVEY_FORM, System.currentTimeMillis() + 1000, "\"1002\":\"Queued Two\",");
        new QueueReceiver().onReceive(app, new Intent());
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil("the balance dialog", () -> ShadowDialog.getLatestDialog() != null && latestDialogText().contains("Insufficient Balance"));

        // Back does not leave at once; it asks first, and yes sends the app to the home screen.
        list.onBackPressed();
        assertTrue(latestDialogText().contains("Are You Sure You Want To Exit The Application?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(app).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void anUnassignedProjectIsClearedAndSettingsOpen() throws Exception {
        logIn();
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", false, true);
        RecyclerView rows = rows(chooseProject("Market Prices"));
        // The Market Prices entries must be listed before the session changes.
        waitUntil("the entries", () -> rows.getAdapter().getItemCount() == 2);

        // "broke" is not assigned to Market Prices
        new UserSessionManager(app).createUserLoginSession("broke", "broke123", "Bola Broke", 3);
        // Reopening the list as a user without the project sends them to settings with the
        // "unassigned" status. It also deletes the form's stored entries, as the last check shows.
        open(EntryListActivity.class, new Intent(app, EntryListActivity.class));
        Intent settings = started(app);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("unassigned", settings.getStringExtra("Status"));
        assertEquals("You Have Been Retracted From This Project, Kindly Refresh", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DatabaseManager(app).getAllQueued(DC_FORM).getAllQueue().size());
    }
}
