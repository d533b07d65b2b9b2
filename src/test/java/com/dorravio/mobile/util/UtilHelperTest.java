/*
 * Robolectric tests of UtilHelper's static helpers and of the DatabaseManager queries they work
 * with. The covered parts are string arithmetic, GeoJSON rings and point-in-polygon checks,
 * renaming form entries by survey order or field name, listing and dating entries, and serializing
 * queue rows. BOX is the only shared state; the database test uses the Robolectric application's
 * own database.
 */
package com.dorravio.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.TrackLog;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The arithmetic, geometry, form mapping and database helpers give what their comments describe. */
@RunWith(RobolectricTestRunner.class)
public class UtilHelperTest {
    // The data file's area of interest: a box from longitude 3.37 to 3.41 and latitude 6.43 to 6.47.
    private static final String BOX = "{\"type\":\"Polygon\",\"coordinates\":[[[3.37,6.43],[3.41,6.43],[3.41,6.47],[3.37,6.47],[3.37,6.43]]]}";

    @Test
    public void arithmeticFoldsGroupsThenProductsThenSums() throws Exception {
        // doubleConverter rewrites each integer token as a double with ".0".
        assertEquals("1.0 + 12.0", UtilHelper.doubleConverter("1 + 12"));
        // Products fold before sums: 3 * 4 = 12, then 2 + 12 - 1 = 13.
        assertEquals("13.0", UtilHelper.calculate("2.0 + 3.0 * 4.0 - 1.0"));
        // Equal-rank operators go left to right: 8 / 2 = 4, then 4 * 2 = 8.
        assertEquals("8.0", UtilHelper.calculate("8.0 / 2.0 * 2.0"));
        // 3 * 4 = 12 first, then 2 - 12 + 1 = -9.
        assertEquals("-9.0", UtilHelper.calculate("2 - 3 * 4 + 1"));
        assertEquals("42.0", UtilHelper.calculate("2 * 3 + 12 * 3"));
        // Division chains left to right: 1 / 2 = 0.5, then 0.5 / 1 = 0.5, then 0.5 / 2 = 0.25.
        assertEquals("0.25", UtilHelper.calculate("1 / 2 / 1 / 2"));
        assertEquals("7.0", UtilHelper.calculate("7"));
        // The innermost group resolves first: 3 * 4 = 12, then 2 + 12 = 14.
        assertEquals("14.0", UtilHelper.arithemeticDependency("(2.0 + (3.0 * 4.0))"));
        assertEquals("25.0", UtilHelper.arithemeticDependency("((2 + 3) * (4 + 1))"));
        // (1 + 2) = 3, times 3 gives 9, and subtracting 4 gives 5.
        assertEquals("5.0", UtilHelper.arithemeticDependency("((1 + 2) * 3) - 4"));
        assertEquals("4.0", UtilHelper.arithemeticDependency("(1 + 1) + (1 + 1)"));
        // The ten groups are 2 through 11, which add up to 65 with or without an outer pair of
        // parentheses.
        assertEquals("65.0", UtilHelper.arithemeticDependency("(1 + 1) + (1 + 2) + (1 + 3) + (1 + 4) + (1 + 5) + (1 + 6) + (1 + 7) + (1 + 8) + (1 + 9) + (1 + 10)"));
        assertEquals("65.0", UtilHelper.arithemeticDependency("((1 + 1) + (1 + 2) + (1 + 3) + (1 + 4) + (1 + 5) + (1 + 6) + (1 + 7) + (1 + 8) + (1 + 9) + (1 + 10))"));
        // The test expects "0" for 0 / 0, while 1 / 0 gives Infinity.
        assertEquals("0", UtilHelper.arithemeticDependency("0 / 0"));
        assertEquals("Infinity", UtilHelper.arithemeticDependency("1 / 0"));
        // The test expects an empty result when spaces pad the inside of the parentheses.
        assertEquals("", UtilHelper.arithemeticDependency("( 1 + 2 )"));
    }

    @Test
    public void geometryReadsGeoJsonAsLongitudeLatitude() {
        // Each pair is read as [longitude, latitude] and swapped into a LatLng. The repeated
        // closing point counts, so the box gives 5 points.
        List<LatLng> box = UtilHelper.jsonToLatLng(BOX);
        assertEquals(5, box.size());
        assertEquals(new LatLng(6.43, 3.37), box.get(0));
        assertEquals(new LatLng(6.43, 3.41), box.get(1));
        // Empty coordinates give null, and a pair with fewer than two numbers, such as [3], is
        // dropped.
        assertNull(UtilHelper.jsonToLatLng("{\"coordinates\":[]}"));
        assertEquals(Arrays.asList(new LatLng(2, 1)), UtilHelper.jsonToLatLng("{\"coordinates\":[[[1,2],[3]]]}"));

        // The box centre is inside, while points east, west and north of the box are outside.
        assertTrue(UtilHelper.isPointInPolygon(new LatLng(6.45, 3.39), BOX));
        assertFalse(UtilHelper.isPointInPolygon(new LatLng(6.45, 3.45), BOX));
        assertFalse(UtilHelper.isPointInPolygon(new LatLng(6.45, 3.30), BOX));
        assertFalse(UtilHelper.isPointInPolygon(new LatLng(6.50, 3.39), BOX));
        String triangle = "{\"coordinates\":[[[0,0],[10,0],[0,10],[0,0]]]}";
        // The triangle's long edge runs where longitude plus latitude equals 10. The point (2, 2)
        // lies inside it, and (6, 6) lies beyond it.
        assertTrue(UtilHelper.isPointInPolygon(new LatLng(2, 2), triangle));
        assertFalse(UtilHelper.isPointInPolygon(new LatLng(6, 6), triangle));
        // A ring that does not repeat its first point lacks its closing edge.
        assertTrue(UtilHelper.isPointInPolygon(new LatLng(6.45, 3.30), BOX.replace(",[3.37,6.43]]]", "]]")));

        // The centre of the bounding box, not the triangle's centroid (3, 3.33).
        assertEquals(new LatLng(4.5, 5), UtilHelper.getPolygonCenterPoint(Arrays.asList(new LatLng(0, 0), new LatLng(0, 10), new LatLng(9, 0))));
    }

