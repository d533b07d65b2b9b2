/*
 * Shows the settings screen where the user picks one of the locally stored forms as the active
 * project, sets photo quality, gallery, history-download and tracking options, and can log out.
 * onCreate builds the project spinner from the form table through projectListFunc, restores the
 * switches and spinners from SettingPreference, and ends by clicking the refresh button. That
 * click runs DownloadAsyncTask, which fetches the user's forms, replaces the stored forms and
 * areas of interest through saveForms, and rebuilds the spinner. formIdsByName and formDao, filled
 * by projectListFunc, are shared by the spinner listener and the done menu handler. The done
 * handler rewrites the settings, starts or stops TrackService2 and opens EntryListActivity.
 */
package com.dorravio.mobile.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.asynctask.LogOutAsyncTask;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.fragment.MyAppIntro;
import com.dorravio.mobile.jsonconverter.AOIJson2Java;
import com.dorravio.mobile.jsonconverter.Json2Java;
import com.dorravio.mobile.location.GPSTracker;
import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Form;
import com.dorravio.mobile.model.QueueList;
import com.dorravio.mobile.service.TrackService2;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "deprecation"})
public class SettingsActivity extends AppCompatActivity {

    private UserSessionManager session;
    private SettingPreference settingPreference;
    private ProgressBar bar;
    private Button logout;
    private Switch isDownload, isTrack, isGallery;
    private Spinner projectList, qualityList, intervalList;
    // tracksession holds the tracking session id, built as the current time in milliseconds, an
    // underscore and userId; for example, time 123456 and user 42 give "123456_42".
    private String userName, fullName, tracksession;
    private int userId;
    private TextView aoi, copyright, description, type, username, fullname, info, tutorial, version;
    private ImageButton project;
    private LinearLayout trackingOptions;
    private QueueList queueList = new QueueList();
    private DatabaseManager dbm;
    private Dao<Form, Integer> formDao;
    private static final String TAG = "MyPreferenceActivity";
    // formList keeps the last JSON array parsed in onPostExecute, and formString the same entries
    // as strings with backslashes removed.
    private JSONArray formList = new JSONArray();
    private ArrayList<String> formString = new ArrayList<>();
    private GPSTracker gpsTracker;
    private boolean isTracking;
    // Maps each form's metadata "name" to its form id. Two forms with the same name share one key,
    // so the later put wins and both spinner entries resolve to that form.
    private Map<String, Integer> formIdsByName = new HashMap<>();
    // Id of the project chosen when the done item was pressed; it is saved to the settings and
    // passed on to EntryListActivity.
    private int formId;

