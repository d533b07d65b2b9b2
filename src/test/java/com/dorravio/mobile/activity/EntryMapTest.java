/*
 * Tests of the map screen, reached from the entry list's map menu item. With the Market Prices
 * entries listed, it checks the markers, the camera, a marker's details dialog, and the area
 * polygon. The area is hidden and shown again through the layers chooser. The test then checks the
 * satellite toggle, the menu's navigation, and the add button. It switches to the survey form to
 * check the empty map, the hidden layers button, and the survey add button. openMap, map and
 * chooser are helpers for the screen, the GoogleMap and the layers dialog.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The entry list's "Map View" shows its entries and the form's areas of interest. */
public class EntryMapTest extends HostTestBase {

    private EntryMapActivity openMap(EntryListActivity list) throws Exception {
        // Clicking the menu item runs the list's own selection handling, which starts the map
        // screen.
        shadowOf(list).clickMenuItem(R.id.mapview);
        return next(EntryMapActivity.class);
    }

    private static GoogleMap map(EntryMapActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static AlertDialog chooser(View layers) {
        layers.performClick();
        // The chooser is shown only once pending main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsMarkersAndAreasWithLayersSatelliteMenuAndNewEntry() throws Exception {
        logIn();
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", false, true);
        EntryListActivity list = chooseProject("Market Prices");
        RecyclerView rows = EntryListTest.rows(list);
        // Both entries must be listed before the map opens, since the markers are built from them.
        waitUntil("the entries", () -> rows.getAdapter().getItemCount() == 2);
        EntryMapActivity screen = openMap(list);
        GoogleMap map = map(screen);

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        // The camera is centred on the last marker.
        assertEquals("centred on the last entry", markers.get(1).getPosition(), map.getCameraPosition().target);
        Marker jankara = markers.get(0);
        // A marker's title is "ENTRY DATE -", a line break, and the entry's date formatted by
        // dateResolver.
        assertEquals("ENTRY DATE -\n" + UtilHelper.dateResolver("1718182800000"), jankara.getTitle());
        assertTrue(jankara.getSnippet().contains("Jankara Market"));
        assertEquals(new LatLng(6.46, 3.385), jankara.getPosition());
        // Tapping a marker opens a dialog with the entry's date and each answer as "name\nvalue".
        map.clickMarker(jankara);
        shadowOf(Looper.getMainLooper()).idle();
        String dialog = latestDialogText();
        assertTrue(dialog, dialog.contains(UtilHelper.dateResolver("1718182800000")) && dialog.contains("Market name\nJankara Market"));

        Polygon area = map.getPolygons().get(0);
        assertEquals(1, map.getPolygons().size());
        // The form has one area; its first vertex is (6.43, 3.37).
        assertEquals(new LatLng(6.43, 3.37), area.getPoints().get(0));
        assertTrue(area.isVisible());
        View layers = screen.findViewById(R.id.layers);
        assertEquals(View.VISIBLE, layers.getVisibility());
        AlertDialog choose = chooser(layers);
        // The chooser lists each area by name.
        assertEquals("Lagos Island Markets", choose.getListView().getAdapter().getItem(0));
        // Checking the area in the chooser and confirming hides its polygon; the neutral button
        // shows it again.
        shadowOf(choose).clickOnItem(0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(area.isVisible());
        chooser(layers).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(area.isVisible());

        // The options menu is built by the screen itself, so each item can be selected directly.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem sat = menu.findItem(R.id.sat);
        // The satellite item switches the map between hybrid and normal each time it is selected.
        screen.onOptionsItemSelected(sat);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        screen.onOptionsItemSelected(sat);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        screen.onOptionsItemSelected(menu.findItem(R.id.listviewpage));
        assertEquals(EntryListActivity.class.getName(), EntryListTest.started(app).getComponent().getClassName());
        screen.onOptionsItemSelected(menu.findItem(R.id.preferences));
        Intent settings = EntryListTest.started(app);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings opened from the map are told they come from "other".
        assertEquals("other", settings.getStringExtra("from"));
        screen.findViewById(R.id.fab).performClick();
        Intent entry = EntryListTest.started(app);
        assertEquals(FormActivity.class.getName(), entry.getComponent().getClassName());
        // The add button opens the data-collection form for the chosen form id.
        assertEquals(DC_FORM, entry.getIntExtra("formid", 0));

        // The survey form: no entries downloaded, no areas, and a new entry is a survey
        new SettingPreference(app).createUserSettings(SURVEY_FORM, "Medium", false, false);
        screen = openMap(open(EntryListActivity.class, new Intent(app, EntryListActivity.class)));
        assertEquals(0, map(screen).getMarkers().size());
        // Without areas the layers button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layers).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        assertEquals(SurveyActivity.class.getName(), EntryListTest.started(app).getComponent().getClassName());
    }
}
