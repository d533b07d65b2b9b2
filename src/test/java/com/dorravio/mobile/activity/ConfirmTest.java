/*
 * Robolectric tests of the confirmation screen that follows a submitted Market Prices form. The
 * shared helper confirmMarketPrices logs in and fills the required fields at a given fix. It also
 * attaches a photo and a recording, submits, and returns the ConfirmActivity. The tests then read
 * its answer list and latest dialog, and the ORMLite queue and media tables it writes on confirm.
 * The first two tests differ only in the fix: 6.45,3.39 lies inside the form's area of interest
 * and 6.50,3.39 does not. The third builds the screen straight from an Intent.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.components.AudioView;
import com.dorravio.mobile.components.CameraView;
import com.dorravio.mobile.components.DateTimeView;
import com.dorravio.mobile.components.TextBox;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The confirmation lists the answers by name, warns outside the areas of interest and queues the entry. */
public class ConfirmTest extends HostTestBase {

    @Test
    public void listsTheAnswersAndQueuesTheEntryWithItsMedia() throws Exception {
        // This fix lies inside the area, as the second test also asserts, so no geo-fence warning
        // may appear below.
        ConfirmActivity c = confirmMarketPrices(6.45, 3.39);
        ListView list = c.findViewById(R.id.job_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a JSON string with "key" and "value"; joining them as "key=value"
            // lets the first eleven rows be compared in one string, order included.
            JSONObject row = new JSONObject((String) list.getItemAtPosition(i));
            rows.add(row.getString("key") + "=" + row.getString("value"));
        }
        // Unanswered fields still get a row, with an empty value after the "=".
        assertEquals("[Market name=Balogun Market, Collector ID=MK-07, Commodity=Rice, Price per kg (NGN)=1250, Unit of sale=, "
                + "Payment methods=, Date of collection=01-06-2024, Time of collection=, Next delivery=, Stall tag=, Trader email=]",
                rows.subList(0, 11).toString());
        // The media answers are paths ending in _102_<field id>_<digits>.jpg or .mp3; the prefix
        // and digits change per run, so only the pattern is matched.
        assertTrue(rows.get(11), rows.get(11).matches("Stall photo=.*_102_2011_\\d+\\.jpg"));
        assertTrue(rows.get(12), rows.get(12).matches("Trader comment=.*_102_2012_\\d+\\.mp3"));
        // The fix comes after the answers, as two rows of their own.
        assertEquals("latitude=6.45 longitude=3.39", rows.get(13) + " " + rows.get(14));
        assertFalse(latestDialogText().contains("Geo-fence"));

        // Confirming stores the entry and moves on to the entry list.
        c.findViewById(R.id.confirmbtn).performClick();
        next(EntryListActivity.class);
        FormDbHelper db = OpenHelperManager.getHelper(app, FormDbHelper.class);
        List<Queue> queued = db.getDataDao().queryForAll();
        assertEquals(1, queued.size());
        // A newly confirmed entry is stored as ALL_FAILED, the same unsent status
        // EntryListTest.queue writes.
        assertEquals(Queue.ALL_FAILED, queued.get(0).getStatus());
        assertEquals(DC_FORM, queued.get(0).getFormId());
        JSONObject entry = new JSONObject(queued.get(0).getJsonString());
        // The stored JSON carries the answer, the logged-in user's full name under "User", and a
        // "Date" equal to the row's collected time in milliseconds.
        assertEquals("Balogun Market " + FULL_NAME + " " + queued.get(0).getDateCollected().getTime(),
                entry.getString("2001") + " " + entry.getString("User") + " " + entry.getString("Date"));
        // Each media row's path must equal the answer stored under its field id, and the count
        // check below rules out extra rows.
        assertEquals(entry.getString("2011"), db.getMediaDao().queryForEq("type", "image").get(0).getMediaPath());
        assertEquals(entry.getString("2012"), db.getMediaDao().queryForEq("type", "audio").get(0).getMediaPath());
        assertEquals(2, db.getMediaDao().countOf());
    }

    @Test
    public void warnsWhenTheEntryLiesOutsideEveryArea() throws Exception {
        // Latitude 6.50 lies 0.05 north of the inside fix, beyond the area's edge.
        ConfirmActivity c = confirmMarketPrices(6.50, 3.39);
        assertTrue(latestDialogText().contains("Data location is outside the Geo-fence(s) location set for this form."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's effect runs only once the looper is idled, and it finishes the
        // screen.
        SurveyTest.idle();
        assertTrue(c.isFinishing());

        // The polygon test is also checked directly on the form's first area: the fix and a second
        // point are inside, while points 0.03 degrees west, east, south and north of the fix are
        // outside.
        String area = new DatabaseManager(app).getAoi(DC_FORM).get(0).getGeojson();
        assertTrue(UtilHelper.isPointInPolygon(new LatLng(6.45, 3.39), area));
        assertTrue(UtilHelper.isPointInPolygon(new LatLng(6.4301, 3.4099), area));
        for (LatLng outside : new LatLng[]{new LatLng(6.45, 3.36), new LatLng(6.45, 3.42), new LatLng(6.42, 3.39), new LatLng(6.48, 3.39)}) {
            // The point's text is the failure message, so a failing case names its coordinates.
            assertFalse(outside.toString(), UtilHelper.isPointInPolygon(outside, area));
        }
    }

    @Test
    public void anEntryWithoutCoordinatesShowsNoRowsAndPauses() throws Exception {
        logIn();
        // A minimal entry with one answer and no latitude or longitude; "details" maps the display
        // name to the field id, and "names" gives the row order.
        Intent entry = new Intent(app, ConfirmActivity.class).putExtra("formid", DC_FORM).putExtra("formname", "Market Prices")
                .putExtra("json", "{\"2001\":\"Balogun Market\"}").putExtra("details", "{\"Market name\":\"2001\"}")
                .putStringArrayListExtra("names", new ArrayList<>(List.of("Market name")));
        // The screen is built from the Intent, set up and then paused, so it must get through both
        // with no coordinates.
        ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class, entry).setup().pause().get();
        assertEquals(0, ((ListView) c.findViewById(R.id.job_recycler_view)).getCount());
    }

    /** Fills the Market Prices form's required fields, a recording too, at the given fix and confirms it. */
    private ConfirmActivity confirmMarketPrices(double latitude, double longitude) throws Exception {
        // The helper starts from a fresh login each time and ends on the confirmation screen.
        logIn();
        chooseProject("Market Prices").findViewById(R.id.fab).performClick();
        FormActivity f = next(FormActivity.class);
        // The fix is set before submitting, because submit refuses an entry without one.
        SurveyTest.locate(app, latitude, longitude);
        // Fields sit at odd child indexes, after their names, as in FormTest's field helper: child
        // 23 is field 11, and child 25 is field 12.
        ViewGroup page = f.findViewById(R.id.formholder);
        ((TextBox) page.getChildAt(1)).getMyEditText().setText("Balogun Market");
        ((Spinner) page.getChildAt(5)).setSelection(1);
        ((TextBox) page.getChildAt(7)).getMyEditText().setText("1250");
        ((DateTimeView) page.getChildAt(13)).getMyEditText().setText("01-06-2024");
        // The photo and recording fill the required media fields and give the two media rows
        // checked above.
        SurveyTest.takePicture(f, (CameraView) page.getChildAt(23));
        SurveyTest.record((AudioView) page.getChildAt(25));
        // Submit shows a dialog whose positive button sends the form on.
        f.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the camera screen
        // With the earlier started screens, such as the camera, drained by the loop above, the
        // confirmation is the screen left to open.
        return next(ConfirmActivity.class);
    }
}