    @Override
    public void onBackPressed() {
        // The "from" extra decides what back does. Only a present value other than "splash"
        // returns to the previous screen; a missing value or "splash" shows the exit dialog
        // instead.
        String redirectTo = getIntent().getStringExtra("from");
        if (redirectTo!=null){
            if (redirectTo.equals("splash")){
                UtilHelper.exitDialog(SettingsActivity.this);
            }else {
                super.onBackPressed();
            }
        }
        else{
            UtilHelper.exitDialog(SettingsActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_projects, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings_done) {
            try{
                // The spinner has no selected item when no forms are stored, so the user is asked
                // to pick a project and nothing is saved.
                if(projectList.getSelectedItem() != null){
                UserSessionManager sessionManager = new UserSessionManager(SettingsActivity.this);
                // The active flag lives in the session and is set to true by DownloadAsyncTask
                // after a successful download, so a refresh can re-enable this path.
                if(!sessionManager.isActive()){
                    Snackbar.make(projectList, "You are currently inactive. Refresh projects to confirm that account is active.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                } else {
                    // save the tracking settings, then navigate to the entry list with the form data
                    String intervalSelected = intervalList.getSelectedItem().toString();
                    // Maps the spinner label to seconds; for example, "2 minutes" gives 120. A
                    // label outside this list leaves the interval at 0.
                    int interval = 0;
                    if (intervalSelected.equalsIgnoreCase("1 second")){
                        interval = 1;
                    } else if (intervalSelected.equalsIgnoreCase("5 seconds")){
                        interval = 5;
                    } else if (intervalSelected.equalsIgnoreCase("10 seconds")){
                        interval = 10;
                    } else if (intervalSelected.equalsIgnoreCase("20 seconds")){
                        interval = 20;
                    } else if (intervalSelected.equalsIgnoreCase("30 seconds")){
                        interval = 30;
                    } else if (intervalSelected.equalsIgnoreCase("1 minute")){
                        interval = 60;
                    } else if (intervalSelected.equalsIgnoreCase("2 minutes")){
                        interval = 120;
                    }
                    // The previous tracking flag, session id and interval are read here, before
                    // clearSettings wipes them. A missing "track" or "interval" value makes
                    // toString or parseInt throw, and the outer catch then skips saving and
                    // navigation.
                    isTracking = Boolean.parseBoolean(settingPreference.getSettings().get("track").toString());
                    // The session id is stored under the key "tracksesson" and stays null when
                    // that key is absent.
                    tracksession = settingPreference.getSettings().get("tracksesson")!=null ? settingPreference.getSettings().get("tracksesson").toString() : null;
                    int storedInterval = Integer.parseInt(settingPreference.getSettings().get("interval").toString());
                    // The old "track" flag, "tracksesson" id and interval are read before the
                    // settings are cleared, so the previous tracking state, session id and interval
                    // survive the rewrite below.
                    settingPreference.clearSettings();

                    // The spinner text is turned back into a form id through the map that
                    // projectListFunc filled.
                    formId = formIdsByName.get(projectList.getSelectedItem().toString());

                    try {
                        // Four cases are handled, depending on whether tracking was on before and
                        // whether the switch is on now. Every case writes the settings again,
                        // because they were cleared just above.
                        if (isTracking && isTrack.isChecked()) {
                            // The switch was on before and is still on: the settings are rewritten,
                            // and the service restarted only when the chosen interval differs from
                            // the stored one.
                            settingPreference.createUserSettings(formId,
                                    qualityList.getSelectedItem().toString(),
                                    isGallery.isChecked(), isDownload.isChecked(), isTrack.isChecked(), tracksession, interval);
                            if (interval != storedInterval){
                                if (UtilHelper.isMyServiceRunning(TrackService2.class, SettingsActivity.this)) {
                                    stopService(new Intent(SettingsActivity.this, TrackService2.class));
                                }
                                startService(new Intent(SettingsActivity.this, TrackService2.class));
                            }
                        } else if (isTracking && !isTrack.isChecked()){
                            if (UtilHelper.isMyServiceRunning(TrackService2.class, SettingsActivity.this)) {
                                stopService(new Intent(SettingsActivity.this, TrackService2.class));
                            }
                            settingPreference.createUserSettings(formId,
                                    qualityList.getSelectedItem().toString(),
                                    isGallery.isChecked(), isDownload.isChecked(), isTrack.isChecked(), tracksession, interval);
                        } else if (!isTracking && isTrack.isChecked()) {
                            // Tracking was turned on: a new session id is made, the settings are
                            // saved with it, and any running service is stopped before a new one
                            // is started.
                            tracksession = new Date().getTime() + "_" + userId;
                            settingPreference.createUserSettings(formId,
                                    qualityList.getSelectedItem().toString(),
                                    isGallery.isChecked(), isDownload.isChecked(), isTrack.isChecked(), tracksession, interval);
                            if (UtilHelper.isMyServiceRunning(TrackService2.class, SettingsActivity.this)) {
                                stopService(new Intent(SettingsActivity.this, TrackService2.class));
                            }
                            startService(new Intent(SettingsActivity.this, TrackService2.class));
                        } else if (!isTracking && !isTrack.isChecked()){
                            if (UtilHelper.isMyServiceRunning(TrackService2.class, SettingsActivity.this)) {
                                stopService(new Intent(SettingsActivity.this, TrackService2.class));
                            }
                            settingPreference.createUserSettings(formId,
                                    qualityList.getSelectedItem().toString(),
                                    isGallery.isChecked(), isDownload.isChecked(), isTrack.isChecked(), tracksession, interval);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        settingPreference.createUserSettings(formId,
                                qualityList.getSelectedItem().toString(),
                                isGallery.isChecked(), isDownload.isChecked(), isTrack.isChecked(), tracksession, interval);
                    }

                    // Check if GPS is turned on if track option is selected
                    if (isTrack.isChecked()) gpsTracker = new GPSTracker(SettingsActivity.this);
                    // gpsTracker is only created when tracking is checked. The && short-circuit
                    // keeps gpsChecker from being called on a tracker that was never built.
                    if (isTrack.isChecked() && !gpsTracker.gpsChecker()){
                        Snackbar snackbar = Snackbar.make(projectList, "For Tracks, Ensure Location Is On And On High Accuracy", Snackbar.LENGTH_LONG)
                                .setAction("Settings", new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        // The snackbar action opens the system location settings
                                        // so the user can switch location on.
                                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity( myIntent );
                                    }
                                });
                        snackbar.setActionTextColor(Color.parseColor("#FF7540"));
                        snackbar.show();
                    } else {
                        // When tracking is off, or GPS is on, the entry list opens for the chosen
                        // user and form.
                        Intent intent = new Intent(SettingsActivity.this, EntryListActivity.class);
                        intent.putExtra("userName", userName);
                        intent.putExtra("userId", userId);
                        intent.putExtra("formid", formId);
                        intent.putExtra("formname", projectList.getSelectedItem().toString());
                        // The form's metadata is passed on with every backslash removed. formDao
                        // is the DAO that projectListFunc stored.
                        intent.putExtra("form", formDao.queryForId(formId).getMetaData().replace("\\",""));
                        startActivity(intent);
                    }
                }
                } else {
                    Snackbar.make(projectList, "Please Select a Project", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }catch (Exception ed){
                ed.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both the session and the preferences are built on the application context.
        session = new UserSessionManager(getApplicationContext());
        settingPreference = new SettingPreference(getApplicationContext());

        if(session.checkLogin())
            finish();
        setContentView(R.layout.activity_settings);

        project = (ImageButton) findViewById(R.id.projref);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        logout = (Button) findViewById(R.id.settings_logout);
        projectList = (Spinner) findViewById(R.id.settings_projects_list);
        aoi = (TextView) findViewById(R.id.settings_projects_aoi_text);
        qualityList = (Spinner) findViewById(R.id.settings_photo_quality);
        copyright = (TextView) findViewById(R.id.settings_projects_copyright_text);
        description = (TextView) findViewById(R.id.settings_projects_description_text);
        type = (TextView) findViewById(R.id.settings_projects_type_text);
        username = (TextView) findViewById(R.id.settings_username);
        fullname = (TextView) findViewById(R.id.settings_fullname);
        info = (TextView) findViewById(R.id.settings_about_us);
        tutorial = (TextView) findViewById(R.id.settings_tutorial);
        version = (TextView) findViewById(R.id.settings_version);

        isGallery = (Switch) findViewById(R.id.settings_photo_location);
        isDownload = (Switch) findViewById(R.id.settings_history_option);
        isTrack = (Switch) findViewById(R.id.settings_tracking_option);
        trackingOptions = (LinearLayout) findViewById(R.id.trackingoption);
        intervalList = (Spinner) findViewById(R.id.settings_tracking_time);

        // Shows the release version string from resources.
        version.setText(getResources().getString(R.string.release_version));
        //get project list setup

        projectListFunc();
        //get account setup
        try {
            // accountSetup fills userName and userId. Both must be set before any download or
            // logout, since those calls send userName.
            accountSetup();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //check the status passed in the intent
        try{
            // A "logout" status opens the expiration prompt, and an "Unassigned" status starts a
            // form download. That download is in addition to the refresh that callOnClick starts
            // at the end of onCreate.
            if(getIntent().getStringExtra("Status")!=null){
                if (getIntent().getStringExtra("Status").equalsIgnoreCase("logout")) {
                    // show the expiration dialog
                    UtilHelper.expirationPrompt(this, getResources().getString(R.string.host_url), userName);
                }
            }
            if(getIntent().getStringExtra("Status")!=null){
                if (getIntent().getStringExtra("Status").equalsIgnoreCase("Unassigned")) {
                    // reload project
                    getForms();
                }
            }
            if(getIntent().getStringExtra("Status")!=null){
                if (!getIntent().getStringExtra("Status").equalsIgnoreCase("Unknown transaction type")) {
                    if (getIntent().getStringExtra("Status").contains("Insufficient balance")) {
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the about screen.
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, MyAppIntro.class);
                // Tells the intro screen that it was opened from settings.
                intent.putExtra("from", "about");
                startActivity(intent);
            }
        });

        //get project list and description
        project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // StrictMode is relaxed for the UI thread before the connectivity check and
                    // the download start.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    // The download only starts when a connection is reported; otherwise a toast
                    // asks the user to check the network.
                    if (UtilHelper.isConnected(getApplicationContext())) {
                        try {
                            getForms();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplication(), "Please Check Your Network ", Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // initialize the options from the saved settings
        isGallery.setChecked(Boolean.parseBoolean(settingPreference.getSettings().get("gallery").toString()));

        // Each switch is restored from the saved string value with Boolean.parseBoolean, so any
        // value other than "true" leaves it unchecked.
        isDownload.setChecked(Boolean.parseBoolean(settingPreference.getSettings().get("download").toString()));

        isTrack.setChecked(Boolean.parseBoolean(settingPreference.getSettings().get("track").toString()));

        // When tracking was saved as on, the options panel is shown at full opacity right away,
        // without the animation.
        if (isTrack.isChecked()){
            trackingOptions.setVisibility(View.VISIBLE);
            trackingOptions.setAlpha(1.0f);
        }

        isTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                // Turning tracking on slides the panel back to its resting position and fades it
                // in over 500 ms. Turning it off slides it down by its own height and fades it
                // out.
                if (b){
                    // clearAnimation runs first, so a quick toggle does not leave two animations
                    // competing for the panel.
                    trackingOptions.clearAnimation();
                    trackingOptions.setVisibility(View.VISIBLE);
                    trackingOptions.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                } else{
                    trackingOptions.clearAnimation();
                    trackingOptions.animate()
                            .translationY(trackingOptions.getHeight())
                            .alpha(0.0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The panel is set to GONE only when the fade-out ends, so it
                                    // stays visible while it fades and then stops taking up layout
                                    // space.
                                    trackingOptions.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });

        try {
            // Selects the quality entry whose text equals the stored "photo" value. If no entry
            // matches, the layout default stays selected.
            if (settingPreference.getSettings().get("photo")!=null){
                for (int i = 0; i < qualityList.getCount(); i++) {
                    if (qualityList.getItemAtPosition(i).toString().equals(settingPreference.getSettings().get("photo"))) {
                        qualityList.setSelection(i);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (settingPreference.getSettings().get("interval")!=null){
                int intervalToSet = Integer.parseInt(settingPreference.getSettings().get("interval").toString());
                String intervalText = null;
                // Turns stored seconds back into a label, the reverse of the done handler's
                // mapping. An unknown number leaves intervalText null, so no entry matches and the
                // selection is unchanged.
                switch (intervalToSet){
                    case 1: intervalText = "1 second";
                        break;
                    case 5: intervalText = "5 seconds";
                        break;
                    case 10: intervalText = "10 seconds";
                        break;
                    case 20: intervalText = "20 seconds";
                        break;
                    case 30: intervalText = "30 seconds";
                        break;
                    case 60: intervalText = "1 minute";
                        break;
                    case 120: intervalText = "2 minutes";
                        break;
                }
                for (int i = 0; i < intervalList.getCount(); i++) {
                    if (intervalList.getItemAtPosition(i).toString().equals(intervalText)) {
                        intervalList.setSelection(i);
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Starts the refresh after accountSetup has set userName and after the saved options have
        // been restored.
        project.callOnClick();
    }

    // Reads "name", "fullname" and "id" from the session. The id must be an Integer for the cast,
    // and a missing key throws into onCreate's catch.
    public void accountSetup() {
        HashMap<String, Object> accountDetails = session.getUserDetails();
        userName = accountDetails.get("name").toString();
        fullName = accountDetails.get("fullname").toString();
        userId = (int) accountDetails.get("id");
        username.setText(userName);
        fullname.setText(fullName);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any reason other than "expired" goes through the unsent-queue check in logOut.
                logOut("ok");
            }
        });
    }

    // Replaces every stored form and area of interest with the downloaded ones. Each array element
    // must hold a "form" object and a "lois" array. A missing key throws into the outer catch, and
    // the remaining elements are not saved.
    public void saveForms(JSONArray forms) throws Exception {

        FormDbHelper dbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);

        try {
            Dao<Form, Integer> formDao = dbHelper.getFormDao();
            Dao<AreaOfInterest, Integer> aoiDao = dbHelper.getAoiDao();

            // A failed delete is only logged, and the inserts below still run, so old and new rows
            // can then sit side by side.
            try {
                List<Form> allForms = formDao.queryForAll();
                List<AreaOfInterest> allAois = aoiDao.queryForAll();
                formDao.delete(allForms);
                aoiDao.delete(allAois);

            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j = 0; j < forms.length(); j++) {

                Json2Java json2Java = new Json2Java(forms.getJSONObject(j).get("form").toString());
                Form mForm = json2Java.getForm();
                try {
                    formDao.createOrUpdate(mForm);
                    Log.d(TAG, "form db submission success");
                } catch (Exception e) {
                    Log.e(TAG, "form db submission not a success");
                    e.printStackTrace();
                }

                Log.e(TAG, "aoi test"+forms.getJSONObject(j).getJSONArray("lois").length());
                // Each entry in "lois" becomes an AreaOfInterest tied to the form just saved. Null
                // entries are skipped.
                if (forms.getJSONObject(j).getJSONArray("lois").length() > 0) {

                    JSONArray aois = forms.getJSONObject(j).getJSONArray("lois");
                    for (int i = 0; i < aois.length(); i++) {
                        if (!aois.isNull(i)) {
                            AOIJson2Java aoiJson2Java = new AOIJson2Java(aois.getJSONObject(i).toString());
                            AreaOfInterest areaOfInterest = aoiJson2Java.getAOI(mForm);

                            try {
                                Log.d(TAG, "aoi  " + areaOfInterest.getColor() + " " + areaOfInterest.getName());
                                Log.d(TAG, "aoi  " + areaOfInterest.getGeojson());
                                aoiDao.createOrUpdate(areaOfInterest);
                                Log.d(TAG, "aoi db submission success");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "aoi db submission not a success");
                            }
                        }
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "form db submission not success");
        }
        // The helper taken by getHelper is released here, after the outer catch has swallowed any
        // failure, so the two calls stay paired.
        OpenHelperManager.releaseHelper();

    }

    // Downloads asynchronously; the result reaches the database and the spinner in onPostExecute.
    public void getForms() throws Exception {
        new DownloadAsyncTask(SettingsActivity.this, getResources().getString(R.string.host_url), userName).execute();

    }

    @SuppressWarnings("unchecked")
    public class DownloadAsyncTask extends AsyncTask<String, String, String> {

        private Context context;
        private String jsonData;
        private String serverUrl;
        private String userName;
        private static final String TAG = "DownloadTask Settings";

        public DownloadAsyncTask(Context context, String host_url, String username) {
            this.context = context;
            // "mobile/my-forms" is appended to host_url as it is, with no separator added.
            this.serverUrl = (host_url + "mobile/my-forms");
            this.userName = username;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown on the UI thread before the request and hidden again at
            // the end of onPostExecute.
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try {
                // The extended client replaces the plain one. If building it fails, the plain
                // client is used for the call.
                client = UtilHelper.extendedClient(new OkHttpClient(), context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            FormBody formbody = new FormBody.Builder().add("username", userName).build();

            // Posts the username as a form field, using the request builder from UtilHelper.
            Request request = UtilHelper.requestbuilder(context).url(serverUrl)
                    .post(formbody).build();
            try {
                // A failure whose message is "Exceeded credentials check" returns "expired". A
                // null message throws inside the handler and returns "error". Any other failure
                // leaves response null, which leads to "error" below.
                response = client.newCall(request).execute();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    if (e.getMessage().equals("Exceeded credentials check")) {
                        Log.d(TAG, "testing expiredDialog");
                        jsonData = "expired";
                        return jsonData;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    jsonData = "error";
                    return jsonData;
                }
            }
            try {
                // The result is "expired", "error", or the body text of a 200 response.
                // onPostExecute tells these apart.
                if (response != null) {
                    jsonData = response.body().string();
                    Log.d(TAG, response.code() + " testing response code " + jsonData);
                    if (response.code() == 200) {

                        Log.d(TAG, jsonData + "  response body..");
                        // The body is closed after it has been read in both branches; for a
                        // non-200 code its text is replaced by "error".
                        response.body().close();
                    } else {
                        response.body().close();
                        jsonData = "error";
                    }
                } else {
                    jsonData = "error";
                }
            } catch (Exception e) {
                e.printStackTrace();
                jsonData = "error";
            }

            return jsonData;
        }


        @Override
        protected void onPostExecute(String jsonData) {

            try {
                Log.d(TAG, jsonData + "  testing..");

                // An error is thrown on purpose to jump to the catch, which skips the save and
                // rebuild but still hides the progress bar.
                if (jsonData.equalsIgnoreCase("error")) {//display error

                    throw new Exception();
                } else if (jsonData.equals("expired")) {
                    UtilHelper.expirationPrompt(context, context.getResources().getString(R.string.host_url), userName);
                } else {
                    // A successful download marks the session active and paid; the active flag is
                    // what the done handler checks.
                    if (!session.isActive()) {
                        session.setActive(true);
                    }

                    if (!session.hasPaid()) {
                        session.setHasPaid(true);
                    }

                    // A body that is not a JSON array throws here, before saveForms, so the stored
                    // forms stay as they were.
                    formList = new JSONArray(jsonData);
                    for (int i = 0; i < formList.length(); i++) {
                        Log.d(TAG, formList.get(i).toString() + "  testing array");
                    }

                    saveForms(formList);

                    try {
                        // The map is cleared so that names of forms no longer returned by the
                        // server are dropped before projectListFunc refills it.
                        formIdsByName.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    projectListFunc();

                    formString = new ArrayList<>();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bar.setVisibility(View.GONE);
            // On success formString was just emptied, so it is refilled from formList with
            // backslashes removed. After an error it keeps its old contents and is only filled
            // when it was already empty.
            if (formString.isEmpty()) {
                for (int i = 0; i < formList.length(); i++) {
                    try {
                        formString.add(formList.get(i).toString().replace("\\", ""));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "refresh done");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // An "expired" reason logs out at once. Any other reason first warns, with a confirmation
    // dialog, when unsent queued items exist. Nothing happens without a connection except a toast.
    public void logOut(final String reasonForlogOut){
        dbm = new DatabaseManager(this);
        // The unsent queue is read before the connectivity check, so it is ready when the warning
        // decision is made.
        queueList = dbm.getUnsentQueued();
        if (UtilHelper.isConnected(getApplicationContext())) {
            try {

                if(reasonForlogOut.equalsIgnoreCase("expired")){

                    new LogOutAsyncTask(SettingsActivity.this, getResources().getString(R.string.host_url), userName, UtilHelper.getDeviceId(SettingsActivity.this )).execute();

                } else {
                    if (queueList.getAllQueue().size() > 0) {

                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle("Warning!!")
                                .setIcon(ContextCompat.getDrawable(SettingsActivity.this, R.drawable.ic_caution))
                                .setMessage("Queue Not Empty, Data In Queue Will Be Lost")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {

                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        new LogOutAsyncTask(SettingsActivity.this, getResources().getString(R.string.host_url), userName, UtilHelper.getDeviceId(SettingsActivity.this )).execute();
                                    }
                                }).create().show();
                    } else {
                        new LogOutAsyncTask(SettingsActivity.this, getResources().getString(R.string.host_url), userName, UtilHelper.getDeviceId(SettingsActivity.this )).execute();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Insufficient Network", Toast.LENGTH_LONG).show();
        }
    }

    // Reads every stored form and fills the project spinner with the "name" field from each form's
    // metadata. The whole loop shares one try, so one form with bad metadata stops the loop and
    // the forms after it are left out.
    public void projectListFunc(){
        FormDbHelper dbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);
        formDao = dbHelper.getFormDao();
        List<Form> dbForms = new ArrayList<>();
        List<String> formNames = new ArrayList<>();
        try{
            dbForms = formDao.queryForAll();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            for (Form dbForm : dbForms){
                JSONObject metaData = new JSONObject(dbForm.getMetaData());
                formIdsByName.put(metaData.getString("name"), dbForm.getFormId());
                formNames.add(metaData.getString("name"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // The adapter lists the names in the order the DAO returned the forms.
        ArrayAdapter <String> formsList = new ArrayAdapter(this, android.R.layout.simple_spinner_item, formNames);
        formsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectList.setAdapter(formsList);
        projectList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> spinnerProject, View itemSelectedView, int position, long id) {
                try{
                    DatabaseManager dbm = new DatabaseManager(SettingsActivity.this);
                    // The selected name is mapped to a form id, and that form's areas of interest
                    // are loaded by the "formid" field in its metadata.
                    Form selected = formDao.queryForId(formIdsByName.get(spinnerProject.getItemAtPosition(position).toString()));
                    JSONObject metaData = new JSONObject(selected.getMetaData());

                    List<AreaOfInterest> aoiList = dbm.getAoi(metaData.getInt("formid"));
                    String aois = "";
                    try{
                        if (!aoiList.isEmpty()) {
                            try {
                                for (AreaOfInterest areaOfInterest : aoiList)
                                    aois += areaOfInterest.getName() + ", ";
                                // Removes the trailing ", " from the joined names; for example,
                                // "North, South, " becomes "North, South".
                                aois = aois.length() <= 1 && aois.equals("") ? "" : aois.substring(0, aois.length() - 2).trim();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    description.setText(metaData.getString("description"));

                    // A form without a "type" field counts as "dc". An unknown code leaves the
                    // type label's text unchanged.
                    String typeForm = "dc";

                    if (metaData.has("type")) {
                        typeForm = metaData.getString("type");
                    }

                    if (typeForm.equals("sv")){
                        type.setText("Survey Form");
                    } else if (typeForm.equals("dc")){
                        type.setText("Data Collection Form");
                    } else if (typeForm.equals("td")){
                        type.setText("Web and USSD Form");
                    }

                    copyright.setText(metaData.getString("copyright"));
                    aoi.setText(aois);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // set current selected form
        try{
            // A stored form id of -1 means no project was saved. Otherwise every name mapped to
            // that id is searched for in the spinner and selected, which also fires onItemSelected
            // to fill in the details.
            if ((Integer) settingPreference.getSettings().get("formid") != -1){
                for (String formName : formIdsByName.keySet()){
                    if (formIdsByName.get(formName).intValue() == ((Integer) settingPreference.getSettings().get("formid")).intValue()){
                        for (int i = 0; i < projectList.getCount(); i++) {
                            if (projectList.getItemAtPosition(i).toString().equals(formName)) {
                                projectList.setSelection(i);
                            }
                        }
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
