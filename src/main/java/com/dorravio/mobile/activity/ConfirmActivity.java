/*
 * Shows a filled form for review and, on confirmation, queues it for upload. confirm() reads the
 * entry values, a label-to-key map and the display order from the intent, adds User and Date, and
 * walks every value. Non-empty .jpg files go through rotateImageIfRequired at the quality set by
 * the "photo" setting and, with non-empty .mp3 files, become MediaModel rows; queuedEntry gets
 * each value as a string. It then builds one JSON row per label for MyConfirmAdapter. The button
 * writes a Queue row and the media rows through DAOs from the ORMLite helper, which onDestroy
 * releases, then opens EntryListActivity.
 */
package com.dorravio.mobile.activity;

import com.dorravio.mobile.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravio.mobile.adapter.MyConfirmAdapter;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ConfirmActivity extends AppCompatActivity {


    private static final String TAG = "Confirmation";
    private UserSessionManager session;
    private int formId, userId;
    private String formName, userName, fullName, form;

    private ListView mListView;
    private ArrayList<String> names;
    private ArrayList<String> imageList, audioList;
    private MyConfirmAdapter mAdapter;
    private Button button;
    /**
     * Reused for each media file in confirm(); each pass assigns a new instance before adding it
     * to mediaList.
     */
    private MediaModel media;
    private SettingPreference settings;
    private Date dateCollected;
    private int status, queueId;
    private Dao<MediaModel, Integer> mediaDao;
    /**
     * Filled while confirm() walks the entry and written only when the button is tapped, so
     * backing out saves no media rows.
     */
    private ArrayList<MediaModel> mediaList;

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter is unset when building the rows threw in confirm().
        if (mAdapter != null)
            mAdapter.stopPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper confirm() acquired; its DAOs are used until the screen goes.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        // Form metadata as a JSON string; it is stored on the Queue row and parsed on confirm for
        // its "formid".
        form = getIntent().getStringExtra("form");
        settings = new SettingPreference(this);
        // Labels in display order; each one is looked up in the "details" map to find its value.
        names = getIntent().getStringArrayListExtra("names");
        confirm();


    }

    public void confirm() {

        // Defaults to 0 when the extra is absent. The formname extra below must be present, as it
        // is upper-cased without a check.
        formId = getIntent().getIntExtra("formid", 0);
        formName = getIntent().getStringExtra("formname");
        getSupportActionBar().setTitle(formName.toUpperCase());
        mediaList = new ArrayList<>();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(formName);

        // OpenHelperManager counts references to the helper; this getHelper is matched by the
        // releaseHelper in onDestroy.
        FormDbHelper dbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);
        mediaDao = dbHelper.getMediaDao();

        session = new UserSessionManager(getApplicationContext());
        if (session.checkLogin())
            finish();

        HashMap<String, Object> user = session.getUserDetails();
        // Captured by the button listener below, which creates the Queue row through it.
        Dao<Queue, Integer> queueDao = dbHelper.getDataDao();

        try {
            userName = user.get("name").toString();
            fullName = user.get("fullname").toString();
            userId = (Integer) user.get("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The expired dialog is shown, but the rest of the screen is still built.
        if (!new UserSessionManager(ConfirmActivity.this).isActive()) {
            UtilHelper.expiredDialog(this, getResources().getString(R.string.host_url), userName);
        }

        JSONObject main = new JSONObject();
        JSONObject labelToKey = new JSONObject();
        JSONObject queuedEntry = new JSONObject();


        //set the size and margin of the linear layout
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textP.setMargins(20, 20, 20, 80);
        // 20 dp converted to pixels, e.g. 40 px on a screen with density 2.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()
        );

        // "json" holds field values by field key. "details" maps each label in names to a key in
        // "json", as used at obj.get(labelToKey.get(key)) below.
        try {
            String json = getIntent().getStringExtra("json");
            main = new JSONObject(json);
            json = getIntent().getStringExtra("details");
            labelToKey = new JSONObject(json);
            // User maps to itself, and its value is the session's full name, so it travels into
            // the queued entry like any other field.
            labelToKey.put("User", "User");
            main.put("User", fullName);

            // Captured once and used three ways: formatted in main, as epoch millis in queuedEntry,
            // and on the Queue row.
            dateCollected = Calendar.getInstance().getTime();
            String dateFormat = "d MMM yyyy h:mm:ss a";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            main.put("Date", sdf.format(dateCollected));

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // Defaults to 0 when the extra is absent.
            queueId = getIntent().getIntExtra("queueId", 0);



        } catch (Exception e) {
            e.printStackTrace();
        }
        // Snapshot taken after User and Date are added; the display rows below parse this string,
        // not main.
        final String entryJson = main.toString();

        Log.d(TAG, labelToKey.toString() + " testing..keys");
        Iterator iteratorObj = main.keys();

        try {
            while (iteratorObj.hasNext()) {
                String ObjectKey = (String) iteratorObj.next();

                // A substring test: any value containing .jpg, such as IMG_1.jpg, is read as a
                // file name under imagePath().
                if (main.get(ObjectKey).toString().contains(".jpg")) {
                    String fullPath = UtilHelper.imagePath() + "/" + main.get(ObjectKey).toString();
                    File file = new File(fullPath);
                    // length() is 0 for a missing file as well as an empty one. continue also
                    // skips the queuedEntry.put below, so the field is left out of the queued JSON.
                    if (file.length() == 0) {
                        continue;
                    }
                    // The "photo" setting picks the quality constant. A value other than Low,
                    // Medium or High skips the call but still records the image.
                    try {
                        //reduce image quality
                        if (settings.getSettings().get("photo").toString().equals("Low")) {
                            UtilHelper.rotateImageIfRequired(file, UtilHelper.IMAGE_LOW);
                            Log.d(TAG, "file save  low " + file.length());
                        } else if (settings.getSettings().get("photo").toString().equals("Medium")) {
                            UtilHelper.rotateImageIfRequired(file, UtilHelper.IMAGE_MEDIUM);
                            Log.d(TAG, "file save  medium " + file.length());
                        } else if (settings.getSettings().get("photo").toString().equals("High")) {
                            UtilHelper.rotateImageIfRequired(file, UtilHelper.IMAGE_HIGH);
                            Log.d(TAG, "file save  high " + file.length());
                        }
                        media = new MediaModel();
                        // The stored path is the bare file name from the entry, not the full path
                        // built above; status starts at 0.
                        media.setMediaPath(main.get(ObjectKey).toString());
                        media.setStatus(0);
                        media.setMediaType("image");
                        mediaList.add(media);

                        Log.d(TAG, "Image file saved to db");
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                if (main.get(ObjectKey).toString().contains(".mp3")) {
                    String fullPath = UtilHelper.audioPath() + "/" + main.get(ObjectKey).toString();
                    File file = new File(fullPath);
                    // Empty or missing audio is dropped from both mediaList and queuedEntry, as
                    // with images.
                    if (file.length() == 0) {
                        continue;
                    }
                    try {

                        media = new MediaModel();
                        media.setMediaPath(main.get(ObjectKey).toString());
                        media.setStatus(0);
                        media.setMediaType("audio");
                        mediaList.add(media);

                        Log.d(TAG, "Audio file saved to db");
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                // Date goes into the queued entry as epoch milliseconds rather than the formatted
                // text in main. Every other value is turned into a string, so a number 5 becomes
                // "5".
                if (ObjectKey.equals("Date")) {
                    queuedEntry.put(
                            "Date", dateCollected.getTime() + "");
                } else {
                    queuedEntry.put(
                            ObjectKey + "", main.get(ObjectKey) + "");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fixed before the listener is attached, so the Queue row stores exactly what was built
        // above.
        final String jsonString = queuedEntry.toString();
        button = (Button) findViewById(R.id.confirmbtn);


        try {
            JSONObject obj = new JSONObject(entryJson);
            ArrayList<String> keys = new ArrayList<>();

            imageList = new ArrayList<>();
            audioList = new ArrayList<>();

            // Each label becomes one row of the form {"key": label, "value": value}, in names
            // order. A label missing from details, or whose key is missing from the entry, throws
            // and is skipped by the inner catch.
            for (String key : names) {
                JSONObject object = new JSONObject();
                if (key.equals("User")) {
                    continue;
                }
                try {
                    Log.d(TAG, obj.get(labelToKey.get(key).toString()).toString() + " testing..");
                    if (obj.get(labelToKey.get(key).toString()).toString().contains(".jpg")) {

                        String fullPath = UtilHelper.imagePath() + "/" + obj.get(labelToKey.get(key).toString()).toString();
                        File file = new File(fullPath);
                        // Missing image files are skipped; zero-length ones are deleted before
                        // being skipped, so they also leave the disk.
                        if (file.exists()) {
                            if (file.length() > 0) {
                                imageList.add(UtilHelper.imagePath() + "/" + obj.get(labelToKey.get(key).toString()).toString());
                                object.accumulate("value", obj.get(labelToKey.get(key).toString()).toString());
                                object.accumulate("key", key);
                                Log.d(TAG, "/" + obj.get(labelToKey.get(key).toString()).toString());
                            }else{
                                file.delete();
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else if (obj.get(labelToKey.get(key).toString()).toString().contains(".mp3")) {

                        String fullPath = UtilHelper.audioPath() + "/" + obj.get(labelToKey.get(key).toString()).toString();
                        File file = new File(fullPath);
                        // Audio follows the image rule: missing files are skipped, and zero-length
                        // ones are deleted and skipped.
                        if (file.exists()) {
                            long fileLen = file.length();
                            try {

                                if (fileLen > 0) {
                                    audioList.add(UtilHelper.audioPath() + "/" + obj.get(labelToKey.get(key).toString()).toString());
                                    object.accumulate("value", obj.get(labelToKey.get(key).toString()).toString());
                                    object.accumulate("key", key);
                                    Log.d(TAG, "/" + obj.get(labelToKey.get(key).toString()).toString());
                                }else{
                                    file.delete();
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {

                        // Any other value is shown as it is, with no file check.
                        object.accumulate("key", key);
                        object.accumulate("value", obj.get(labelToKey.get(key).toString()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                keys.add(object.toString());

            }
            // latitude and longitude must be in the entry. If either is missing, get throws, the
            // outer catch skips the adapter, and the list stays empty.
            JSONObject lat = new JSONObject();
            lat.accumulate("key", "latitude").accumulate("value", obj.get("latitude"));

            JSONObject longi = new JSONObject();
            longi.accumulate("key", "longitude").accumulate("value", obj.get("longitude"));

            JSONObject date = new JSONObject();
            // The displayed Date is a fresh timestamp in the same format as main's, taken later,
            // so it can differ from dateCollected by the time spent building rows.
            Date dateCollect = Calendar.getInstance().getTime();
            String dateFormat = "d MMM yyyy h:mm:ss a";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String dates = sdf.format(dateCollect);
            date.accumulate("key", "Date").accumulate("value", dates + "");

            keys.add(lat.toString());
            keys.add(longi.toString());
            keys.add(date.toString());


            UtilHelper.boundaryCheck(formId, obj, this);


            //new view
            TextView v = new TextView(this);

            v.setPadding(pad, pad, pad, pad);

            v.setTextSize(20);

            WindowManager wm = getWindowManager();

            //init adapter

            mAdapter = new MyConfirmAdapter(this, keys, wm);
            mListView = (ListView) findViewById(R.id.job_recycler_view);
            // Rows reach the adapter as JSON strings; onPause stops this adapter's player.
            mListView.setAdapter(mAdapter);


        } catch (Exception e) {
            e.printStackTrace();
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before any work so a second tap cannot add a duplicate Queue row; it is
                // not enabled again if saving fails.
                button.setEnabled(false);
                button.setClickable(false);
                try {
                    Queue q = new Queue();
                    q.setFormId(formId);
                    q.setMetaData(form);
                    // New rows start with Queue.ALL_FAILED, together with the form metadata and
                    // the string-valued entry built earlier.
                    q.setStatus(Queue.ALL_FAILED);
                    q.setJsonString(jsonString);
                    q.setDateCollected(dateCollected);

                    try {
                        // A failed insert is only logged; the media rows are still written and
                        // EntryListActivity still opens.
                        queueDao.create(q);



                    } catch (SQLException e) {
                        e.printStackTrace();
                    }


                    try {

                        for (MediaModel med : mediaList) {
                            // An exception stops the loop at that item, leaving earlier items
                            // saved, and navigation still follows.
                            mediaDao.createOrUpdate(med);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The form metadata must carry an int "formid"; if it does not, the catch
                    // leaves the user on this screen with the button disabled.
                    JSONObject obj = new JSONObject(form);
                    Intent i = new Intent(ConfirmActivity.this, EntryListActivity.class);
                    i.putExtra("form", form);
                    i.putExtra("formid", obj.getInt("formid"));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    //create action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            // The preferences item goes through dataLossDialog with "other" and this form's id
            // rather than straight to SettingsActivity.
            UtilHelper.dataLossDialog(ConfirmActivity.this, "", "other", formId);
            return true;
        }
        if (id == android.R.id.home) {
            // Up acts like the back button and returns without saving anything.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
