/*
 * Builds a data-entry screen at runtime from the form JSON passed in the intent, adding a label
 * and an input view for each field to one scrolling layout and keeping a descriptor per field in
 * fields. Camera, gallery and barcode inputs leave the screen, and their results come back in
 * onActivityResult, which writes into whichever field pendingImage, pendingCam, path or
 * pendingBarcode last recorded. When Play Services are available, a Google API client connects in
 * onStart, starts high-accuracy updates in onConnected or onResume, stops them in onPause and
 * disconnects in onStop, keeping only accurate fixes in mLastLocation. Submit reads the answers in
 * field order, refuses the first required or malformed one, appends the fix and, after a
 * confirmation dialog, hands everything to ConfirmActivity. Back and up go through leave, which
 * warns before any input is discarded.
 */
package com.dorravio.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry screen for every form whose type is not "sv": the whole form on one scrolling page, each
 * field under its name. Submit checks the required and email fields, takes the location and opens
 * ConfirmActivity with the answers.
 */
public class FormActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , LocationListener {
    private static final String TAG = "FormActivity";
    /**
     * Request code for the Play Services error dialog; onActivityResult matches it to either build
     * the location client or finish the screen.
     */
    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;
    /**
     * Request code for the picture chooser, so camera and gallery results both arrive under this
     * one code.
     */
    public static final int GALLERY_DATA = 11;
    /**
     * Read from the "formid" extra, 0 when absent; it goes into picture and audio file names and
     * selects the queued entries in leave.
     */
    private int formId;
    private String formName;
    private String form;
    /**
     * The form's "type", or "dc" when the JSON has none; it is passed to every TextBox and stays
     * null if the form JSON cannot be parsed.
     */
    private String formType;
    /**
     * Container that fieldBuilder appends labels and views to, in the order the JSON lists the
     * fields.
     */
    private LinearLayout layout;
    private Button submit;
    /**
     * Per formfieldid, in field order, the descriptor UtilHelper.hasData reads: [0] formfieldid,
     * [1] the field name, with "(image)" or "(audio)" appended for those fields, [2] the TextBox,
     * BarCodeView, DateTimeView, ArrayList of CheckBox, RadioGroup or Spinner, or the picture's
     * path (null until one comes back) or the recording's path, [3] the inputtype, or the
     * RadioButton[] of a radio field, [4] Boolean required.
     */
    private Map<Integer, Object[]> fields = new LinkedHashMap<>();
    /**
     * Every AudioView built, so their players can be stopped before submit, leave and onPause, and
     * so hasData can inspect them.
     */
    private Set<AudioView> audioProperties = new HashSet<>();
    /**
     * Field names in field order, passed to ConfirmActivity as "names".
     */
    private ArrayList<String> names = new ArrayList<>();
    /**
     * Shared by all radio buttons: full width, wrapped height and 25 px side margins with 5 px
     * below.
     */
    private LinearLayout.LayoutParams radioParams;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fix with accuracy under 1000 m, or null; submitEvent refuses to continue while it is
     * null.
     */
    private Location mLastLocation;
    /**
     * Used only for gpsChecker in submitEvent; the coordinates themselves come from the fused
     * location updates.
     */
    private GPSTracker gps;
    /**
     * The image field whose camera button was pressed last, its view and the file the picture is
     * written to. The field takes the path only once a non-empty picture is there.
     */
    private Object[] pendingImage;
    private CameraView pendingCam;
    /**
     * Absolute path of the picture file for pendingImage, set in takePicture before the chooser
     * opens.
     */
    private String path;
    /**
     * Barcode view whose scan was started last; onActivityResult writes the scanned text into it.
     */
    private BarCodeView pendingBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the form is filled in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gps = new GPSTracker(this);
        setContentView(R.layout.activity_form);

