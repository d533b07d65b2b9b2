/*
 * Runs one survey form whose fields arrive as JSON in the launching intent, showing one field at a
 * time until a confirmation screen takes over. formBuilder turns the field at questionIndex into a
 * widget and a seven-slot descriptor kept in valueAttributes. nextEvent hands that descriptor to
 * qualityCheckEvent, which reads the widget, saves the answer into jsonObj, formdata and
 * cachedAnswers, and runs the post validation and jump rules. The step stored in next then moves
 * questionIndex, the new field's pre rules may skip it or send the user back, and backStack
 * records visited indices for previousEvent. At the last field confirmationEvent adds the
 * fused-location fix and opens ConfirmActivity, while camera, gallery and barcode results come
 * back through onActivityResult.
 */
package com.dorravio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.components.AudioView;
import com.dorravio.mobile.components.BarCodeView;
import com.dorravio.mobile.components.CameraView;
import com.dorravio.mobile.components.DateTimeView;
import com.dorravio.mobile.components.TextBox;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.location.GPSTracker;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.QueueList;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity receives Play Services connection callbacks and fused-location updates itself, so
 * the client made in buildGoogleApiClient reports back here and onLocationChanged keeps
 * mLastLocation current.
 */
public class SurveyActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , LocationListener {
    /**
     * Taken from the "formid" extra, 0 when absent; it goes into image and audio file names and
     * selects the queued entries loaded when leaving for the map.
     */
    private int formId;
    private String formName;
    /**
     * Raw form JSON from the "form" extra; parsed once in onCreate and passed on as text to the
     * list, map, data-loss and confirmation screens.
     */
    private String form;
    private LinearLayout layout;
    /**
     * Container of the field now on screen. Each builder adds a new container to layout and stores
     * it here, and navigation hides this one before building the next, so earlier containers stay
     * in layout but hidden.
     */
    private View views;
    private ImageButton nextq;
    private ImageButton previousq;
    /**
     * Zero-based position in jsonarr of the field on screen; pagination shows it plus one, and
     * conditions, valueAttributes and backStack all use this index.
     */
    private int questionIndex = 0;
    private TextView header;
    private TextView question;
    /**
     * The "formfields" array; an entry's position in it is the questionIndex that displays it.
     */
    private JSONArray jsonarr;
    private JSONObject jsonObject = new JSONObject();
    private TextView pagination;
    /**
     * Labels such as "Question 4(image)" of required image fields; checked by label because an
     * image descriptor holds a file path instead of a widget.
     */
    private ArrayList<String> imageRequired;
    private Bitmap bmp;
    /**
     * Labels ending in "(audio)" of required audio fields, checked the same way as imageRequired.
     */
    private ArrayList<String> audioRequired;
    /**
     * Descriptors from formBuilder. Filled with List.add(index, value), which inserts and shifts
     * later entries, so get(questionIndex) returns the entry most recently inserted at that index;
     * skipped or jumped-over indices get null inserted.
     */
    private List<Object[]> valueAttributes;
    /**
     * Header label of the last barcode field built; it keys barcodeList so a scan result is
     * written into that field's text box.
     */
    private String barcodeId;
    private String userName;
    /**
     * Request code for the Play Services error dialog, matched again in onActivityResult.
     */
    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fix with an accuracy under 1000 m, or null; displayLocation reads it at submission.
     */
    private Location mLastLocation;
    /**
     * For each questionIndex, the outcome of every dependency rule keyed by its dependencyid;
     * validationCheck fills it, and nextEvent and qualityCheckEvent read it to decide skips and
     * errors.
     */
    private Map<Integer, Map<Integer, Boolean>> conditions;
    /**
     * Shared layout params giving every radio button the same side margins.
     */
    private LinearLayout.LayoutParams radioParams;
    /**
     * Maps a prepared image path to the CameraView that asked for it, so setPic can show the
     * returned picture in the right view.
     */
    private Map<String, CameraView> images = new HashMap<>();
    /**
     * Barcode views keyed by header label, filled by initiateScan and read by setReading.
     */
    private Map<String, BarCodeView> barcodeList = new HashMap<>();
    /**
     * View ids of required widgets: text-like fields, dropdowns, radio groups and every box of a
     * required checkbox field. Ids are only added, so rebuilding a field on a revisit adds it
     * again, which contains checks ignore.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Used only by displayLocation, whose null result means gpsChecker reported false.
     */
    private GPSTracker gps;
    /**
     * Current image target: set by createImageFile, restored from the cache by imageBuilder, and
     * read by onActivityResult and setPic after the camera or gallery returns.
     */
    private String path;
    private UserSessionManager session;
    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;
    /**
     * Id of the field last built, which is the one on screen; the post pass of validationCheck and
     * previousEvent rely on it.
     */
    private int formfieldid;
    /**
     * Every AudioView built in this activity, so stopAllPlayers can halt playback on pause and on
     * each move.
     */
    private Set<AudioView> audioProperties = new HashSet<>();
    /**
     * Answer text per formfieldid written by qualityCheckEvent. Builders restore widget state from
     * it, pre rules and jumps read it, and any data here makes leaving go through the data-loss
     * dialog.
     */
    private Map<Integer, String> cachedAnswers = new HashMap<>();
    /**
     * Distinct header labels in the order first shown, passed to ConfirmActivity as "names".
     */
    private ArrayList<String> names;
    /**
     * formfieldid to "Question " plus the field's order, kept in form order. Besides header text
     * it is parsed back into an order number by jumpEvent, so its format must stay "Question N".
     */
    private Map<Integer, String> questionNames = new LinkedHashMap<>();
    /**
     * Visited indices, most recent last and without duplicates; nextEvent and confirmationEvent
     * push, previousEvent pops, and its size decides whether back steps or leaves the survey.
     */
    private List<Integer> backStack = new ArrayList<>();
    /**
     * Messages gathered by validationCheck and shown through UtilHelper.dependencyPrompt.
     */
    private List<String> errmsg = new ArrayList<>();
    /**
     * Step for the next forward move, set by jumpEvent and reset to 1 after use or a refused move.
     */
    private int next = 1;
    /**
     * Submitted answers keyed by formfieldid as text; image and audio fields store only the file
     * name, and checkbox answers separate choices with " ,".
     */
    private JSONObject jsonObj = new JSONObject();

    private static final String TAG = "SurveyActivity";
    /**
     * Maps each answered field's label to its formfieldid; sent to ConfirmActivity as "details".
     */
    private JSONObject formdata = new JSONObject();
    /**
     * Request code for the camera and gallery chooser opened from an image field.
     */
    public static final int GALLERY_DATA = 11;



