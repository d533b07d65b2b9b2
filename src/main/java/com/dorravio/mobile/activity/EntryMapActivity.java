/*
 * Shows the saved entries of one form as markers on a Google map, with optional area-of-interest
 * polygons that the user can switch on and off. onCreate reads the form id from stored settings
 * and loads that form's record and metadata JSON through an ORMLite DAO. It also reads the user
 * session, sets up the add-entry button and then asks for the map asynchronously. onMapReady
 * builds the markers from the "form" and "data" intent extras, positions the camera, opens a
 * detail dialog when a marker is tapped, draws the polygons into polygonMap and sets up the layer
 * chooser. The back key, the list menu item and the home button each start EntryListActivity with
 * the form's metadata and id.
 */
package com.dorravio.mobile.activity;

import com.dorravio.mobile.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravio.mobile.adapter.MyConfirmAdapter;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.location.GPSTracker;
import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Form;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Hold the coordinates of the last row handled in onMapReady's loop and serve as the final
     * camera target; with no rows they stay 0.0.
     */
    double lat,longi;
    private GoogleMap mMap;
    /**
     * Rows resolved from the intent extras; every row must have latitude, longitude and Date, or
     * the whole onMapReady block stops at that row.
     */
    private JSONArray formData = new JSONArray();
    private HashMap<String, Object> settings;
    private SettingPreference settingPref;
    private static final String TAG = "EntryMapActivity";
    private String userName, fullName;
    private int userId;
    private String form;
    private UserSessionManager session;
    private JSONArray formFields = new JSONArray();
    private JSONArray jarr;
    /**
     * Maps each area-of-interest name to its drawn polygon; with a duplicate name, put replaces
     * the entry, so the earlier polygon stays on the map but the chooser can no longer reach it.
     */
    Map<String,Polygon> polygonMap;
    private ImageButton layers;
    private GPSTracker gps;
    JSONObject json;
    private Form formObject;
    private PolylineOptions polylineOptions = new PolylineOptions();
    private int formId;
    private String type;

    DatabaseManager dbm;

    /**
     * Does not call super, so this activity stays on the back stack while the list opens; if
     * formObject is null, the resulting exception is caught and the back key does nothing.
     */
    @Override
    public void onBackPressed(){

        try {
            Intent gotoFormList = new Intent(EntryMapActivity.this, EntryListActivity.class);
            gotoFormList.putExtra("form", formObject.getMetaData());
            gotoFormList.putExtra("formid", formObject.getFormId());
            startActivity(gotoFormList);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper acquired in onCreate.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gps = new GPSTracker(this);
        Dao<Form, Integer> formDao;
        // A helper obtained here must be released once, which onDestroy does.
        FormDbHelper formDbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);
        dbm = new DatabaseManager(this);

        formDao = formDbHelper.getFormDao();

        setContentView(R.layout.activity_maps);
        session = new UserSessionManager(getApplicationContext());
        settingPref = new SettingPreference(getApplicationContext());
        layers = (ImageButton)findViewById(R.id.layers);
        HashMap user = session.getUserDetails();

            settings = settingPref.getSettings();

        // The settings must hold an Integer under "formid"; this unboxing cast sits outside any
        // try, so a missing value ends onCreate with an exception.
        formId = (int) settings.get("formid");
        try {
             // If this query fails, form stays null, the JSON parse below throws and type is left
             // null.
             form = formDao.queryForId(formId).getMetaData();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try{

            // Keeps the whole record so the navigation paths can pass its metadata and id on.
            formObject=formDao.queryForId(formId);
                Log.d(TAG,"testing...."+dbm.getAoi(formId).isEmpty());
                // The button's first visibility depends on whether any area rows exist; onMapReady
                // hides it again if none could actually be drawn.
                if (dbm.getAoi(formId).isEmpty()) {
                    layers.setVisibility(View.GONE);

                }
                if (!dbm.getAoi(formId).isEmpty()){
                    layers.setVisibility(View.VISIBLE);
                }


        }catch(Exception e){
            e.printStackTrace();
        }



        try {
            // Any missing key throws and skips the remaining assignments, leaving those fields at
            // their defaults.
            userName = user.get("name").toString();
            fullName = user.get("fullname").toString();
            userId = (int) user.get("id");
            Log.d(TAG, "testing...." + userName);
            Log.d(TAG, "testing...." + fullName);
            Log.d(TAG, "testing...." + userId);

        }
        catch(Exception e){
            e.printStackTrace();
        }
        UserSessionManager us = new UserSessionManager(this);
        // An inactive session only shows the expired dialog; setup below still runs.
        if(us.isActive() == false) {
            UtilHelper.expiredDialog(this, getResources().getString(R.string.host_url), userName);
        }

        try {
            json = new JSONObject(form);
            // Forms without a "type" count as "dc"; only "sv" sends the add button to
            // SurveyActivity.
            if(json.has("type")) {
                type = json.getString("type");
            } else {
                type = "dc";
            }
            formFields =json.getJSONArray("formfields");
            getSupportActionBar().setTitle(json.getString("name").toUpperCase());

        }
        catch (Exception e){
            e.printStackTrace();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    // The form is parsed again on each tap, and the id sent comes from the JSON's
                    // "formid", not from the settings value.
                    JSONObject json = new JSONObject(form);
                    Intent newentry;

                    if(type.equals("sv")) {
                        newentry = new Intent(EntryMapActivity.this, SurveyActivity.class);
                    } else {
                        newentry = new Intent(EntryMapActivity.this, FormActivity.class);
                    }
                    newentry.putExtra("formid", json.getInt("formid"));
                    newentry.putExtra("from","map");

                    newentry.putExtra("formname",json.getString("name").toString());
                    newentry.putExtra("form",json.toString());

                    startActivity(newentry);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;

    }

    /**
     * Each branch returns true once it handles its item; any other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The item title names the mode to switch to: while it reads "Normal View" the map goes
        // normal and the title becomes "Satellite View"; otherwise the map goes hybrid and the
        // title becomes "Normal View".
        if(id == R.id.sat) {
            if (item.getTitle().toString().equals("Normal View")) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                item.setTitle("Satellite View");
            } else {

                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                item.setTitle("Normal View");
            }
            return true;
        }
        // The list item and home below build the same intent as onBackPressed.
        if(id == R.id.listviewpage) {
            try {
                Intent gotoFormList = new Intent(EntryMapActivity.this, EntryListActivity.class);
                gotoFormList.putExtra("form", formObject.getMetaData());
                gotoFormList.putExtra("formid", formObject.getFormId());
                startActivity(gotoFormList);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return true;
        }
        if (id == android.R.id.home) {
            try {
                Intent gotoFormList = new Intent(EntryMapActivity.this, EntryListActivity.class);
                gotoFormList.putExtra("form", formObject.getMetaData());
                gotoFormList.putExtra("formid", formObject.getFormId());
                startActivity(gotoFormList);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return true;
        }
        else if(id == R.id.preferences) {
            // "from" is set to "other" for SettingsActivity.
            Intent prefs = new Intent(EntryMapActivity.this, SettingsActivity.class);
            prefs.putExtra("from", "other");
            startActivity(prefs);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        // This local form comes from the intent and shadows the field loaded in onCreate; the
        // marker dialog later uses this one.
        String form = getIntent().getStringExtra("form");

         String data = getIntent().getStringExtra("data");
                Log.d("EntryMapActivity", "testing..." + data);
         try{

             formData = UtilHelper.formNameResolver(form,data);

                ArrayList<MarkerOptions> locations=new ArrayList<MarkerOptions>();

                for(int j = 0; j < formData.length(); j++) {
                    Log.d("EntryMapActivity", "tesing  " + formData.getJSONObject(j));
                    JSONObject res = formData.getJSONObject(j);
                    // A missing coordinate throws here, jumping to the outer catch, so no markers,
                    // polygons or camera setup follow.
                    double lat = res.getDouble("latitude");
                    double lon = res.getDouble("longitude");
                    Iterator<String> itr = res.keys();
                    while(itr.hasNext()){
                        String k = itr.next();
                        if(k.equals("Date")) {
                            continue;
                        }

                    }
                    LatLng place = new LatLng(lat, lon);
                // Each row overwrites these, so after the loop they hold the last row's position.
                this.lat=lat;
                longi=lon;
                // The title keeps "ENTRY DATE -" before the date, because the click handler splits
                // on "-" and shows the piece after the first dash; the snippet carries the row
                // data that the dialog turns into a list.
                locations.add(new MarkerOptions().position(place)
                        .title("ENTRY DATE -\n"+ UtilHelper.dateResolver(res.getString("Date")))
                        .snippet(UtilHelper.snipDate(res))
                        .flat(true));

                    polylineOptions.add(place);

            }

                for (int k = 0; k < locations.size(); k++) {
                    mMap.addMarker(locations.get(k));
                }
                try {
                    // With no rows, get(0) throws; the local catch lets the rest of setup
                    // continue.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(locations.get(0).getPosition()));
                }catch (Exception e){
                    e.printStackTrace();
                }

             try {
                  // When a GPS fix is available the camera moves there instead, though the camera
                  // move near the end replaces both positions.
                  Location location = gps.getLocation();
                    if (location != null) {
                        Log.e("TAG", "GPS is on");
                         mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    }

             }catch (Exception e){
                 e.printStackTrace();
             }

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Builds a fresh dialog for each tap; returning true below consumes the
                        // click, so the map's default marker behaviour does not run.
                        final Dialog dialog=new Dialog(EntryMapActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.customdialog);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                       String[] dateSplit = marker.getTitle().split("-");
                        ArrayList<String> dialogForm = new ArrayList<>();
                        try {
                            Log.d("EntryMapActivity",marker.getSnippet() + " tetsing list");
                            // If conversion fails, the list stays empty and the dialog shows only
                            // the date.
                            dialogForm = UtilHelper.formJsonToList(marker.getSnippet(), form);
                        }
                        catch(Exception e){

                            e.printStackTrace();
                        }

                        TextView txt=(TextView)dialog.findViewById(R.id.dialogtxt);

                        txt.setText(dateSplit[1]);
                        dialog.getWindow().setTitleColor(ContextCompat.getColor(EntryMapActivity.this,R.color.colorPrimary));
                        // Playback is stopped both by the dismiss button and by cancelling, so it
                        // ends whichever way the dialog closes.
                        final MyConfirmAdapter mAdapter= new MyConfirmAdapter(EntryMapActivity.this, dialogForm,getWindowManager());
                        ListView lv= (ListView)dialog.findViewById(R.id.popdialog);
                        lv.setAdapter(mAdapter);
                        Button btn=(Button)dialog.findViewById(R.id.dismiss);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                mAdapter.stopPlayer();
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mAdapter.stopPlayer();
                            }
                        });
                        dialog.show();
                        return true;
                    }

                });
            // Rebuilt on each call, so only polygons drawn in this call are reachable from the
            // chooser.
            polygonMap = new HashMap<>();

            try {

                // Uses formObject's id; if formObject is null, the catch below leaves polygonMap
                // empty, which hides the layers button.
                List<AreaOfInterest> listAoi = dbm.getAoi(formObject.getFormId());
                List<LatLng> tempPoly;

                if (!listAoi.isEmpty()) {

                    try {
                        for (AreaOfInterest aoi : listAoi) {

                            // An exception for any area stops the loop; polygons already added
                            // stay on the map and in polygonMap.
                            tempPoly = UtilHelper.jsonToLatLng(aoi.getGeojson());

                            // An unparsable colour string makes Color.parseColor throw, which ends
                            // the loop the same way.
                            polygonMap.put(aoi.getName(),googleMap.addPolygon(new PolygonOptions()
                                    .addAll(tempPoly)
                                    .strokeColor(Color.parseColor(aoi.getColor()))
                                    .strokeWidth(8)
                                    .visible(true)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // no areas of interest drawn, so the layer chooser is hidden
            if(polygonMap.isEmpty()){
                layers.setVisibility(View.GONE);
            }

            layers.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The dialog is rebuilt from the polygons' current visibility on each tap, so
                    // its checkboxes always start from what the map shows.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EntryMapActivity.this);
                    List<String> places = new ArrayList<>();
                    List<Boolean> aoiIsActive=new ArrayList<>();
                    // Names and visibility flags are filled in the same pass over the keys, so
                    // index i in both arrays refers to the same area.
                    for(String key:polygonMap.keySet()){
                        places.add(key);
                        aoiIsActive.add(polygonMap.get(key).isVisible());
                    }

                    // Ticking boxes only changes this array; polygons change only when a button is
                    // pressed.
                    final boolean Visibility[] = UtilHelper.toPrimitiveArrayBool(aoiIsActive);
                    final String aoiNames[] = UtilHelper.toPrimitiveArrayString(places);
                    builder.setMultiChoiceItems(aoiNames, Visibility, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                            Visibility[i]=b;
                        }
                    })
                            .setCancelable(false)
                            .setTitle("Choose Geo-fence")
                            .setPositiveButton("Display", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Shows the checked polygons and hides the rest; the camera
                                    // centres on each shown one in turn, so with several ticked
                                    // the last in array order decides the view.
                                    for(int s=0; s< Visibility.length ; s++){
                                        if(Visibility[s]==true){
                                            polygonMap.get(aoiNames[s]).setVisible(true);
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(UtilHelper.getPolygonCenterPoint(polygonMap.get(aoiNames[s]).getPoints())));
                                        } else {
                                            polygonMap.get(aoiNames[s]).setVisible(false);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Hides every polygon; the flag array is left as is, but the
                                    // next opening reads visibility from the polygons again.
                                    for(int s=0; s<aoiNames.length ; s++){
                                        polygonMap.get(aoiNames[s]).setVisible(false);
                                    }
                                }
                            })
                            .setNeutralButton("Display All", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Shows every polygon without moving the camera.
                                    for(int s=0; s<aoiNames.length ; s++){
                                        polygonMap.get(aoiNames[s]).setVisible(true);
                                        Visibility[s]=true;
                                    }
                                }
                            });


                    // Create the alert dialog
                    AlertDialog dialog = builder.create();
                    // Show the alert dialog
                    dialog.show();
                }

            });


                mMap.getUiSettings().setZoomGesturesEnabled(true);
                mMap.setIndoorEnabled(true);
                // Needs location permission; without it this throws a SecurityException, the outer
                // catch takes it, and the camera setup below is skipped.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setMapToolbarEnabled(true);


                mMap.getUiSettings().setTiltGesturesEnabled(true);
                mMap.getUiSettings().setScrollGesturesEnabled(true);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
                // Returning false keeps the map's default response to the location button.
                mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                mMap.getMyLocation();
                return false;
            }
        });

        // The target is the last entry's coordinates. With no entries the target is 0, 0.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat,longi)) // Center Set
                .zoom(17.0f)                // Zoom
                .build();                   // Creates a CameraPosition from the builder
        // Centres on the last entry at zoom 17, overriding the earlier moves to the first entry or
        // the GPS fix.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));




        // Starts from the position set above, so nothing cancels it; this zooms to level 15 over
        // 2000 ms.
        mMap.animateCamera(CameraUpdateFactory
                .zoomTo(15), 2000, null);

            // Repeats earlier settings; only setBuildingsEnabled is new here.
            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


}