        UserSessionManager session = new UserSessionManager(getApplicationContext());
        // When checkLogin returns true the activity is asked to finish, but the rest of onCreate
        // still runs before it closes.
        if (session.checkLogin()) {
            finish();
        }
        if (!session.isActive()) {
            UtilHelper.expiredDialog(this, getResources().getString(R.string.host_url), "" + session.getUserDetails().get("name"));
        }
        // The three extras carry the form from the caller; form is parsed below and passed on
        // unchanged to later screens.
        formId = getIntent().getIntExtra("formid", 0);
        formName = getIntent().getStringExtra("formname");
        form = getIntent().getStringExtra("form");
        try {
            // When Play Services are unavailable the error dialog is shown and mGoogleApiClient
            // stays null, so onStart, onResume and onPause skip it until onActivityResult builds
            // it.
            if (checkGooglePlayServices()) {
                buildGoogleApiClient();
                createLocationRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // formname is a precondition: without that extra toUpperCase would throw here.
        getSupportActionBar().setTitle(formName.toUpperCase());
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(formName);

        layout = (LinearLayout) findViewById(R.id.formholder);
        // The components' inner views share ids, so restored view state would land in the wrong
        // fields; the fields keep none.
        layout.setSaveFromParentEnabled(false);
        submit = (Button) findViewById(R.id.submit);
        radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        radioParams.setMargins(25, 0, 25, 5);
        try {
            // If the form JSON cannot be parsed, the page shows no fields and formType stays null.
            JSONObject jsonObject = new JSONObject(form);
            formType = jsonObject.has("type") ? jsonObject.getString("type") : "dc";
            JSONArray jsonarr = jsonObject.getJSONArray("formfields");
            for (int i = 0; i < jsonarr.length(); i++) {
                try {
                    fieldBuilder(jsonarr.getJSONObject(i));
                } catch (Exception e) {
                    // A field that cannot be built is left out; the others are still shown.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvent();
            }
        });
    }

    /**
     * Adds one field under its name and registers its descriptor in fields. Required, disabled and
     * defaultvalue are applied as SurveyActivity's builders apply them; an unknown inputtype is
     * left out.
     */
    private void fieldBuilder(JSONObject jobj) throws Exception {
        // Lower-cased so "Text" or "EMAIL" match the branches below.
        String type = jobj.getString("inputtype").toLowerCase();
        final int id = jobj.getInt("formfieldid");
        String name = jobj.get("name").toString();
        // A JSON null default prints as "null", which counts as none.
        String value = jobj.has("defaultvalue") ? jobj.get("defaultvalue").toString() : "null";
        // Only the exact strings "required" and "disabled" have an effect; since option holds one
        // string, a field is never both.
        String option = jobj.has("option") ? jobj.get("option").toString() : "";
        boolean required = option.equals("required");
        boolean disabled = option.equals("disabled");
        // Descriptor layout as documented on fields; [2] is filled by each branch, and for an
        // image field it stays null until a picture arrives.
        final Object[] field = {id, name, null, type, required};
        View view;
        // The four text-like types share TextBox, which receives the type and formType.
        if (type.equals("text") || type.equals("email") || type.equals("password") || type.equals("number")) {
            TextBox tbox = new TextBox(this, type, formType);
            if (!value.equals("null")) {
                tbox.getMyEditText().setText(value);
            }
            if (required) {
                tbox.getMyEditText().setHint("Required");
            } else if (disabled) {
                tbox.disableView();
            }
            field[2] = view = tbox;
        } else if (type.equals("barcode")) {
            final BarCodeView barcoder = new BarCodeView(this);
            if (!value.equals("null")) {
                barcoder.getMyEditText().setText(value);
            }
            if (required) {
                barcoder.getMyEditText().setHint("Required");
            } else if (disabled) {
                barcoder.disableView();
            }
            // Pressing the scan button either scans directly or, when text is already there, asks
            // before clearing it.
            barcoder.getBarButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A code already read is only replaced once the user agrees.
                    if (barcoder.getMyEditText().getText().length() > 0) {
                        new AlertDialog.Builder(FormActivity.this)
                                .setTitle("Prompt")
                                .setIcon(ContextCompat.getDrawable(FormActivity.this, R.drawable.ic_caution))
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
            field[2] = view = barcoder;
        } else if (type.equals("date") || type.equals("time") || type.equals("datetime")) {
            // As in SurveyActivity, a date field's defaultvalue names its picker when given.
            DateTimeView dtView = new DateTimeView(this, type.equals("date") && !value.equals("null") ? value : type, getSupportFragmentManager());
            if (required) {
                dtView.getMyEditText().setHint("Required");
            } else if (disabled) {
                dtView.disableView();
            }
            field[2] = view = dtView;
        } else if (type.equals("image")) {
            final CameraView camView = new CameraView(this);
            if (disabled) {
                camView.disableView();
            }
            field[1] = name + "(image)";
            camView.getCamButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture(field, camView);
                }
            });
            view = camView;
        } else if (type.equals("audio")) {
            // The recording's file is named from the device id, the form id and the formfieldid.
            File audioFile = UtilHelper.createAudioFile(UtilHelper.getDeviceId(this) + "_" + formId + "_" + id);
            // The duration is given in minutes; without one, 0 sets no limit on the recorder.
            AudioView aView = new AudioView(this, jobj.optInt("duration") * 1000 * 60, audioFile.getAbsolutePath());
            if (disabled) {
                aView.disableView();
            }
            audioProperties.add(aView);
            field[1] = name + "(audio)";
            // Stored as a path, so answer treats it like a picture: a file with any bytes gives
            // its name, an empty or missing file gives null.
            field[2] = aView.getOutputFile();
            view = aView;
        } else if (type.equals("checkbox") || type.equals("radio") || type.equals("dropdown")) {
            // A checkbox, radio or dropdown field without fieldoptions throws here, and onCreate's
            // loop leaves it out.
            JSONArray jarr = jobj.getJSONArray("fieldoptions");
            if (type.equals("checkbox")) {
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                // answer and hasData recognise a checkbox field by this ArrayList in field[2].
                ArrayList<CheckBox> cbHolder = new ArrayList<>();
                for (int y = 0; y < jarr.length(); y++) {
                    CheckBox cbx = new CheckBox(this);
                    cbx.setText(jarr.getJSONObject(y).get("value").toString());
                    cbx.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.checkboxselector));
                    cbx.setTextAppearance(getBaseContext(), disabled ? R.style.defieldName : R.style.fieldName);
                    cbx.setEnabled(!disabled);
                    cbHolder.add(cbx);
                    box.addView(cbx);
                }
                field[2] = cbHolder;
                view = box;
            } else if (type.equals("radio")) {
                RadioGroup group = new RadioGroup(this);
                group.setOrientation(LinearLayout.VERTICAL);
                // Kept in field[3] because the RadioGroup alone does not give answer the texts to
                // match against the checked id.
                RadioButton[] rb = new RadioButton[jarr.length()];
                for (int g = 0; g < jarr.length(); g++) {
                    rb[g] = new RadioButton(this);
                    // Each button's id is its fieldoptionid, which answer and hasData compare with
                    // the checked id.
                    rb[g].setId(jarr.getJSONObject(g).getInt("fieldoptionid"));
                    rb[g].setText(jarr.getJSONObject(g).getString("value"));
                    rb[g].setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.radioboxselector));
                    rb[g].setTextAppearance(getBaseContext(), disabled ? R.style.defieldName : R.style.fieldName);
                    rb[g].setEnabled(!disabled);
                    group.addView(rb[g], radioParams);
                }
                field[2] = view = group;
                field[3] = rb;
            } else {
                // A disabled dropdown gets the deselected background as well as being disabled.
                Spinner spin = new Spinner(this);
                spin.setBackgroundDrawable(ContextCompat.getDrawable(this, disabled ? R.drawable.spinnerdeselector : R.drawable.spinnerselector));
                spin.setEnabled(!disabled);
                List<String> options = new ArrayList<>();
                // The placeholder at position 0 counts as no answer.
                options.add("Select Options");
                for (int a = 0; a < jarr.length(); a++) {
                    options.add(jarr.getJSONObject(a).getString("value"));
                }
                spin.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_layout_item, options));
                field[2] = view = spin;
            }
        } else {
            // Returning here skips the label and the registration, so an unknown type leaves
            // nothing on screen.
            Log.d(TAG, "unknown input type " + type);
            return;
        }
        // The label goes in just above its view, with 30 px above and 5 px below.
        TextView label = new TextView(this);
        label.setText(name);
        label.setTextAppearance(getBaseContext(), R.style.fieldName);
        label.setPadding(0, 30, 0, 5);
        layout.addView(label);
        layout.addView(view);
        // A repeated formfieldid replaces the earlier descriptor at its original position, while
        // both sets of views stay on screen.
        fields.put(id, field);
        // Two fields with the same name add only one entry, so names can be shorter than fields.
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    /**
     * Reads a field's answer as SurveyActivity.qualityCheckEvent does: trimmed text, the checked
     * boxes joined by " ,", the checked radio's text, the chosen option ("" on the placeholder), or
     * the file name of a non-empty picture or recording. Returns null for a picture or recording
     * not taken.
     */
    private String answer(Object[] f) {
        if (f[2] instanceof TextBox) {
            return ((TextBox) f[2]).getMyEditText().getText().toString().trim();
        } else if (f[2] instanceof BarCodeView) {
            return ((BarCodeView) f[2]).getMyEditText().getText().toString().trim();
        } else if (f[2] instanceof DateTimeView) {
            return ((DateTimeView) f[2]).getMyEditText().getText().toString().trim();
        } else if (f[2] instanceof ArrayList) {
            String value = "";
            for (CheckBox cb : (ArrayList<CheckBox>) f[2]) {
                if (cb.isChecked()) {
                    value += (value.equals("") ? "" : " ,") + cb.getText().toString().trim();
                }
            }
            return value;
        } else if (f[2] instanceof RadioGroup) {
            // With nothing checked getCheckedRadioButtonId returns -1, which matches no
            // fieldoptionid, so the answer is "".
            for (RadioButton rb : (RadioButton[]) f[3]) {
                if (((RadioGroup) f[2]).getCheckedRadioButtonId() == rb.getId()) {
                    return rb.getText().toString().trim();
                }
            }
            return "";
        } else if (f[2] instanceof Spinner) {
            String value = ((Spinner) f[2]).getSelectedItem().toString();
            // Any item whose text contains "Select Option" reads as empty, not only the
            // placeholder.
            return value.contains("Select Option") ? "" : value;
        } else if (f[2] != null && new File(f[2].toString()).length() > 0) {
            return new File(f[2].toString()).getName();
        }
        return null;
    }

    /**
     * Collects the answers keyed by formfieldid and the names mapped to their formfieldids. The
     * first required field without an answer, or email without "@", stops it with a message naming
     * the field. Then the location is added and, once confirmed, ConfirmActivity opens.
     */
    public void submitEvent() {
        // Playback is stopped before the answers are read.
        UtilHelper.stopAllPlayers(audioProperties);
        final JSONObject json = new JSONObject();
        final JSONObject details = new JSONObject();
        try {
            for (Object[] f : fields.values()) {
                // Both messages and the details keys use the bare name, without "(image)" or
                // "(audio)".
                String label = ("" + f[1]).replace("(image)", "").replace("(audio)", "");
                String value = answer(f);
                // Example: a required checkbox field with nothing ticked answers "", so submission
                // stops with that field's name.
                if ((Boolean) f[4] && (value == null || value.equals(""))) {
                    Snackbar.make(submit, "Please Fill Required Field: " + label, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The only email check is the presence of "@", and it applies only when there is
                // an answer.
                if ("email".equals(f[3]) && value != null && !value.equals("") && !value.contains("@")) {
                    Snackbar.make(submit, "Incorrect Email Format: " + label, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // A picture or recording not taken is left out, so ConfirmActivity skips its row.
                if (value != null) {
                    // json is keyed by formfieldid as text; details maps names to those ids, so a
                    // repeated name keeps only the last id.
                    json.put("" + f[0], value);
                    details.put(label, "" + f[0]);
                }
            }
            // When gpsChecker fails the answers gathered so far are dropped and the user must
            // press submit again after turning location on.
            if (!gps.gpsChecker()) {
                Snackbar snackbar = Snackbar.make(submit, "Please Ensure Location Is On And On High Accuracy", Snackbar.LENGTH_LONG)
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
                return;
            }
            // No fix held, or exactly 0.0 in either coordinate, counts as no fix.
            if (mLastLocation == null || mLastLocation.getLatitude() == 0.0 || mLastLocation.getLongitude() == 0.0) {
                Snackbar.make(submit, "Coordinates Not captured. Please Try Again", Snackbar.LENGTH_LONG).show();
                return;
            }
            // Coordinates go into the same JSON as the answers, under "latitude" and "longitude".
            json.put("latitude", mLastLocation.getLatitude());
            json.put("longitude", mLastLocation.getLongitude());
        } catch (Exception e) {
            // Any JSON error ends submission without a message.
            e.printStackTrace();
            return;
        }
        // With no negative button and setCancelable(false), this dialog closes only through Ok.
        new AlertDialog.Builder(FormActivity.this)
                .setTitle("Confirmation")
                .setIcon(ContextCompat.getDrawable(FormActivity.this, R.drawable.ic_info))
                .setCancelable(false)
                .setMessage("Kindly Confirm Answers Before Submitting To The Server.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(FormActivity.this, ConfirmActivity.class);
                        intent.putExtra("formid", formId);
                        intent.putExtra("formname", formName);
                        intent.putExtra("form", form);
                        // ConfirmActivity receives the form, the ordered names, the answers with
                        // coordinates, and the name-to-id map.
                        intent.putStringArrayListExtra("names", names);
                        intent.putExtra("json", json.toString());
                        intent.putExtra("details", details.toString());
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    /**
     * Makes the picture file for the field (device id, form id, formfieldid and the time, under
     * UtilHelper.imagePath()) and offers every camera and gallery app in one chooser.
     */
    private void takePicture(Object[] field, CameraView camView) {
        File storageDir = new File(UtilHelper.imagePath());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Example: form 7 and field 12 give a file named with the device id, then _7_12_, the
        // current milliseconds and ".jpg".
        File photo = new File(storageDir + "/" + UtilHelper.getDeviceId(this) + "_" + formId + "_" + field[0] + "_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
        path = photo.getAbsolutePath();
        // Recorded before launching so onActivityResult knows which field and view to fill; a
        // later press replaces them.
        pendingImage = field;
        pendingCam = camView;
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra("return-data", true);
        // The camera writes straight to photo, so on return the file may already hold the picture.
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        List<Intent> targetedIntents = new ArrayList<>();
        // One copy of each intent per app that can handle it, so the chooser lists camera and
        // gallery apps together.
        for (Intent source : new Intent[]{takePicture, pickPhoto}) {
            for (ResolveInfo res : getPackageManager().queryIntentActivities(source, 0)) {
                Intent intent = new Intent(source);
                intent.setPackage(res.activityInfo.packageName);
                targetedIntents.add(intent);
            }
        }
        // With no matching app nothing is launched, though the pending field, view and path are
        // already set.
        if (targetedIntents.size() > 0) {
            // The last targeted intent becomes the chooser's main entry and the rest are added as
            // initial intents.
            Intent chooser = Intent.createChooser(targetedIntents.remove(targetedIntents.size() - 1), "Select Picture Source");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
            startActivityForResult(chooser, GALLERY_DATA);
        }
    }

    /**
     * Camera 0 is the device's first camera; the result comes back to the field in
     * onActivityResult.
     */
    public void initiateScan(BarCodeView barcoder) {
        // Recorded so the scan result lands in this view when it comes back.
        pendingBarcode = barcoder;
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt("Scan Barcode");
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            // The client is built only if it was not built in onCreate, and it is connected at
            // once because onStart has already run.
            if (resultCode == RESULT_OK && mGoogleApiClient == null) {
                // Play Services were just repaired, so the location client is made now.
                buildGoogleApiClient();
                createLocationRequest();
                mGoogleApiClient.connect();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == GALLERY_DATA && resultCode == RESULT_OK && pendingImage != null) {
            File file = new File(path);
            // A camera has already written the file; a gallery pick returns its URI, copied here
            // so both answers live at path.
            if (file.length() == 0 && returnIntent != null && returnIntent.getData() != null) {
                try {
                    InputStream in = getContentResolver().openInputStream(returnIntent.getData());
                    OutputStream out = new FileOutputStream(file);
                    // The gallery image is copied in 1024-byte chunks until read returns -1.
                    byte[] data = new byte[1024];
                    int nRead;
                    while ((nRead = in.read(data)) != -1) {
                        out.write(data, 0, nRead);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (file.length() > 0) {
                // The path is set on the field only when the file is non-empty, so an empty camera
                // result still counts as no picture.
                UtilHelper.galleryAddPic(path, this);
                pendingImage[2] = path;
                pendingCam.getImg().setScaleType(ImageView.ScaleType.CENTER_CROP);
                pendingCam.getImg().setImageBitmap(UtilHelper.setPic(path));
            }
        }
        // IntentIntegrator returns null for request codes it did not issue; a cancelled scan has
        // null contents and changes nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, returnIntent);
        if (scanResult != null && scanResult.getContents() != null && pendingBarcode != null) {
            pendingBarcode.getMyEditText().setText(scanResult.getContents());
        }
    }

    /**
     * Leaves for the map or list screen named by from, or for Settings otherwise, after the
     * data-loss dialog when any field holds input.
     */
    private void leave(String from) {
        // Playback stops before hasData inspects the fields and recordings.
        UtilHelper.stopAllPlayers(audioProperties);
        if (UtilHelper.hasData(fields, audioProperties)) {
            // The data-loss dialog takes over the navigation, so nothing else happens here.
            UtilHelper.dataLossDialog(this, form, from, formId);
            return;
        }
        Intent intent;
        if ("map".equals(from)) {
            JSONArray jsonArray = new JSONArray();
            // Each queued entry of this form is parsed and passed to the map; an entry whose JSON
            // fails is skipped.
            for (Queue q : new DatabaseManager(this).getAllQueued(formId).getAllQueue()) {
                try {
                    jsonArray.put(new JSONObject(q.getJsonString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent = new Intent(this, EntryMapActivity.class);
            intent.putExtra("form", form);
            intent.putExtra("data", jsonArray.toString());
        } else if ("list".equals(from)) {
            intent = new Intent(this, EntryListActivity.class);
            intent.putExtra("form", form);
        } else {
            intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("from", "other");
        }
        // This screen is not finished here, so it stays on the back stack.
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through leave instead of the default back behaviour.
        leave(getIntent().getStringExtra("from"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            leave(getIntent().getStringExtra("from"));
            return true;
        } else if (id == R.id.preferences) {
            // The preferences item always goes to Settings, with the same data-loss check.
            leave("other");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean checkGooglePlayServices() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // The dialog's outcome returns to onActivityResult under
            // REQUEST_CODE_RECOVER_PLAY_SERVICES.
            GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            return false;
        }
        return true;
    }

    protected synchronized void buildGoogleApiClient() {
        // This activity receives the connection callbacks; the client only connects in onStart or
        // after a Play Services repair.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates come about every 5 seconds, and never faster than once a second.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5 * 1000);
        mLocationRequest.setFastestInterval(1 * 1000);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates start as soon as the client connects; onResume restarts them only when already
        // connected.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * A fix reported at 1000 m or worse clears the last location rather than keeping an older one.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Example: a fix with accuracy 25 m is kept; one reported at 1500 m sets mLastLocation to
        // null.
        mLastLocation = location.getAccuracy() < 1000f ? location : null;
    }

    /**
     * Updates start only with fine location granted; otherwise no fix is held and submit is
     * refused.
     */
    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mGoogleApiClient is null when Play Services were unavailable, so nothing connects.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops audio playback and location updates whenever the screen leaves the foreground;
        // onResume restarts updates.
        UtilHelper.stopAllPlayers(audioProperties);
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            // Disconnecting here is matched by connect in onStart, so the client connects again
            // when the screen returns.
            mGoogleApiClient.disconnect();
        }
    }
}