    /**
     * With one entry or none on backStack the survey is left: cached answers bring up the
     * data-loss dialog, otherwise the "from" extra picks the map or list screen. With more entries
     * back steps to the previous field through previousEvent.
     */
    @Override
    public void onBackPressed() {
        // After the first forward move backStack holds only index 1, so at that point back leaves
        // the survey here rather than returning to the first field.
        if (backStack.size() <= 1) {
            String from = getIntent().getStringExtra("from");
            if (UtilHelper.hasData(cachedAnswers)) {
                UtilHelper.dataLossDialog(this, form, from,formId);
            } else {
                // The map screen gets the form plus every queued entry for this formId as a JSON
                // array; an entry whose stored string fails to parse is logged and left out.
                if (from.equals("map")) {
                    DatabaseManager databaseManager = new DatabaseManager(this);
                    QueueList queues = databaseManager.getAllQueued(formId);
                    JSONArray jsonArray = new JSONArray();
                    if (queues.getAllQueue().size() > 0) {
                        for (Queue q : queues.getAllQueue()) {
                            try {
                                jsonArray.put(new JSONObject(q.getJsonString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Intent intent = new Intent(this, EntryMapActivity.class);
                    intent.putExtra("form", form);
                    intent.putExtra("data", jsonArray.toString());
                    startActivity(intent);
                } else if (from.equals("list")) {
                    // The list screen receives only the form text.
                    try {
                        Intent intent = new Intent(this, EntryListActivity.class);
                        intent.putExtra("form", form);

                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            try {
                previousEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the form from the intent, builds the question labels and shows the first field;
     * location setup depends on Play Services being present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gps = new GPSTracker(this);
        setContentView(R.layout.activity_survey);
        names = new ArrayList<>();

        session = new UserSessionManager(getApplicationContext());
        // finish() only schedules closing, so the rest of onCreate still runs in this call.
        if (session.checkLogin()) {
            finish();
        }
        HashMap<String, Object> user = session.getUserDetails();
        try {
            userName = user.get("name").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An inactive session shows the expiry dialog but setup carries on underneath it.
        if (!new UserSessionManager(this).isActive()) {
            UtilHelper.expiredDialog(this, getResources().getString(R.string.host_url),userName);
        }
        Intent intent = getIntent();
        // Defaults to 0 when the "formid" extra is absent.
        formId = intent.getIntExtra("formid", 0);
        formName = getIntent().getStringExtra("formname");
        try {
            // The location client is built here only when Play Services is available; otherwise
            // the repair result in onActivityResult builds it.
            if (checkGooglePlayServices()) {
                buildGoogleApiClient();
                createLocationRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // formName must be present in the intent, since toUpperCase is called on it directly.
        getSupportActionBar().setTitle(formName.toUpperCase());
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(formName);
        form = getIntent().getStringExtra("form");
        layout = (LinearLayout) findViewById(R.id.valueholder);
        nextq = (ImageButton) findViewById(R.id.next);
        previousq = (ImageButton) findViewById(R.id.prev);
        header = (TextView) findViewById(R.id.questionheader);
        question = (TextView) findViewById(R.id.question);
        pagination = (TextView) findViewById(R.id.pagination);
        imageRequired = new ArrayList<>();
        audioRequired = new ArrayList<>();
        valueAttributes = new ArrayList<>();
        conditions = new HashMap<>();
        radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and apply to each radio button added with these params.
        radioParams.setMargins(25, 0, 25, 5);

        try {
            Log.d(TAG, "testing form \n" + form);
            jsonObject = new JSONObject(form);
            jsonarr = jsonObject.getJSONArray("formfields");
            // Labels for every field are built before the first is shown, because builders and
            // jumpEvent look up questionNames for any field id. For order 3 the label is "Question
            // 3".
            for (int i = 0; i < jsonarr.length(); i++) {
                questionNames.put(jsonarr.getJSONObject(i).getInt("formfieldid"), "Question " + jsonarr.getJSONObject(i).get("order").toString());
            }
            // Shows the first field and wires the buttons; a parse failure is logged and leaves
            // the screen without a field.
            surveyBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Separate client used only for App Indexing, connected in onStart and disconnected in
        // onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Handles three kinds of result: the Play Services repair, the image chooser and, through
     * IntentIntegrator, a barcode scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Play Services were just repaired, so the location client is made if it was
                    // skipped at start, then connected here unless already connecting.
                    if (mGoogleApiClient == null) {
                        buildGoogleApiClient();
                        createLocationRequest();
                    }
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                    break;
                // A cancelled repair closes the survey with a toast.
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        } else if (requestCode == GALLERY_DATA) {
            if (resultCode == RESULT_OK) {
                // With EXTRA_OUTPUT set, a camera app may return no intent at all, so a null
                // result is treated as a capture already written to path.
                boolean isCamera = true;
                if (returnIntent != null) {
                    String action = returnIntent.getAction();
                    isCamera = action != null && action
                            .equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                if (isCamera) {
                    UtilHelper.galleryAddPic(path, this);
                    setPic();
                } else {
                    // A gallery pick is copied byte for byte into the path prepared when the
                    // chooser opened, so the stored answer is a file in the image folder just as
                    // for a camera shot.
                    try {
                        FileInputStream fis = null;
                        OutputStream fOut = null;

                        File file = new File(path);
                        // Resolves the picked content URI to a file path through the media store's
                        // DATA column.
                        File copyfile = new File(getRealPathFromURI(returnIntent.getData()));

                        fOut = new FileOutputStream(file);
                        fis = new FileInputStream(copyfile);

                        // Create a ByteArrayOutputStream object to collect bytes from the file
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int nRead;
                        byte[] data = new byte[1024];
                        try {
                            while ((nRead = fis.read(data)) != -1) {
                                buffer.write(data, 0, nRead);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fis.close();
                        // Write that byte data to the destination
                        try {
                            // The whole source is held in memory before writing, so the copy needs
                            // as much memory as the picture's size.
                            fOut.write(buffer.toByteArray());
                        } finally {
                            fOut.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both branches register path with the gallery and then show it in the
                    // CameraView mapped to path.
                    UtilHelper.galleryAddPic(path, this);
                    setPic();
                }
            }
        }
        // IntentIntegrator returns null for request codes other than its own, so camera and Play
        // Services results take the else branch; a cancelled scan has null contents and leaves the
        // field unchanged.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, returnIntent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                setReading(scanResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, returnIntent);
        }

    }

    /**
     * Queries the media store for the DATA column of the URI and returns it from the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Writes the scanned text into the barcode view registered by initiateScan under barcodeId.
     */
    private void setReading(String scanContent) {
        barcodeList.get(barcodeId).getMyEditText().setText(scanContent);
    }

    /**
     * Decodes path through UtilHelper.setPic and shows it center-cropped in the view images holds
     * for path; if decoding throws, bmp keeps its previous bitmap.
     */
    private void setPic() {
        try {
            bmp = UtilHelper.setPic(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CameraView tempCam = images.get(path);
        tempCam.getImg().setScaleType(ImageView.ScaleType.CENTER_CROP);
        tempCam.getImg().setImageBitmap(bmp);

    }

    /**
     * Names the file title, "_", the current time in milliseconds and ".jpg" inside the image
     * folder, creating the folder if needed, and also stores the absolute path in path. A title
     * D_7_12 at time T gives D_7_12_T.jpg.
     */
    private File createImageFile(String title, String description) throws IOException {
        Calendar calendar = Calendar.getInstance();
        long currentTimeStamp = calendar.getTimeInMillis();
        String imgFileName = title + "_" + currentTimeStamp;
        File storageDir = new File(UtilHelper.imagePath());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = new File((storageDir + "/" + imgFileName + ".jpg"));
        path = image.getAbsolutePath();
        Log.d(TAG,"testing..."+ storageDir + " " +path);
        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Home takes the same exit path as onBackPressed with a short back stack, however many fields
     * were visited; preferences also guards cached answers with the data-loss dialog before
     * opening settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //home
        if (id == android.R.id.home) {
            String from = getIntent().getStringExtra("from");
            if (UtilHelper.hasData(cachedAnswers)) {
                UtilHelper.dataLossDialog(this, form, from,formId);
            } else {
                if (from.equals("map")) {
                    DatabaseManager databaseManager = new DatabaseManager(this);
                    QueueList queues = databaseManager.getAllQueued(formId);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    if (queues.getAllQueue().size() > 0) {
                        for (Queue q : queues.getAllQueue()) {
                            try {
                                jsonArray.put(new JSONObject(q.getJsonString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Intent intent = new Intent(this, EntryMapActivity.class);
                    intent.putExtra("form", form);
                    intent.putExtra("data", jsonArray.toString());
                    startActivity(intent);
                } else if (from.equals("list")) {
                    try {
                        Intent intent = new Intent(this, EntryListActivity.class);
                        intent.putExtra("form", form);

                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        else if (id == R.id.preferences) {
            if (UtilHelper.hasData(cachedAnswers)) {
                UtilHelper.dataLossDialog(this, form, "other",formId);
            } else {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("from", "other");
                startActivity(intent);
            }


            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when gps.gpsChecker() is false, which confirmationEvent treats as location
     * being off. Otherwise the map holds latitude as xCordinate, longitude as yCordinate and
     * accuracy, or both coordinates at 0.0 and no accuracy when no fix has arrived.
     */
    private Map<String, Double> displayLocation() {
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        Map<String, Double> locationbundle = new HashMap<>();
        if (gps.gpsChecker()) {
            if (mLastLocation != null) {
                double latitude = mLastLocation.getLatitude();
                double longtitude = mLastLocation.getLongitude();
                double accuracy = mLastLocation.getAccuracy();
                locationbundle.put("xCordinate", latitude);
                locationbundle.put("yCordinate", longtitude);
                locationbundle.put("accuracy", accuracy);
            } else {
                locationbundle.put("xCordinate", 0.0);
                locationbundle.put("yCordinate", 0.0);
            }
            return locationbundle;
        }
        return null;
    }

    /**
     * On failure the error dialog opens, and its outcome returns to onActivityResult under
     * REQUEST_CODE_RECOVER_PLAY_SERVICES.
     */
    protected boolean checkGooglePlayServices() {
        // Check that Google Play services is available
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // Google Play services is not available, so show the error dialog
            GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registers this activity for callbacks and the location API; connecting happens later in
     * onStart or after a Play Services repair.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Updates start as soon as the client connects; startLocationUpdates checks the fine-location
     * permission itself.
     */
    @Override
    public void onConnected(Bundle bundle) {
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Restarts the updates removed in onPause; a client still connecting starts them through
     * onConnected instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }


    /**
     * Both clients connect here and disconnect in onStop; mGoogleApiClient is null when Play
     * Services was missing at start and no repair has built it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    /**
     * Asks for high-accuracy fixes about every 5 seconds, accepting them as often as every second.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5 * 1000);
        mLocationRequest.setFastestInterval(1 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Keeps a fix only when its accuracy radius is under 1000 m. A worse reading clears the
     * previous fix, so until a better one arrives displayLocation reports 0.0 coordinates and
     * submission is refused.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = null;
        if (location.getAccuracy() < 1000f) {
            mLastLocation = location;
            Log.d(TAG, "Location changed .....................");
        }
    }

    /**
     * Without the fine-location permission no updates are requested and mLastLocation keeps its
     * current value.
     */
    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        Log.d(TAG, "Location updates .....................");
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        Log.d(TAG, "Location stopped .....................");
    }

    /**
     * Stops audio playback and location updates while the screen is not in front; onResume
     * restarts the updates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UtilHelper.stopAllPlayers(audioProperties);
        if (mGoogleApiClient != null) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        client.disconnect();
    }

    /**
     * Picks the builder by inputtype, ignoring case; text, email, password and number share the
     * text box builder. Each returns a seven-slot descriptor: 0 formfieldid, 1 header label with
     * "(image)" or "(audio)" for media, 2 the widget, checkbox list or media path, 3 the type or
     * the radio button array, 4 post validation rules, 5 jump rules, 6 the dependencyoption or
     * null. Any other type returns null and builds nothing.
     */
    public Object[] formBuilder(JSONObject jobj) throws Exception {
        String type = jobj.get("inputtype").toString();
        if (type.equalsIgnoreCase("text")
                || type.equalsIgnoreCase("email")
                || type.equalsIgnoreCase("password")
                || type.equalsIgnoreCase("number")
                ) {

            return editTextBuilder(jobj, type);
        } else if (type.equalsIgnoreCase("barcode")) {

            return barcodeBuilder(jobj, type);

        } else if (type.equalsIgnoreCase("image")) {

            return imageBuilder(jobj, type);

        } else if (type.equalsIgnoreCase("audio")) {

            return audioBuilder(jobj, type);

        } else if(type.equalsIgnoreCase("checkbox") ) {
            return checkBoxBuilder(jobj, type);
        }else if (type.equalsIgnoreCase("dropdown")) {
            return dropDownBuilder(jobj, type);

        } else if (type.equalsIgnoreCase("radio")) {
            return radioButtonBuilder(jobj, type);

        } else if (type.equalsIgnoreCase("date")) {
            return dateBuilder(jobj, type);
        }
        return null;
    }


    /**
     * Describes the screen view reported to App Indexing when the activity starts and stops.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Survey Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Builds a TextBox for text, email, password and number fields. The cached answer is applied
     * after the default value, so a revisit shows what was entered rather than the default.
     */
    public Object[] editTextBuilder(JSONObject jobj, String type) throws Exception {
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        final TextBox tbox = new TextBox(this, type, "sv");
        // A JSON null reads back through toString as the text "null", which here means no default.
        String value = jobj.get("defaultvalue").toString();
        if (!value.equals("null")) {
            tbox.getMyEditText().setText(value);
        }
        // formfieldid and the shared header and question views switch to this field, and later
        // steps read them as the current question.
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        tbox.setId(jobj.getInt("formfieldid"));
        try {
            // A missing "option" key throws and is caught, leaving the field optional and enabled.
            if (jobj.getString("option").equals("required")) {
                tbox.getMyEditText().setHint("Required");
                ids.add(tbox.getId());
            } else if (jobj.getString("option").equals("disabled")) {
                tbox.disableView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        // Stays as two nulls when the field has no dependency array, which makes slots 4 and 5
        // null so no post validation or jump runs for it.
        String[] dependency = new String[2];

        Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString();
        descriptor[2] = tbox;
        descriptor[3] = type;
        try {
            // dependencyCheck splits the rules into JSON text for slots 4 and 5; a malformed array
            // is logged and leaves both null.
            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        descriptor[4] = dependency[0];//validation

        descriptor[5] = dependency[1];//jump

        layoutfs.addView(tbox);

        layout.addView(layoutfs);

        // This container is the one the next move hides.
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        try {
            // Overrides the default value with the answer saved when the field was last left.
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                tbox.getMyEditText().setText(cachedAnswers.get(jobj.getInt("formfieldid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Slot 6 holds the option that combines this field's rule outcomes, such as "and"; a
            // JSON null stays null, which disables the combined check in qualityCheckEvent.
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Builds a BarCodeView whose button starts a scan, asking first when the box already holds
     * text; confirming clears the box before the scanner opens.
     */
    public Object[] barcodeBuilder(JSONObject jobj, String type) throws Exception {
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        final BarCodeView barcoder = new BarCodeView(this);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        String value = jobj.get("defaultvalue").toString();
        if (!value.equals("null")) {
            barcoder.getMyEditText().setText(value);
        }
        barcoder.setId(formfieldid);
        try {
            if (jobj.getString("option").equals("required")) {
                barcoder.getMyEditText().setHint("Required");
                ids.add(barcoder.getId());
            } else if (jobj.getString("option").equals("disabled")) {
                barcoder.disableView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The header label becomes the barcodeList key, so setReading writes into the field on
        // screen.
        barcodeId = header.getText().toString();
        barcoder.getBarButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display prompt before opening scanner camera
                if ((barcoder.getMyEditText().getText() != null) && barcoder.getMyEditText().getText().length() > 0) {
                    new AlertDialog.Builder(SurveyActivity.this)
                            .setTitle("Prompt")
                            .setIcon(ContextCompat.getDrawable(SurveyActivity.this, R.drawable.ic_caution))
                            .setMessage("Are You Sure You Want Override?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    barcoder.getMyEditText().setText("");
                                    initiateScan(barcoder);
                                }
                            })
                            .create()
                            .show();
                } else {
                    initiateScan(barcoder);
                }

            }
        });

        Object[] descriptor = new Object[7];
        descriptor[0] = barcoder.getId();
        descriptor[1] = header.getText().toString();
        descriptor[2] = barcoder;
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {
            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];
        layoutfs.addView(barcoder);
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        try {
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                barcoder.getMyEditText().setText(cachedAnswers.get(jobj.getInt("formfieldid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return descriptor;
    }


    /**
     * Builds a CameraView whose answer is a file path in slot 2 rather than a widget. The path is
     * restored from the cached file name when that file still exists; otherwise the cache entry is
     * dropped and path is cleared so an earlier answer is not reused.
     */
    public Object[] imageBuilder(JSONObject jobj, String type) throws Exception {
        //image
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        final CameraView camView = new CameraView(this);
        camView.setId(formfieldid);
        try {
            if (jobj.getString("option").equals("disabled")) {
                camView.disableView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final so the click listener can store the new path into this same array, which
        // valueAttributes already holds when the picture returns.
        final Object[] descriptor = new Object[7];
        descriptor[0] = camView.getId();
        descriptor[1] = header.getText().toString() + "(image)";
        descriptor[2] = null;
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {
            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];


        try {
            // The cache holds only a file name, which is joined to the image folder here.
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid")) && new File(UtilHelper.imagePath() + "/" + cachedAnswers.get(jobj.getInt("formfieldid"))).isFile()) {
                path = UtilHelper.imagePath() + "/" + cachedAnswers.get(jobj.getInt("formfieldid"));
                Log.d("SurveyActivity", "testing cache...." + path);
                camView.getImg().setScaleType(ImageView.ScaleType.CENTER_CROP);
                camView.getImg().setImageBitmap(UtilHelper.setPic(path));
            } else {
                cachedAnswers.remove(jobj.getInt("formfieldid"));
                path = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }

        // Each tap prepares a new target file and offers every camera app and every gallery picker
        // found in one chooser.
        camView.getCamButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Intent> targetedIntents = new ArrayList<Intent>();
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Your Camera");
                File photo = null;
                try {
                    // place where to store camera taken picture
                    photo = createImageFile(UtilHelper.getDeviceId(SurveyActivity.this) + "_" + formId + "_" + formfieldid, header.getText().toString() + "(image)");
                    // Recorded in path, images and slot 2 before the chooser opens, because
                    // onActivityResult learns the target only from the path field.
                    path = photo.getAbsolutePath();
                    images.put(path, camView);
                    descriptor[2] = path;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // EXTRA_OUTPUT makes the camera write the full image to the prepared file.
                takePicture.putExtra("return-data",true);
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photo));
                List<ResolveInfo> cameraActivities =SurveyActivity.this.getPackageManager().queryIntentActivities(takePicture,0);
                for(ResolveInfo res : cameraActivities)
                {
                    String currentPackageName = res.activityInfo.packageName;
                    // Each app gets its own copy of the intent pinned to its package, so cameras
                    // and galleries are listed side by side.
                    final Intent intent = new Intent(takePicture);
                    intent.setPackage(currentPackageName);
                    targetedIntents.add(intent);
                }

                List<ResolveInfo> pickActivities = SurveyActivity.this.getPackageManager().queryIntentActivities(pickPhoto,0);
                for(ResolveInfo res : pickActivities)
                {
                    String currentPackageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(pickPhoto);
                    intent.setPackage(currentPackageName);
                    targetedIntents.add(intent);
                }

                // The last intent becomes the chooser's main one and the rest go in
                // EXTRA_INITIAL_INTENTS; with no matching apps nothing opens.
                if (targetedIntents.size() > 0) {
                    Intent chooser = Intent.createChooser(targetedIntents.remove(targetedIntents.size() -1), "Select Picture Source");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[] {}));
                    startActivityForResult(chooser, GALLERY_DATA);
                }
            }
        });


        layoutfs.addView(camView);
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        // Required images are tracked by label because slot 2 can be null until a picture is
        // taken.
        try {
            if (jobj.getString("option").equals("required"))
                imageRequired.add(header.getText().toString() + "(image)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"testing...."+path);
        // Replaces the null set earlier with the restored path, or keeps null when nothing valid
        // was cached.
        descriptor[2] = path;
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Builds an AudioView that records into a file named from the device id, formId and
     * formfieldid, or into the cached file when it exists and is not empty.
     */
    public Object[] audioBuilder(JSONObject jobj, String type) throws Exception {
        //audio
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);

        final AudioView aView = new AudioView(this);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        String path = null;
        File audioFile = UtilHelper.createAudioFile(UtilHelper.getDeviceId(this) + "_" + formId + "_" + formfieldid);

        try {
            if (jobj.getString("option").equals("disabled")) {
                aView.disableView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        path = audioFile.getAbsolutePath();
        Log.d(TAG, "before caCHE " + path);
        try {
            // Both a non-zero length and isFile are required, so a zero-byte recording from an
            // earlier attempt is not restored.
            if (cachedAnswers.containsKey(formfieldid) && new File(UtilHelper.audioPath() + "/" + cachedAnswers.get(formfieldid)).length() > 0 && new File(UtilHelper.audioPath() + "/" + cachedAnswers.get(formfieldid)).isFile()) {
                path = UtilHelper.audioPath() + "/" + cachedAnswers.get(formfieldid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "after caCHE " + path);
        jobj.getInt("formfieldid");
        // Duration is given in minutes and converted to milliseconds: 2 becomes 2 * 1000 * 60 =
        // 120000.
        aView.setDuration(jobj.getInt("duration") * 1000 * 60);
        aView.setOutputFile(path);
        // Registered so stopAllPlayers can halt this view's playback on pause and on each move.
        audioProperties.add(aView);
        final Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString() + "(audio)";
        // Slot 2 is the output path; qualityCheckEvent checks that file exists and has bytes.
        descriptor[2] = aView.getOutputFile();
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {

            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];
        try {
            // Required audio is tracked by its "(audio)" label, as images are.
            if (jobj.getString("option").equals("required"))
                audioRequired.add(descriptor[1].toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        layoutfs.addView(aView);
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Builds a DateTimeView seeded with the defaultvalue text, which is "null" when the JSON value
     * is null; a cached answer then replaces its text.
     */
    public Object[] dateBuilder(JSONObject jobj, String type) throws Exception {
        //date
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        String value = jobj.get("defaultvalue").toString();
        final DateTimeView dtView = new DateTimeView(this, value, getSupportFragmentManager());
        dtView.setId(formfieldid);
        try {
            if (jobj.getString("option").equals("required")) {
                dtView.getMyEditText().setHint("Required");
                ids.add(dtView.getId());
            } else if (jobj.getString("option").equals("disabled")) {
                dtView.disableView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString();
        descriptor[2] = dtView;
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {

            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        layoutfs.addView(dtView);
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        try {
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                dtView.getMyEditText().setText(cachedAnswers.get(jobj.getInt("formfieldid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Builds one CheckBox per fieldoption and returns the list in slot 2, checking the boxes whose
     * text appears in the cached answer.
     */
    public Object[] checkBoxBuilder(JSONObject jobj,String type ) throws Exception {
        //check box
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        JSONArray jarr = jobj.getJSONArray("fieldoptions");
        List<String> cachedValues = null;
        List<CheckBox> cbHolder = new ArrayList<>();
        try {
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                // Cached answers join choices with " #", so "Red #Blue" splits back into Red and
                // Blue, which are matched against each box's trimmed text.
                cachedValues = Arrays.asList(cachedAnswers.get(jobj.getInt("formfieldid")).split(" #"));
                Log.d(TAG, "before pass " + cachedValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int y = 0; y < jarr.length(); y++) {

            CheckBox cbx = new CheckBox(this);
            cbx.setText(jarr.getJSONObject(y).get("value").toString());
            // Box ids join the field id and the option id as decimal text: field 12 with option 3
            // gives 123.
            cbx.setId(Integer.parseInt(jobj.getInt("formfieldid") + jarr.getJSONObject(y).get("fieldoptionid").toString()));
            cbx.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkboxselector));
            cbx.setTextAppearance(getBaseContext(), R.style.fieldName);
            if (cachedValues != null && cachedValues.contains(cbx.getText().toString().trim())) {
                cbx.setChecked(true);
                Log.d(TAG, "after check " + cbx.getText());
            }
            try {
                // Every box of a required field goes into ids, and qualityCheckEvent checks the
                // first box's id.
                if (jobj.getString("option").equals("required")) {
                    ids.add(cbx.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cbHolder.add(cbx);
            layoutfs.addView(cbx);
        }
        // Disabled fields keep their boxes visible but unclickable, with the dimmed text style.
        try {
            if (jobj.getString("option").equals("disabled")) {
                for (int u = 0; u < cbHolder.size(); u++) {

                    cbHolder.get(u).setEnabled(false);
                    cbHolder.get(u).setTextAppearance(getBaseContext(), R.style.defieldName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString();
        descriptor[2] = cbHolder;
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {

            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return descriptor;
    }

    /**
     * Builds a RadioGroup carrying the field id, whose buttons use their fieldoptionid as ids. The
     * cached answer is the chosen button's text and rechecks the button with exactly that text.
     */
    public Object[] radioButtonBuilder(JSONObject jobj, String type) throws Exception {
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        RadioGroup roadioholder = new RadioGroup(this);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        JSONArray jarr = jobj.getJSONArray("fieldoptions");
        RadioButton[] rb = new RadioButton[jarr.length()];
        roadioholder.setOrientation(LinearLayout.VERTICAL);
        roadioholder.setId(jobj.getInt("formfieldid"));
        try {
            if (jobj.getString("option").equals("required")) {
                ids.add(roadioholder.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String value = null;
        try {
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                value = cachedAnswers.get(jobj.getInt("formfieldid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int g = 0; g < jarr.length(); g++) {
            rb[g] = new RadioButton(this);
            rb[g].setId(jarr.getJSONObject(g).getInt("fieldoptionid"));
            rb[g].setText(jarr.getJSONObject(g).getString("value"));
            rb[g].setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.radioboxselector));
            rb[g].setTextAppearance(getBaseContext(), R.style.fieldName);
            // Exact, case-sensitive match against the cached text.
            if (value != null && rb[g].getText().toString().equals(value)) {
                rb[g].setChecked(true);
            }
            try {
                if (jobj.getString("option").equals("disabled")) {
                    rb[g].setEnabled(false);
                    rb[g].setTextAppearance(getBaseContext(), R.style.defieldName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            roadioholder.addView(rb[g], radioParams);

        }


        final Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString();
        descriptor[2] = roadioholder;
        // Slot 3 holds the button array instead of the type name, so qualityCheckEvent can find
        // the chosen button; its toString is then passed on as the type, so radio rules take only
        // the string comparison branches.
        descriptor[3] = rb;

        String[] dependency = new String[2];
        try {
            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];

        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }

        layoutfs.addView(roadioholder);

        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Builds a Spinner whose first entry is a placeholder followed by each option value;
     * qualityCheckEvent treats the placeholder as no answer.
     */
    public Object[] dropDownBuilder(JSONObject jobj, String type) throws Exception {
        LinearLayout layoutfs = new LinearLayout(this);
        layoutfs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutfs.setOrientation(LinearLayout.VERTICAL);
        final Spinner spin = new Spinner(this);
        formfieldid = jobj.getInt("formfieldid");
        header.setText(questionNames.get(formfieldid));
        question.setText(jobj.get("name").toString());
        JSONArray jarr = jobj.getJSONArray("fieldoptions");
        List<String> options = new ArrayList<>();
        spin.setId(jobj.getInt("formfieldid"));
        spin.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.spinnerselector));
        try {
            if (jobj.getString("option").equals("required")) {
                ids.add(spin.getId());
            }
            // A disabled dropdown swallows every touch in the listener below, so its list never
            // opens.
            if (jobj.getString("option").equals("disabled")) {
                spin.setFocusable(false);
                spin.setClickable(false);
                spin.setActivated(false);
                spin.setFocusableInTouchMode(false);
                spin.setPressed(false);
                spin.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.spinnerdeselector));
                spin.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();

                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position 0 is the placeholder, so option values start at position 1.
        options.add("Select Options");
        for (int a = 0; a < jarr.length(); a++) {
            options.add(jarr.getJSONObject(a).getString("value"));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_item, options);
        spin.setAdapter(dataAdapter);

        Object[] descriptor = new Object[7];
        descriptor[0] = jobj.getInt("formfieldid");
        descriptor[1] = header.getText().toString();
        descriptor[2] = spin;
        descriptor[3] = type;
        String[] dependency = new String[2];
        try {
            if (jobj.has("dependency") && !jobj.isNull("dependency")) {
                dependency = dependencyCheck(jobj.getJSONArray("dependency"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        descriptor[4] = dependency[0];
        descriptor[5] = dependency[1];
        try {
            // The cached choice reselects the entry that matches it ignoring case; the placeholder
            // stays selected when nothing matches.
            if (cachedAnswers.containsKey(jobj.getInt("formfieldid"))) {
                String cachedChoice = cachedAnswers.get(jobj.getInt("formfieldid"));
                for (int p = 0; p < options.size(); p++) {
                    if (spin.getItemAtPosition(p).toString().equalsIgnoreCase(cachedChoice)) {
                        spin.setSelection(p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!names.contains(header.getText().toString())) {
            names.add(header.getText().toString());
        }

        layoutfs.addView(spin);
        layout.addView(layoutfs);
        views = layoutfs;
        views.setVisibility(View.VISIBLE);
        try {
            descriptor[6] = jobj.isNull("dependencyoption") ? null : jobj.getString("dependencyoption");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Shows the field at questionIndex 0 and wires the next and previous buttons; an empty
     * formfields array shows nothing and leaves the buttons unwired.
     */
    public void surveyBuilder() throws Exception {
        if (jsonarr.length() > 0) {
            // Pagination is one-based: index 0 of 12 fields shows "1 of 12".
            pagination.setText((questionIndex + 1) + " of " + jsonarr.length());
            valueAttributes.add(questionIndex, formBuilder(jsonarr.getJSONObject(questionIndex)));
            nextq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        nextEvent(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            previousq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        previousEvent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            nextq.playSoundEffect(SoundEffectConstants.CLICK);
            previousq.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    /**
     * Steps back to the index left on top of backStack after popping the current one, rebuilds
     * that field from cachedAnswers, and drops this field's conditions.
     */
    public void previousEvent() throws Exception {
        try {
            UtilHelper.stopAllPlayers(audioProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (questionIndex > 1) {
            Log.d(TAG, "question index before" + questionIndex + "  backstack size " + backStack.size());
            // Pops the top entry; remove receives the Integer object from get, so it removes by
            // value.
            backStack.remove(backStack.get(backStack.size() - 1));
            Log.d(TAG, "question index after" + questionIndex + "  backstack size " + backStack.size());
            // Reads the key at the last position of jsonObj's names and removes the current
            // field's answer only when it is that key.
            int last = Integer.parseInt(jsonObj.names().get(jsonObj.length() - 1).toString());
            views.setVisibility(View.GONE);
            Log.d(TAG, "last cached key " + last + "  current formfield " + formfieldid);
            try {
                if (formfieldid == last) {
                    jsonObj.remove("" + formfieldid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            conditions.remove(questionIndex);
            // An emptied stack falls back to index 1 in this branch.
            if (backStack.size() < 1) {
                questionIndex = 1;
            } else {
                questionIndex = backStack.get(backStack.size() - 1);
            }
            Log.d(TAG, "new question index " + questionIndex);
            try {
                // Inserted at the index like every other build, so get(questionIndex) returns this
                // fresh descriptor.
                valueAttributes.add(questionIndex, formBuilder(jsonarr.getJSONObject(questionIndex)));

            } catch (Exception e) {
                e.printStackTrace();
            }
            pagination.setText((questionIndex + 1) + " of " + jsonarr.length());
            // On the last field the next button shows the done icon, since its next press confirms
            // instead of moving.
            if ((questionIndex + 1) == jsonarr.length()) {
                nextq.setImageResource(R.drawable.ic_donetick);
            } else {
                nextq.setImageResource(R.drawable.ic_back);
            }
            if (questionIndex >= 1) {
                previousq.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                previousq.setClickable(true);
            } else {
                previousq.setBackgroundColor(ContextCompat.getColor(this, R.color.audio_disabled));
                previousq.setClickable(false);
            }

        } else {
            // From index 0 or 1 the survey returns to the first field, dropping the current index
            // from backStack and its answer from jsonObj.
            Log.d(TAG, "question index " + questionIndex + "  backstack size " + backStack.size());
            // The cast to Integer selects remove(Object), removing the value questionIndex rather
            // than the element at that position.
            backStack.remove((Integer) questionIndex);
            views.setVisibility(View.GONE);
            jsonObj.remove("" + formfieldid);
            conditions.remove(questionIndex);
            questionIndex = 0;
            try {
                valueAttributes.add(questionIndex, formBuilder(jsonarr.getJSONObject(questionIndex)));

            } catch (Exception e) {
                e.printStackTrace();
            }
            pagination.setText((questionIndex + 1) + " of " + jsonarr.length());
            if ((questionIndex + 1) == jsonarr.length()) {
                nextq.setImageResource(R.drawable.ic_donetick);
            } else {
                nextq.setImageResource(R.drawable.ic_back);
            }
            if (questionIndex >= 1) {
                previousq.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                previousq.setClickable(true);
            } else {
                previousq.setBackgroundColor(ContextCompat.getColor(this, R.color.audio_disabled));
                previousq.setClickable(false);
            }
        }
    }

    /**
     * With isSkip false the current answer must pass qualityCheckEvent; with isSkip true a null
     * descriptor is inserted for the current index and the move happens unchecked. On the last
     * field the move becomes confirmationEvent. Otherwise questionIndex advances by next, and the
     * new field's pre rules can skip it through a recursive nextEvent(true) or send the user back
     * to the top of backStack.
     */
    public void nextEvent(boolean isSkip) throws Exception {


        boolean isPass = false;
        try {
            UtilHelper.stopAllPlayers(audioProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSkip) {
            try {
                // Reads the descriptor most recently inserted at the current index.
                isPass = qualityCheckEvent(valueAttributes.get(questionIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A refused move drops the step its jump rules set.
            if (!isPass) {
                next = 1;
            }
        } else {
            valueAttributes.add(questionIndex, null);
        }
        if (isPass || isSkip) {

            if ((questionIndex + 1) == jsonarr.length()) {
                confirmationEvent();

            } else if ((questionIndex + 1) < jsonarr.length()) {

                // Example: a jump from index 2 to order 6 sets next to 3, so questionIndex becomes
                // 5; next returns to 1 for the following move.
                questionIndex += next;
                next = 1;
                Log.d(TAG, "current question index " + questionIndex);
                try {
                    // The pre pass gets the field's whole dependency array, and validationCheck
                    // keeps only entries whose evt_type is "pre".
                    JSONArray dependency = null;
                    if(jsonarr.getJSONObject(questionIndex).has("dependency"))
                        dependency = !jsonarr.getJSONObject(questionIndex).isNull("dependency") ? jsonarr. getJSONObject(questionIndex).getJSONArray("dependency") : null;
                    boolean proceed = validationCheck(dependency, "pre", "", null);
                    String opt = null;
                    // Rules are combined only when the field has a dependencyoption; without one
                    // the field is shown whatever the pre outcomes.
                    if (!jsonarr.getJSONObject(questionIndex).isNull("dependencyoption")) {
                        opt = jsonarr.getJSONObject(questionIndex).getString("dependencyoption");
                    }

                    if (opt != null) {
                        // Mixed outcomes skip the field only for "and"; all false sends the user
                        // back with the messages when proceed is true, or skips the field
                        // otherwise; all true shows it.
                        if (conditions.containsKey(questionIndex) && !conditions.get(questionIndex).isEmpty()) {
                            if (conditions.get(questionIndex).containsValue(false) && conditions.get(questionIndex).containsValue(true)) {
                                if (opt.equalsIgnoreCase("and")) {
                                    // Recursion skips this field: the null descriptor goes in at
                                    // its index and the move repeats from here with a step of 1.
                                    nextEvent(true);
                                    return;
                                }
                            } else if ((conditions.get(questionIndex).containsValue(false) && !conditions.get(questionIndex).containsValue(true))) {

                                if (proceed) {
                                    // questionIndex returns to the last visited field, which is
                                    // rebuilt below while the prompt lists the unmet conditions.
                                    if (backStack.isEmpty()) {
                                        questionIndex = 0;
                                    } else {
                                        questionIndex = backStack.get(backStack.size() - 1);
                                    }
                                    UtilHelper.dependencyPrompt(this, errmsg);
                                } else {
                                    nextEvent(true);
                                    return;
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Records the index only once, so revisits do not duplicate it.
                if (!backStack.contains(questionIndex)) {
                    backStack.add(Integer.valueOf(questionIndex));
                }

                try {
                    // Hides the old container before the builder adds and shows the new one.
                    views.setVisibility(View.GONE);
                    valueAttributes.add(questionIndex, formBuilder(jsonarr.getJSONObject(questionIndex)));

                } catch (Exception e) {
                    e.printStackTrace();

                }

                pagination.setText((questionIndex + 1) + " of " + jsonarr.length());
                if ((questionIndex + 1) == jsonarr.length()) {
                    nextq.setImageResource(R.drawable.ic_donetick);
                } else {
                    nextq.setImageResource(R.drawable.ic_back);
                }
                if (questionIndex >= 1) {
                    previousq.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                    previousq.setClickable(true);
                }
            }
        }

    }

    /**
     * Copies jsonObj so the added latitude and longitude do not change the answers kept for
     * further editing. Location off or no fix yet shows a snackbar and stops through a thrown
     * exception that the final catch absorbs. After the dialog is confirmed the copy, labels and
     * formdata go to ConfirmActivity.
     */
    public void confirmationEvent() {

        JSONObject submission = new JSONObject();
        try {
            // Round-trips through JSON text to get an independent copy.
            submission = new JSONObject(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, Double> locationSrc = displayLocation();
            if (locationSrc == null) {
                Snackbar snackbar = Snackbar.make(nextq, "Please Ensure Location Is On And On High Accuracy", Snackbar.LENGTH_LONG)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(intent);
                            }
                        });
                snackbar.setActionTextColor(Color.parseColor("#FF7540"));
                snackbar.show();
                // The exception only exits to the catch at the end, which logs it, so no dialog
                // appears.
                throw new RuntimeException();
            }
            submission.put("latitude", locationSrc.get("xCordinate"));
            submission.put("longitude", locationSrc.get("yCordinate"));
            // Either coordinate at exactly 0.0 is read as no fix, since displayLocation uses 0.0
            // for that.
            if (locationSrc.get("xCordinate") == 0.0 || locationSrc.get("yCordinate") == 0.0) {
                Snackbar.make(nextq, "Coordinates Not captured. Please Try Again", Snackbar.LENGTH_LONG).show();
                throw new RuntimeException();
            }
            Log.d(TAG, jsonObj.toString() + " testing data");
            Log.d(TAG, formdata.toString() + " testing keys");
            UtilHelper.stopAllPlayers(audioProperties);
            // Marks the last field as visited before leaving.
            if (!backStack.contains(questionIndex)) {
                backStack.add(Integer.valueOf(questionIndex));
            }
            // Final copy for the dialog listener, which runs after this method has returned.
            final JSONObject jsonFinal = submission;
            new AlertDialog.Builder(SurveyActivity.this)
                    .setTitle("Confirmation")
                    .setIcon(ContextCompat.getDrawable(SurveyActivity.this, R.drawable.ic_info))
                    .setCancelable(false)
                    .setMessage("Kindly Confirm Answers Before Submitting To The Server.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SurveyActivity.this, ConfirmActivity.class);
                            intent.putExtra("formid", formId);
                            intent.putExtra("formname", formName);
                            intent.putExtra("form", form);
                            intent.putExtra("names", names);
                            intent.putExtra("json", jsonFinal.toString());
                            intent.putExtra("details", formdata.toString());
                            startActivity(intent);

                        }
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the descriptor's widget into a value, records it in formdata, jsonObj and
     * cachedAnswers, then runs the post rules in slot 4 and the jump rules in slot 5. Returns true
     * only when nothing required is missing, an email contains an @, and the combined rule outcome
     * is acceptable; a null descriptor returns false.
     */
    public boolean qualityCheckEvent(Object[] obj) {
        String value = "";
        Object conditionOpt = null;
        boolean missingRequired = false;
        boolean isError = false;
        boolean isWrongEmail = false;
        if (obj != null) {
            try {
                if (obj[2] instanceof TextBox) {

                    Log.d(TAG, "testing......check  " + ((TextBox) obj[2]).getMyEditText().getText());
                    // A value counts as missing only when the field's id is in ids and the raw
                    // text is empty; text made only of spaces passes and is saved, trimmed, as
                    // empty.
                    if (!(ids.contains(((TextBox) obj[2]).getId()) && ((TextBox) obj[2]).getMyEditText().getText().toString().equals(""))) {
                        value = ((TextBox) obj[2]).getMyEditText().getText().toString().trim();
                        missingRequired = false;
                    } else {
                        Log.d(TAG, "testing......check  " + (ids.contains(((TextBox) obj[2]).getId()) && ((TextBox) obj[2]).getMyEditText().getText().toString().equals("")));
                        value = "";
                        missingRequired = true;
                    }
                    conditionOpt = obj[6];
                    // The email check applies only to a non-empty value lacking an @.
                    if (obj[3].toString().equalsIgnoreCase("email") && !value.contains("@") && !value.equals("")) {
                        isWrongEmail = true;
                        Snackbar.make(nextq, "Incorrect Email Format", Snackbar.LENGTH_LONG).show();
                        ((TextBox) obj[2]).requestFocus();
                    }
                    // The text-like branches save the answer under the field id even when it is
                    // missing or wrong, so the cache keeps what was entered.
                    formdata.put("" + obj[1], "" + obj[0]);
                    jsonObj.put("" + obj[0], value);
                } else if (obj[2] instanceof BarCodeView) {
                    Log.d(TAG, "testing......check  " + ((BarCodeView) obj[2]).getMyEditText().getText());
                    if (!(ids.contains(((BarCodeView) obj[2]).getId()) && ((BarCodeView) obj[2]).getMyEditText().getText().toString().equals(""))) {
                        value = ((BarCodeView) obj[2]).getMyEditText().getText().toString().trim();
                        missingRequired = false;
                    } else {
                        Log.d(TAG, "testing......check  " + (ids.contains(((BarCodeView) obj[2]).getId()) && ((BarCodeView) obj[2]).getMyEditText().getText().toString().equals("")));
                        value = "";
                        missingRequired = true;
                    }
                    conditionOpt = obj[6];
                    formdata.put("" + obj[1], "" + obj[0]);
                    jsonObj.put("" + obj[0], value);
                } else if (obj[2] instanceof DateTimeView) {
                    Log.d(TAG, "testing......check  " + ((DateTimeView) obj[2]).getMyEditText().getText());
                    if (!(ids.contains(((DateTimeView) obj[2]).getId()) && ((DateTimeView) obj[2]).getMyEditText().getText().toString().equals(""))) {
                        value = ((DateTimeView) obj[2]).getMyEditText().getText().toString().trim();
                        missingRequired = false;
                    } else {
                        Log.d(TAG, "testing......check  " + (ids.contains(((DateTimeView) obj[2]).getId()) && ((DateTimeView) obj[2]).getMyEditText().getText().toString().equals("")));
                        value = "";
                        missingRequired = true;
                    }
                    conditionOpt = obj[6];
                    formdata.put("" + obj[1], "" + obj[0]);
                    jsonObj.put("" + obj[0], value);
                } else if (obj[2] instanceof ArrayList) {

                    ArrayList<CheckBox> checkBoxes = (ArrayList<CheckBox>) obj[2];
                    String mresponse = "";
                    // Choices are joined with " #" and the final character dropped: Red and Blue
                    // give "Red #Blue #", then "Red #Blue " and, trimmed, "Red #Blue". With
                    // nothing checked substring(0, -1) throws and the catch keeps the empty
                    // string.
                    for (CheckBox cb : checkBoxes) {
                        if (cb.isChecked()) {
                            mresponse += cb.getText().toString() + " #";
                        }
                    }
                    try {
                        value = mresponse.substring(0, mresponse.length() - 1).trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                        value = mresponse;
                    }
                    conditionOpt = obj[6];

                    // Only the first box's id is checked, since every box of a required field is
                    // in ids.
                    if (value.equals("") && ids.contains(checkBoxes.get(0).getId())) {//check box unchecked
                        Log.d(TAG, "testing......checkk" + true);
                        missingRequired = true;
                    } else {
                        missingRequired = false;
                    }
                    formdata.put("" + obj[1], "" + obj[0]);
                    // jsonObj gets choices separated by " ," while cachedAnswers keeps " #" for
                    // rebuilding the boxes.
                    jsonObj.put("" + obj[0], value.replace(" #", " ,"));

                } else if (obj[2] instanceof RadioGroup) {

                    RadioButton[] rb = (RadioButton[]) obj[3];
                    String mresponse = "";
                    for (RadioButton rdbox : rb) {
                        // Compares the group's checked id with each button's fieldoptionid; an
                        // unchecked group reports -1, which matches none.
                        if (((RadioGroup) obj[2]).getCheckedRadioButtonId() == rdbox.getId()) {
                            mresponse = rdbox.getText().toString().trim();
                        }
                    }
                    if (mresponse.equals("") && ids.contains(((RadioGroup) obj[2]).getId())) {
                        missingRequired = true;
                    } else {
                        missingRequired = false;
                    }
                    value = mresponse;
                    formdata.put("" + obj[1], "" + obj[0]);
                    jsonObj.put("" + obj[0], value);
                    conditionOpt = obj[6];
                } else if (obj[2] instanceof Spinner) {
                    // contains("Select Option") matches the "Select Options" placeholder; an
                    // optional field left on it saves an empty value.
                    if (((Spinner) obj[2]).getSelectedItem().toString().contains("Select Option") && ids.contains(((Spinner) obj[2]).getId())) {
                        value = "";
                        missingRequired = true;
                    } else {
                        if (!((Spinner) obj[2]).getSelectedItem().toString().contains("Select Option")) {
                            value = ((Spinner) obj[2]).getSelectedItem().toString();
                            missingRequired = false;
                        } else {
                            value = "";
                        }
                    }
                    conditionOpt = obj[6];
                    formdata.put("" + obj[1], "" + obj[0]);
                    jsonObj.put("" + obj[0], value);
                } else if (("" + obj[1]).contains("(image)")) {
                    // A required image needs slot 2 set and that file present with bytes in it.
                    if (imageRequired.contains("" + obj[1]) && obj[2] == null) {
                        missingRequired = true;
                    } else if (imageRequired.contains("" + obj[1]) && !(new File(obj[2].toString()).exists() && new File(obj[2].toString()).length() > 0)) {
                        missingRequired = true;
                    } else {
                        missingRequired = false;
                    }
                    try {
                        if (obj[2] != null) {
                            // Only the file name is saved, and only for an existing non-empty
                            // file; otherwise value stays empty and conditionOpt stays null, so
                            // the combined rule check below does not run.
                            if (new File(obj[2].toString()).exists() && new File(obj[2].toString()).length() > 0) {
                                formdata.put(("" + obj[1]).replace("(image)", ""), "" + obj[0]);
                                jsonObj.put("" + obj[0], new File(obj[2].toString()).getName());
                                value = new File(obj[2].toString()).getName();
                                conditionOpt = obj[6];
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (("" + obj[1]).contains("(audio)")) {
                    if (audioRequired.contains("" + obj[1]) && obj[2] == null) {
                        missingRequired = true;
                    } else if (audioRequired.contains("" + obj[1]) && (!new File(obj[2].toString()).exists() || new File(obj[2].toString()).length() <= 0)) {
                        missingRequired = true;
                    } else {
                        missingRequired = false;
                    }
                    try {
                        if (obj[2] != null) {
                            if (new File(obj[2].toString()).exists() && new File(obj[2].toString()).length() > 0) {

                                formdata.put(("" + obj[1]).replace("(audio)", ""), "" + obj[0]);
                                jsonObj.put("" + obj[0], new File(obj[2].toString()).getName());
                                value = new File(obj[2].toString()).getName();
                                conditionOpt = obj[6];
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (missingRequired)
                    Snackbar.make(nextq, "Please Fill Required Field", Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "before saving to cache " + obj[0].toString() + " values " + value);
            // Written even for a missing answer, and before jumpEvent, which reads the answer from
            // here.
            cachedAnswers.put(Integer.parseInt(obj[0].toString()), value);
            Log.d(TAG, "after saving to cache " + obj[0].toString() + " values " + cachedAnswers.get(Integer.parseInt(obj[0].toString())));
            try {
                // Post outcomes are recorded in conditions[questionIndex], and that map drives the
                // combined check below.
                validationCheck(obj[4], "post", obj[3].toString(), conditionOpt);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // May set next for the coming move; nextEvent resets it to 1 when this check
                // fails.
                jumpEvent(obj[5], Integer.parseInt(obj[0].toString()), conditionOpt, obj[3].toString());
            } catch (Exception e) {
                e.printStackTrace();

            }

            // The map also holds this field's pre outcomes, because the post pass adds to the map
            // the pre pass made. All false fails, mixed fails only for "and", all true or no
            // recorded rules passes. Example: rule 5 true and rule 6 false pass under "or" and
            // fail under "and".
            if (conditionOpt != null) {
                if (conditions.containsKey(questionIndex) && !conditions.get(questionIndex).isEmpty()) {
                    if (conditions.get(questionIndex).containsValue(false) && conditions.get(questionIndex).containsValue(true)) {
                        if (conditionOpt.toString().equalsIgnoreCase("and")) {
                            UtilHelper.dependencyPrompt(this, errmsg);
                            isError = true;
                        }
                    } else if (conditions.get(questionIndex).containsValue(false) && !conditions.get(questionIndex).containsValue(true)) {
                        UtilHelper.dependencyPrompt(this, errmsg);
                        isError = true;
                    }
                }
            }

            return !isError && !missingRequired && !isWrongEmail;
        }
        return false;
    }


    /**
     * Evaluates dependency rules and records each rule's outcome in conditions[questionIndex]
     * under its dependencyid. The "pre" pass runs when a question is entered and reads other
     * fields' answers from cachedAnswers through the rule's "field". The "post" pass runs after
     * the current field is answered and reads its saved value from jsonObj. Returns false when
     * rules is null; any other event name returns true.
     */
    public boolean validationCheck(Object rules, String event, String type, Object op) throws Exception {


        if (rules != null) {
            boolean pass = false;
            JSONArray validationAttr = new JSONArray(rules.toString());
            if (event.equalsIgnoreCase("pre")) {
                // Each pre pass starts a fresh map for the field being entered, replacing outcomes
                // from an earlier visit.
                conditions.put(questionIndex, new HashMap<Integer, Boolean>());
                Log.d(TAG, "testing pre validation dependency \n" + validationAttr.toString());
                pass = true;
                for (int v = 0; v < validationAttr.length(); v++) {
                    String condition, conditionValue;

                    JSONObject valueAttr = validationAttr.getJSONObject(v);
                    // Only "pre" entries count here; jump and post entries in the same array are
                    // passed over.
                    if (valueAttr.getString("evt_type").equalsIgnoreCase(event)) {
                        // For pre rules "field" names the other field whose cached answer is
                        // tested.
                        int field = valueAttr.getInt("field");
                        condition = valueAttr.getString("condition");
                        conditionValue = valueAttr.getString("conditionvalue");
                        String value = null;
                        if (cachedAnswers.containsKey(field)) {
                            value = cachedAnswers.get(field);
                        }

                        Log.d("SurveyActivity", "testing pre validation value \n" + value);
                        // pass ends as the last pre rule left it: true after hasValue or a missing
                        // answer, the comparison result otherwise.
                        if (condition.equalsIgnoreCase("hasValue")) {
                            if(value != null && !value.trim().equals("")) {//has value
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), true);
                                Log.d("SurveyActivity", "testing pre validation result \n" + true);
                                pass = true;
                            }
                            else{
                                errmsg.add(questionNames.get(field) + " has no value.");
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                Log.d("SurveyActivity", "testing pre validation result \n" + false);
                                pass = true;
                            }
                        } else {
                            if (value != null && !value.trim().equals("")) {
                                pass = false;
                                if (condition.equalsIgnoreCase("equals")) {
                                    // Numeric comparisons parse both sides with Double.valueOf.
                                    // The pre pass gets "" as type, so there only string equals
                                    // and notEquals apply, and the ordering conditions record
                                    // false.
                                    if (type.equalsIgnoreCase("number")) {
                                        pass = Double.valueOf(conditionValue).doubleValue() == Double.valueOf(value).doubleValue();
                                    } else {
                                        pass = conditionValue.equalsIgnoreCase(value);
                                    }
                                } else if (condition.equalsIgnoreCase("notEquals")) {
                                    if (type.equalsIgnoreCase("number")) {
                                        pass = Double.valueOf(conditionValue).doubleValue() != Double.valueOf(value).doubleValue();
                                    } else {
                                        pass = !conditionValue.equalsIgnoreCase(value);
                                    }
                                } else if (condition.equalsIgnoreCase("lessThan") && type.equalsIgnoreCase("number")) {
                                    // lessThan means value < conditionValue: conditionValue "10"
                                    // with value "7" gives 10 > 7, which is true.
                                    pass = Double.valueOf(conditionValue) > Double.valueOf(value);
                                } else if (condition.equalsIgnoreCase("lessThanOrEqual") && type.equalsIgnoreCase("number")) {
                                    pass = Double.valueOf(conditionValue) >= Double.valueOf(value);
                                } else if (condition.equalsIgnoreCase("moreThan") && type.equalsIgnoreCase("number")) {
                                    pass = Double.valueOf(conditionValue) < Double.valueOf(value);
                                } else if (condition.equalsIgnoreCase("moreThanOrEqual") && type.equalsIgnoreCase("number")) {
                                    pass = Double.valueOf(conditionValue) <= Double.valueOf(value);
                                }

                                if(pass) {
                                    conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), true);
                                    Log.d("SurveyActivity", "testing pre validation result \n" + true);
                                }
                                else{
                                    conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                    Log.d("SurveyActivity", "testing pre validation result \n" + false);
                                }
                            }
                            else {
                                errmsg.add(questionNames.get(field) + " has no value");
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                pass = true;
                                Log.d("SurveyActivity", "testing pre validation result \n" + false);
                            }
                        }
                    }
                }
            }
            else if (event.equalsIgnoreCase("post")) {
                // The post pass keeps the map made by the pre pass and adds its outcomes beside
                // them.
                if (!conditions.containsKey(questionIndex))
                    conditions.put(questionIndex, new HashMap<Integer, Boolean>());
                String condition, conditionValue;
                Log.d("SurveyActivity", "testing post validation dependency \n" + validationAttr.toString());
                pass = true;
                for (int v = 0; v < validationAttr.length(); v++) {

                    JSONObject valueAttr = validationAttr.getJSONObject(v);
                    if (valueAttr.getString("evt_type").equals(event)) {
                        condition = valueAttr.getString("condition");
                        conditionValue = valueAttr.getString("conditionvalue");
                        String value = null;
                        // The tested value is the current field's saved answer in jsonObj, not the
                        // rule's "field".
                        if (!jsonObj.isNull("" + formfieldid)) {
                            value = jsonObj.get("" + formfieldid).toString();
                        }
                        Log.d("SurveyActivity", "testing post validation value \n" + value);
                        if (condition.equalsIgnoreCase("hasValue")) {
                            if(value != null && !value.trim().equals("")) {  //has value
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), true);
                                Log.d("SurveyActivity", "testing post validation result \n" + true);
                            }
                            else{
                                errmsg.add(questionNames.get(formfieldid).toUpperCase() + " has no value.");
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                pass = false;
                                Log.d("SurveyActivity", "testing post validation result \n" + false);
                            }
                        } else {
                            if (value != null && !value.trim().equals("")) {
                                String message = "";
                                boolean result = false;
                                if (condition.equalsIgnoreCase("equals")) {
                                    if (type.equalsIgnoreCase("number")) {
                                        result = Double.valueOf(conditionValue).doubleValue() == Double.valueOf(value).doubleValue();
                                    } else {
                                        result = conditionValue.equalsIgnoreCase(value);
                                    }
                                    message = "equal to";
                                } else if (condition.equalsIgnoreCase("notEquals")) {
                                    if (type.equalsIgnoreCase("number")) {
                                        result = Double.valueOf(conditionValue).doubleValue() != Double.valueOf(value).doubleValue();
                                    } else {
                                        result = !conditionValue.equalsIgnoreCase(value);
                                    }
                                    message = "not equal to";
                                } else if (condition.equalsIgnoreCase("lessThan") && type.equalsIgnoreCase("number")) {
                                    result = Double.valueOf(conditionValue) > Double.valueOf(value);
                                    message = "be less than";
                                } else if (condition.equalsIgnoreCase("lessThanOrEqual") && type.equalsIgnoreCase("number")) {
                                    result = Double.valueOf(conditionValue) >= Double.valueOf(value);
                                    message = "be less or equal to";
                                } else if (condition.equalsIgnoreCase("moreThan") && type.equalsIgnoreCase("number")) {
                                    result = Double.valueOf(conditionValue) < Double.valueOf(value);
                                    message = "be more than";
                                } else if (condition.equalsIgnoreCase("moreThanOrEqual") && type.equalsIgnoreCase("number")) {
                                    result = Double.valueOf(conditionValue) <= Double.valueOf(value);
                                    message = "be more than or equal to";
                                }
                                if (result) {
                                    conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), true);
                                    Log.d("SurveyActivity", "testing post validation result \n" + true);
                                } else {
                                    // Example: label "Question 3", moreThan 10, answer 4 and op
                                    // "and" give "QUESTION 3 must BE MORE THAN 10."; any other
                                    // non-null op uses "should".
                                    errmsg.add(questionNames.get(formfieldid).toUpperCase() + " " + ((op == null || op.toString().equalsIgnoreCase("and")) ? "must " : "should ") + "" + message.toUpperCase() + " " + conditionValue + ".");
                                    conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                    pass = false;
                                    Log.d("SurveyActivity", "testing post validation result \n" + false);
                                }
                            } else {
                                errmsg.add(questionNames.get(formfieldid).toUpperCase() + " has no value.");
                                conditions.get(questionIndex).put(valueAttr.getInt("dependencyid"), false);
                                pass = false;//fail coz cant compare with null value
                                Log.d("SurveyActivity", "testing post validation result \n" + false);
                            }
                        }
                    }
                }
            }
            else{
                // Other event names record nothing and pass.
                pass = true;
            }
            return pass;
        } else {
            Log.d("SurveyActivity", "testing  validation empty ");
        }
        return false;
    }

    /**
     * Splits a field's rules into post validation rules and jump rules and returns them as JSON
     * text, validation first. Pre validation rules are left out because nextEvent reads them from
     * the form itself; rules of any other type are ignored.
     */
    public String[] dependencyCheck(JSONArray rules) throws Exception {
        JSONArray jumpArr = new JSONArray();
        JSONArray valArr = new JSONArray();
        Log.d("SurveyActivity", "testing  dependency check  " + rules.toString());
        for (int h = 0; h < rules.length(); h++) {
            JSONObject jobj = rules.getJSONObject(h);
            if (jobj.getString("type").equalsIgnoreCase("jump")) {
                jumpArr.put(jobj);
            } else if (jobj.getString("type").equalsIgnoreCase("validate")) {
                if (jobj.getString("evt_type").equalsIgnoreCase("post"))
                    valArr.put(jobj);
            }
        }
        String[] dependency = {valArr.toString(), jumpArr.toString()};
        Log.d("SurveyActivity", "testing  dependency check  jumpArr" + jumpArr.toString());
        Log.d("SurveyActivity", "testing  dependency check  valArr" + valArr.toString());
        return dependency;
    }

    /**
     * Every rule tests the answer of the field being left, the formfieldid argument, taken from
     * cachedAnswers, and its "field" names the jump target. When several rules match, the last one
     * wins. The target's order becomes a step in next, and the answers of the indices between here
     * and the target are cleared.
     */
    public void jumpEvent(Object attr, int formfieldid, Object conditionOpt, String type) throws Exception {
        if (attr != null) {
            JSONArray rules = new JSONArray(attr.toString());
            Log.d("SurveyActivity", "testing jump dependency \n" + rules.toString());
            if (rules.length() == 0) {
                return;
            } else {
                Integer targetedQuestion = null;
                boolean skipped = false;
                int targetField = 0;
                for (int h = 0; h < rules.length(); h++) {
                    JSONObject jobj = rules.getJSONObject(h);
                    String value = null;
                    int field = jobj.getInt("field");
                    String condition = jobj.getString("condition");
                    String conditionValue = jobj.getString("conditionvalue");
                    // The same cached answer is read for every rule.
                    if (cachedAnswers.containsKey(formfieldid)) {
                        value = cachedAnswers.get(formfieldid);
                    }
                    Log.d("SurveyActivity", "testing jump value \n" + value);
                    // hasValue matches any non-blank answer; the other conditions compare as in
                    // validationCheck, with ordering conditions only for number fields.
                    if (condition.equalsIgnoreCase("hasValue")) {
                        if (value != null && !value.trim().equals("")) {
                            targetField = field;
                            skipped = true;
                        }
                    } else {
                        if (value != null && !value.trim().equals("")) {
                            boolean pass = false;
                            if (condition.equalsIgnoreCase("equals")) {
                                if (type.equalsIgnoreCase("number")) {
                                    pass = Double.valueOf(conditionValue).doubleValue() == Double.valueOf(value).doubleValue();
                                } else {
                                    pass = conditionValue.equalsIgnoreCase(value);
                                }
                            } else if (condition.equalsIgnoreCase("notEquals")) {
                                if (type.equalsIgnoreCase("number")) {
                                    pass = Double.valueOf(conditionValue).doubleValue() != Double.valueOf(value).doubleValue();
                                } else {
                                    pass = !conditionValue.equalsIgnoreCase(value);
                                }
                            } else if (condition.equalsIgnoreCase("lessThan") && type.equalsIgnoreCase("number")) {
                                pass = Double.valueOf(conditionValue) > Double.valueOf(value);
                            } else if (condition.equalsIgnoreCase("lessThanOrEqual") && type.equalsIgnoreCase("number")) {
                                pass = Double.valueOf(conditionValue) >= Double.valueOf(value);
                            } else if (condition.equalsIgnoreCase("moreThan") && type.equalsIgnoreCase("number")) {
                                pass = Double.valueOf(conditionValue) < Double.valueOf(value);
                            } else if (condition.equalsIgnoreCase("moreThanOrEqual") && type.equalsIgnoreCase("number")) {
                                pass = Double.valueOf(conditionValue) <= Double.valueOf(value);
                            }
                            if (pass) {
                                skipped = true;
                                targetField = field;
                            }
                        }

                    }
                }
                // target the question of the last matching dependency
                targetedQuestion = (targetField != 0) ? Integer.parseInt(questionNames.get(targetField).replace("Question ", "")) : null;
                // The target is read back from the "Question N" label built in onCreate, so N is
                // the field's order. It is compared with questionIndex + 1 as a one-based
                // position. A targetField of 0 means no rule matched, and next is left as it was.
                if (targetedQuestion != null && skipped) {
                    // A target equal to the current position sets a step of 0, which keeps the
                    // same field on the next move.
                    if (targetedQuestion == (questionIndex + 1)) {
                        next = 0;
                        return;
                    }
                    // Example: at index 2, position 3, with target 6, next is 3, startQ 3 and endQ
                    // 6, so indices 3, 4 and 5 are cleared. A backward target 2 from index 4 gives
                    // next -3 and clears indices 2, 3 and 4.
                    next = targetedQuestion - (questionIndex + 1);
                    int startQ = 0;
                    if (targetedQuestion > (questionIndex + 1))
                        startQ = questionIndex + 1;
                    else
                        startQ = targetedQuestion;

                    int endQ = 0;
                    if (targetedQuestion > (questionIndex + 1))
                        endQ = targetedQuestion;
                    else
                        endQ = questionIndex + 1;

                    // clear answers of the questions that are jumped over
                    for (int p = startQ; p < endQ; p++) {
                        try {
                            int formFieldId = jsonarr.getJSONObject(p).getInt("formfieldid");
                            jsonObj.remove("" + formFieldId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null descriptor is inserted at each cleared index, shifting later
                        // entries.
                        valueAttributes.add(p, null);
                    }
                }
            }
        }
    }


    /**
     * Registers the barcode view under barcodeId and opens the ZXing scanner on camera 0 for all
     * code types with a beep; the result returns to onActivityResult and is written by setReading.
     */
    public void initiateScan(BarCodeView barcoder) {
        barcodeList.put(barcodeId, barcoder);
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setPrompt("Scan Barcode");
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.initiateScan();
    }

}