    @Test
    public void formMappingNamesFieldsBySurveyOrderOrName() throws Exception {
        // The same three fields serve both form types; only the type key differs.
        String fields = "\"formfields\":[{\"formfieldid\":1001,\"order\":1,\"name\":\"Code\"},"
                + "{\"formfieldid\":1002,\"order\":2,\"name\":\"Name\"},{\"formfieldid\":1003,\"order\":3,\"name\":\"Email\"}]}";
        String sv = "{\"type\":\"sv\"," + fields, dc = "{\"type\":\"dc\"," + fields;
        String entries = "[{\"1002\":\"Chinedu\",\"1001\":\"EN-01\",\"latitude\":\"6.44\",\"longitude\":\"3.38\",\"User\":\"Ada Demo\",\"Date\":\"1717232400000\"}]";

        // Survey forms name keys "Question N" by field order. Field 1003 has no value in the
        // entry, so no "Question 3" appears.
        JSONObject survey = UtilHelper.formNameResolver(sv, entries).getJSONObject(0);
        assertEquals("EN-01", survey.getString("Question 1"));
        assertEquals("Chinedu", survey.getString("Question 2"));
        assertFalse(survey.has("Question 3"));
        // Other forms use the field names. The entry keeps 6 keys: the two mapped fields plus the
        // four other keys.
        JSONObject named = UtilHelper.formNameResolver(dc, entries).getJSONObject(0);
        assertEquals("EN-01", named.getString("Code"));
        assertEquals(6, named.length());
        // The test expects a JSONException when the entry has no "Date" key.
        assertThrows(JSONException.class, () -> UtilHelper.formNameResolver(dc, entries.replace("\"Date\"", "\"When\"")));

        // The list holds key/value JSON strings for the form fields only, in field order, leaving
        // out location, user and date keys.
        assertEquals(Arrays.asList("{\"key\":\"Question 1\",\"value\":\"EN-01\"}", "{\"key\":\"Question 2\",\"value\":\"Chinedu\"}"),
                UtilHelper.formJsonToList(survey.toString(), sv));
        assertEquals(Arrays.asList("{\"key\":\"Code\",\"value\":\"EN-01\"}", "{\"key\":\"Name\",\"value\":\"Chinedu\"}"),
                UtilHelper.formJsonToList(named.toString(), dc));

        // The default zone and locale are saved and restored in finally, because dateResolver's
        // output depends on them and other tests share them.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Locale.setDefault(Locale.US);
            assertEquals("1 Jun 2024 9:00:00 AM", UtilHelper.dateResolver("1717232400000"));
            // A value that is not a number comes back unchanged.
            assertEquals("yesterday", UtilHelper.dateResolver("yesterday"));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }

        Queue sent = new Queue(), broken = new Queue();
        sent.setJsonString("{\"1001\":\"EN-01\"}");
        sent.setStatus(Queue.ALL_SENT);
        broken.setJsonString("{not json");
        // The row with broken JSON is skipped. The sent row is serialized with its status added
        // under statusQueueCheck.
        List<String> listed = UtilHelper.queueToString(Arrays.asList(broken, sent));
        assertEquals(1, listed.size());
        JSONObject entry = new JSONObject(listed.get(0));
        assertEquals("EN-01", entry.getString("1001"));
        assertEquals(Queue.ALL_SENT, entry.getInt("statusQueueCheck"));

        JSONObject withDate = new JSONObject("{\"Code\":\"EN-01\",\"Date\":\"1717232400000\"}");
        // snipDate returns the JSON without Date and also removes Date from the object passed in.
        assertEquals("{\"Code\":\"EN-01\"}", UtilHelper.snipDate(withDate));
        assertFalse(withDate.has("Date"));
    }

    @Test
    public void databaseHelpersTouchOnlyTheRowsTheyName() throws Exception {
        // One unsent queue row for form 7 and one track log are stored, then the helper is
        // released before the lookups run.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        Queue unsent = new Queue();
        unsent.setFormId(7);
        unsent.setDateCollected(new Date(1717232400000L));
        db.getDataDao().create(unsent);
        TrackLog track = new TrackLog();
        track.setTimestamp(new Date(1717232400000L));
        db.getTrackDao().create(track);
        db.releaseHelper();

        assertEquals(1, db.getUnsentQueued(7).getAllQueue().size());
        // removeTracks reports success and clears the track logs, but leaves the queue row in
        // place.
        assertTrue(UtilHelper.removeTracks(RuntimeEnvironment.getApplication()));
        assertTrue(db.getUnsentTracks().isEmpty());
        assertEquals(1, db.getUnsentQueued().getAllQueue().size());

        // Updating an unknown media name does not throw. saveForms skips the entry without a
        // formid, so 5 is the first stored form.
        db.updateMedia("missing.jpg");
        db.saveForms(new JSONArray("[{\"name\":\"no id\"},{\"formid\":5}]"));
        assertEquals(5, db.getForms().getAllForms().get(0).getFormId());
    }
}
