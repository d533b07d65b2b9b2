/*
 * Shows the stored data entries of one form, chosen through saved settings, and pulls more of that
 * form's entries from a server one page at a time. onCreate loads the session user and the form's
 * metadata through an ORMLite DAO. init then fills the list from the local database, picks the
 * first server page, and wires the add button, scroll paging and row taps. Each DownloadAsyncTask
 * posts a page request, stores new entries as sent queue rows and reloads the list. The counter
 * field holds the next page to request, and whatever starts a download advances it; while the
 * activity is resumed, local broadcasts reload the list and may show submission or account
 * messages.
 */
package com.dorravio.mobile.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.adapter.MyEntryListAdapterRe;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.jsonconverter.Json2Java;
import com.dorravio.mobile.model.Form;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.QueueList;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import android.support.v7.widget.DividerItemDecoration;
import com.dorravio.mobile.util.EndlessScrollListener;
import com.dorravio.mobile.util.RecyclerTouchListener;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryListActivity extends AppCompatActivity implements  SearchView.OnQueryTextListener{
    private static final String TAG = "EntryListActivity";
    /**
     * True from onResume until onPause; the receiver shows its toasts and dialogs only while it is
     * set.
     */
    private boolean isRunning;

    private RecyclerView mRecyclerView;
    private MyEntryListAdapterRe mAdapter;

    /**
     * Raw metadata JSON of the selected form; it is reused as the extra for the form and map
     * screens and stored on each downloaded queue row.
     */
    private String form;
    /**
     * The parsed metadata; its "name" titles the screen, and the whole object is handed to
     * EntryDisplayActivity.
     */
    private JSONObject json;
    private QueueList queueList = new QueueList();
    private ProgressBar bar;
    private RelativeLayout load;
    private int formId;
    private int userId;
    private String userName;
    private String fullName;
    private DatabaseManager dbm;
    /**
     * "sv" makes the add button open SurveyActivity and any other value opens FormActivity; it is
     * "dc" when the metadata has no "type".
     */
    private String type;
    private UserSessionManager session;
    private SettingPreference settings;
    SearchView mSearchView;
    /**
     * Next server page to request, starting at 1; init sets it once, and it is incremented each
     * time init or the scroll listener starts a download.
     */
    private int counter;
    /**
     * Handles broadcasts on the UPDATE action, registered only between onResume and onPause; the
     * message text is compared case-insensitively with fixed strings to choose a toast or dialog.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the intent carries no "message", the first comparison throws, and the catch
                // below then skips the list reload as well.
                String message = intent.getStringExtra("message");
                Log.d(TAG, message + " broadcast receiver test");
                if (isRunning) {
                    if (message.equalsIgnoreCase("Data entry submitted successfully")) {
                        Toast myToast = Toast.makeText(EntryListActivity.this, "All Data has been submitted.", Toast.LENGTH_LONG);
                        myToast.setGravity(Gravity.CENTER, 0, 0);
                        myToast.show();
                    }

                    if (message.equalsIgnoreCase("You have been unassigned from this project, Kindly refresh")) {

                        UtilHelper.unassignDialog(EntryListActivity.this);

                    }

                    if (message.equalsIgnoreCase("Insufficient balance, please top up your account.")) {

                        UtilHelper.paidDialog(EntryListActivity.this, "Insufficient balance");

                    }
                    if (message.equalsIgnoreCase("Unknown transaction type")) {

                        UtilHelper.paidDialog(EntryListActivity.this, message);

                    }


                }
                // The list is rebuilt from the database after every broadcast, whatever its
                // message, so rows changed by the sender show up.
                mAdapter.clearAdapter();
                mAdapter.setEntryList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));
                mAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no broadcast reaches the activity while it
        // is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        isRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper acquired in onCreate.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.dorravio.mobile.myapplication.UPDATE"));
        isRunning = true;
        // Reloads every queued row for formId on each return, so entries saved on the form screens
        // appear; it relies on dbm and mAdapter from init, which onCreate runs first.
        mAdapter.clearAdapter();
        mAdapter.setEntryList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        Dao<Form, Integer> formDao = null;
        FormDbHelper formDbHelper = null;

        // The DAO from this helper is used only to load the form's metadata below; if it cannot be
        // obtained, formDao stays null and the metadata step fails inside its own try.
        formDbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);
        try {
            formDao = formDbHelper.getFormDao();
        } catch (Exception e) {
            e.printStackTrace();
        }


        handleIntent(getIntent());

        //get user details
        session = new UserSessionManager(getApplicationContext());
        settings = new SettingPreference(getApplicationContext());
        // finish() does not end onCreate, so the rest of setup still runs for a logged-out
        // session.
        if (session.checkLogin())
            finish();

        // The session map must hold "name", "fullname" and an Integer "id"; if one is missing, the
        // catch leaves the remaining fields at null or 0.
        HashMap user = session.getUserDetails();
        try {
            userName = user.get("name").toString();
            fullName = user.get("fullname").toString();
            userId = (Integer) user.get("id");

            Log.d(TAG, "testing...." + userName);
            Log.d(TAG, "testing...." + fullName);
            Log.d(TAG, "testing...." + userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An inactive session gets the expired dialog, but setup continues regardless.
        boolean status = new UserSessionManager(this).isActive();
        if (!status) {

            UtilHelper.expiredDialog(this, this.getResources().getString(R.string.host_url), userName);

        }

        try {
            // The "formid" setting picks the Form row; a missing row throws here and leaves form,
            // json and type null, which the add button and downloads then depend on.
            formId = (Integer) settings.getSettings().get("formid");

            form = formDao.queryForId(formId).getMetaData();
            json = new JSONObject(form);

            setTitle(json.getString("name").toUpperCase());

            type = json.has("type") ? json.getString("type") : "dc";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // init needs mRecyclerView, so the layout has to be inflated and the view found before
        // init runs.
        setContentView(R.layout.activity_list);


        bar = (ProgressBar) findViewById(R.id.progressBar);
        load = (RelativeLayout)findViewById(R.id.loadmore);

        mRecyclerView = (RecyclerView) findViewById(R.id.job_recycler_view);
        init();
    }

    public void init() {
        //initialise
        try {
            // dbm is created here, and every later reload in onResume, the receiver, search and
            // downloads goes through it.
            dbm = new DatabaseManager(this);
            queueList = dbm.getAllQueued(formId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Chooses the first server page from the number of local entries: fewer than 10 start
            // at page 1 and 10 to 19 at page 2; for example, 14 local entries give page 2.
            if (dbm.getAllQueued(formId).getAllQueue().size() < 10) {
                counter = 1;
            } else if(dbm.getAllQueued(formId).getAllQueue().size() < 20){
                counter = 2;
            } else {

                // With 20 or more local entries, the page after the sent entries' full pages. For
                // example, 35 sent entries give page 4, and fewer than 10 sent entries give page 1.
                counter = (dbm.getSentQueued(formId).getAllQueue().size() / 10) + 1;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Floating Action Button listener
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Opens the entry screen for a new record, passing the user, the form metadata and "from"
        // = "list"; the form id comes from the metadata's "formid" key, not from the formId field.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Intent myIntent;
                    JSONObject jsonObject = new JSONObject(form);

                    if (type.equals("sv")) {
                        myIntent = new Intent(EntryListActivity.this, SurveyActivity.class);
                    } else
                        myIntent = new Intent(EntryListActivity.this, FormActivity.class);

                    myIntent.putExtra("userName", userName);
                    myIntent.putExtra("userId", userId);
                    myIntent.putExtra("from", "list");
                    myIntent.putExtra("formid", jsonObject.getInt("formid"));
                    myIntent.putExtra("formname", jsonObject.getString("name").toString());
                    myIntent.putExtra("form", jsonObject.toString());
                    startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // use a linear layout manager
        LinearLayoutManager linearLayout = new LinearLayoutManager(getApplicationContext());
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);

        // This manager, not linearLayout above, is the one attached to the list and given to the
        // scroll listener.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(EntryListActivity.this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // specify an adapter
        try {

            // Built from the queue list read at the start of init, in the entry-string form that
            // the row-tap and map handlers later parse as JSON.
            mAdapter = new MyEntryListAdapterRe(UtilHelper.queueToString(queueList.getAllQueue()));

            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //download
        try {
        // A download starts immediately only when the first page is page 1; with counter already
        // at 2 or more, the scroll listener fetches the later pages.
        if(counter < 2)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (UtilHelper.isConnected(getApplicationContext())) {

                // The "download" setting gates the request, yet counter still advances whenever
                // the device is online, so page 1 is not requested again. An absent setting makes
                // this unboxing throw, and the outer catch then skips the scroll and touch
                // listeners below.
                if ((boolean) new SettingPreference(this).getSettings().get("download")) {
                    new DownloadAsyncTask(this, this.getResources().getString(R.string.host_url), userId, formId, counter).execute();
                }
                counter++;
            } else {
                Snackbar.make(mRecyclerView, "No internet connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

        }
        // Starts the download for page counter once the listener's page has caught up. With
        // counter 2 and page 1, 2 <= 2 holds, so page 2 is requested and counter becomes 3, and a
        // repeated call with page 1 requests nothing. No connection check is made here.
        mRecyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override public void onLoadMore(int page, int totalItemsCount) {
                // Scrolls back to the first fully visible row before the request, so the view
                // stays at the row being read.
                int firstVisibleItem =
                        ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                                .findFirstCompletelyVisibleItemPosition();
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPosition
                        (firstVisibleItem);
                Log.d(TAG,"testing scrolling positions "+ page +" count "+ totalItemsCount);

                if(counter <= page + 1) {

                    if ((boolean) new SettingPreference(EntryListActivity.this).getSettings().get("download")) {

                        new DownloadAsyncTask(EntryListActivity.this, EntryListActivity.this.getResources().getString(R.string.host_url), userId, formId, counter).execute();
                    }
                    counter ++;

                }

            }
        });

        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new EntryListActivity.ClickListener(){
            @Override
            public void onClick(View view, int position) {

                // position indexes the adapter's current, possibly filtered, entries.
                String entry = mAdapter.getEntries().get(position);
                // The tapped entry string is parsed as JSON and shown with the form metadata; a
                // string that is not JSON is only logged.
                try {
                    JSONObject dataEntry  = new JSONObject(entry);
                    Intent intent = new Intent(EntryListActivity.this, EntryDisplayActivity.class);
                    intent.putExtra("form", json.toString());
                    intent.putExtra("data", dataEntry.toString());
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    } catch(Exception e){
        e.printStackTrace();
    }
}


@Override
    public void onBackPressed() {
        // The exit dialog replaces the default back action, since super.onBackPressed is never
        // called.
        UtilHelper.exitDialog(EntryListActivity.this);
        return;
    }


    /**
     * Row-tap callbacks that init hands to RecyclerTouchListener; the position is used as an index
     * into the adapter's entries.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are examined; list filtering itself runs through
     * onQueryTextChange.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry, menu);


        // The helper is acquired and released at once, so the reference held since onCreate is
        // unchanged.
        FormDbHelper formDbHelper = OpenHelperManager.getHelper(this, FormDbHelper.class);
        OpenHelperManager.releaseHelper();

        // Retrieve the SearchView
        MenuItem item = menu.findItem(R.id.search);
        mSearchView = (SearchView) item.getActionView();
        // Suppresses the full-screen extract editor and shows a Done key; typing still filters
        // through onQueryTextChange.
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);





        setupSearchView(item);

        return true;
    }

    private void setupSearchView(MenuItem searchItem) {

        // isAlwaysExpanded returns false here, so the search item collapses into the action bar
        // unless a subclass overrides it.
        if (isAlwaysExpanded()) {
            mSearchView.setIconifiedByDefault(false);
        } else {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }


        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Takes the adapter's current entries, so after a search the map gets only the filtered
        // rows.
        List<String> entryList = mAdapter.getEntries();
        if (id == R.id.mapview) {
            JSONArray dataArr = new JSONArray();
            // Each entry string is parsed on its own; one that is not JSON is skipped and the rest
            // still go to the map.
            if(entryList.size() > 0) {
                for (String entry : entryList ) {
                    try {
                        dataArr.put(new JSONObject(entry));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            Intent intent = new Intent(EntryListActivity.this, EntryMapActivity.class);
            intent.putExtra("form", form);
            intent.putExtra("data", dataArr.toString());
            startActivity(intent);
            return true;
        }

        // "from" = "other" is passed to SettingsActivity, unlike the "unassigned" status sent
        // after a retraction.
        if (id == R.id.preferences) {
            Intent intent = new Intent(EntryListActivity.this, SettingsActivity.class);
            intent.putExtra("from", "other");
            startActivity(intent);
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    protected boolean isAlwaysExpanded() {
        return false;
    }



    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the query restores every stored entry for the form.
        if (TextUtils.isEmpty(newText)) {
            mAdapter.clearAdapter();
            mAdapter.setEntryList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));

            mAdapter.notifyDataSetChanged();
        } else {
            // The adapter is refilled with every stored entry before the filter is applied to
            // newText; returning true marks the change as handled.
            mAdapter.setEntryList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));

            mAdapter.getFilter().filter(newText.toString());
        }
        return true;
    }
    /**
     * Reports whether any stored entry of the form has a "Date" value containing date. The match
     * counts either as given or, when date is a number of epoch milliseconds, as formatted with
     * the pattern below in the default locale and time zone. A text date fails Long.parseLong, so
     * only the direct check applies to it.
     */
    public boolean queuecheck(String date){
        boolean check = false;
        JSONArray dataArr = UtilHelper.queueToJsonArr(dbm.getAllQueued(formId).getAllQueue());
        try {
            for (int i = 0; i < dataArr.length(); i++) {
                // An entry with no "Date" throws out to the outer catch, which ends the scan and
                // returns what was found so far.
                JSONObject entry = dataArr.getJSONObject(i);

                    if (entry.get("Date").toString().contains(date)) {
                        check = true;
                    }



                try {

                    String pattern = "d MMM yyyy h:mm:ss a";

                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);

                    // Uses the same pattern that onPostExecute tries first when parsing a
                    // downloaded date.
                    String output = sdf.format(new Date(Long.parseLong(date)));

                    if (entry.get("Date").toString().contains(output)) {
                        check = true;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return check;
    }



    /**
     * An inner class, so it updates the activity's progress views, adapter and database manager
     * directly. Its own counter is the page fixed at construction, unaffected by later changes to
     * the activity's counter.
     */
    public class DownloadAsyncTask extends AsyncTask<String, String, String> {

        private static final String TAG = "DownloadAsyncTask List";
        private String jsonData;
        private Json2Java json2Java;
        private Context context;
        private int userId;
        private String userName;
        private int formId;
        private int counter;
        private String serverUrl;
        private ProgressDialog pDialog;

        public DownloadAsyncTask(Context context, String url, int userId, int formId, int counter) {
            this.context = context;
            // The path is appended with no separator, so host_url must end with one.
            this.serverUrl = url + "mobile/get-entries";
            this.userId = userId;
            this.formId = formId;
            this.counter = counter;
        }



        @Override
        protected void onPreExecute() {
            // Page 1 shows the central progress bar; later pages show the load-more footer only
            // while that bar is hidden.
            super.onPreExecute();
            // show progress indicator
            if(counter < 2)
                bar.setVisibility(View.VISIBLE);
            else{
              
            if (bar.getVisibility() == View.VISIBLE)
                load.setVisibility(View.GONE);
            else
                load.setVisibility(View.VISIBLE);

            }

                }

        @Override
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);


            OkHttpClient client = new OkHttpClient();
            try {
                // If the extended client cannot be built, the plain client created above is used.
                client = UtilHelper.extendedClient(new OkHttpClient(), context);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Sends the page number and a page size of 10, the same size init divides by when it
            // picks the starting page.
            FormBody body = new FormBody.Builder()
                    .add("userid", "" + userId)
                    .add("formid", "" + formId)
                    .add("page", ""+counter)
                    .add("limit", ""+10)
                    .build();
            Request request = UtilHelper.requestbuilder(context)
                    .url(serverUrl)
                    .post(body)
                    .build();


            Response response = null;

            try {
                try {
                    // A call that throws with the message "Exceeded credentials check" returns
                    // "expired" for the expired-session dialog. Any other failure leaves response
                    // null and the result null. An exception without a message makes this
                    // comparison throw, and the outer catch also turns that into a null result.
                    response = client.newCall(request).execute();


                } catch (Exception e) {

                    e.printStackTrace();
                    if (e.getMessage().equals("Exceeded credentials check")) {
                        Log.d(TAG, "testing expiredDialog");
                        jsonData = "expired";
                        return jsonData;

                    }

                }
                if (response != null) {
                    // Only a 200 reply returns its body; any other status closes the body and
                    // returns null, which onPostExecute ignores.
                    if (response.code() == 200) {

                        jsonData = response.body().string();
                        response.body().close();
                        Log.d(TAG, jsonData + "  testing..");

                    } else {
                        response.body().close();
                        jsonData = null;
                    }

                }
            }catch(IOException e){
                e.printStackTrace();
            }catch(Exception e1){
                e1.printStackTrace();
            }

            return jsonData;
        }

        @Override
        protected void onPostExecute(String s) {
            //dismiss loadbar after post execute downloadasynctask
            if(counter < 2)
                bar.setVisibility(View.GONE);
            else
                load.setVisibility(View.GONE);

            // The indicator chosen in onPreExecute is hidden first; the helper reference taken
            // here is given back at the end on every path.
            FormDbHelper dataDbHelper = OpenHelperManager.getHelper(EntryListActivity.this, FormDbHelper.class);
            Dao<com.dorravio.mobile.model.Queue, Integer> dataDao = null;
            try {
                dataDao = dataDbHelper.getDataDao();
            } catch (Exception e) {
                e.printStackTrace();
            }


            /* mapping onto Jsonobject */
            jsonData = s;
            // A null result, from a failed or non-200 request, skips all processing; the remaining
            // branches separate the server's fixed replies from a JSON array of entries.
            if(jsonData != null) {
                if (jsonData.equals("unsuccessful")) {
                    Toast.makeText(getApplicationContext(), "User entries could not be downloaded", Toast.LENGTH_LONG).show();

                } else if (jsonData.equals("You have been unassigned from this project, Kindly refresh")) {

                    Toast.makeText(getApplicationContext(), "You Have Been Retracted From This Project, Kindly Refresh", Toast.LENGTH_LONG).show();

                    // The form is unassigned locally, and settings open with the "unassigned"
                    // status.
                    UtilHelper.formUnassign(this.context, formId);
                    Intent intent = new Intent(this.context, SettingsActivity.class);
                    intent.putExtra("Status", "unassigned");
                    startActivity(intent);
                } else {

                    try {
                        Log.d(TAG, jsonData + "  testing..");

                        if (jsonData.equals("expired")) {
                            UtilHelper.expiredDialog(this.context, getResources().getString(R.string.host_url), EntryListActivity.this.userName);

                        } else {
                            // A successful reply marks the session active again.
                            if (!new UserSessionManager(this.context).isActive())
                                new UserSessionManager(this.context).setActive(true);
                            try {
                                // Each item must hold a "data" object with a "Date" value and a
                                // "location" whose "coordinates" array lists longitude first, then
                                // latitude. An item missing any of these throws out of the loop,
                                // so neither it nor any later item in the page is stored.
                                JSONArray dataArray = new JSONArray(jsonData);
                                JSONArray newDataArray = new JSONArray();

                                for(int i =0; i< dataArray.length();i++) {
                                    JSONObject data = dataArray.getJSONObject(i).getJSONObject("data");
                                    double longitude = dataArray.getJSONObject(i).getJSONObject("location").getJSONArray("coordinates").getDouble(0);
                                    double latitude = dataArray.getJSONObject(i).getJSONObject("location").getJSONArray("coordinates").getDouble(1);
                                   String collectedDate = dataArray.getJSONObject(i).getJSONObject("data").get("Date").toString();
                                    Log.d(TAG,"testing  "+collectedDate);

                                    // Defaults to the current time when all three parsing attempts
                                    // fail.
                                    Date d = new Date();

                                    // The date is tried with the pattern in the default locale,
                                    // then in English, then as epoch milliseconds.
                                    try {

                                        String pattern = "d MMM yyyy h:mm:ss a";

                                        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

                                        d = sdf.parse(collectedDate);


                                    }catch(Exception e){
                                        try {

                                            String pattern = "d MMM yyyy h:mm:ss a";

                                            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);

                                            d =  sdf.parse(collectedDate);

                                        }catch(Exception e1){
                                            try {
                                                d = new Date(Long.parseLong(collectedDate)) ;

                                            }catch(Exception e2) {

                                                e2.printStackTrace();

                                            }
                                        }
                                    }


                                    // The coordinates are copied into the entry so they travel
                                    // with the stored JSON.
                                    data.put("longitude", longitude);
                                     data.put("latitude", latitude);

                                    newDataArray.put(data);

                                    // Each downloaded entry is stored as a sent row carrying the
                                    // form id, the entry JSON with coordinates, the form metadata
                                    // and the parsed collection date.
                                    com.dorravio.mobile.model.Queue queue = new com.dorravio.mobile.model.Queue();
                                    queue.setStatus(Queue.ALL_SENT);
                                    queue.setFormId(formId);
                                    queue.setJsonString(data.toString());
                                    queue.setMetaData(form);
                                    queue.setDateCollected(d);

                                    String thisDate = "";
                                    try {

                                        JSONObject json = new JSONObject(queue.getJsonString());
                                        thisDate = json.getString("Date");


                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                    // An entry is stored only when queuecheck finds no stored row
                                    // with a matching "Date".
                                    if(!queuecheck(thisDate)){
                                        try {
                                            // If dataDao could not be obtained, this call throws
                                            // and the entry is only logged.
                                            dataDao.create(queue);
                                            Log.d(TAG, "entry successfully added");

                                        } catch (Exception e) {
                                            e.printStackTrace();


                                        }
                                    }
                                    else
                                        Log.d(TAG, "entry already exists");


                                }


                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }


                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "User entries could not be downloaded", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    // For page 1 the whole list is reloaded and the adapter reattached; later
                    // pages hand the full stored list to the adapter's loadList instead.
                    if(counter < 2) {
                        try {
                            if (mRecyclerView.getAdapter() != null) {
                                mAdapter.clearAdapter();
                                mAdapter.setEntryList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));

                                mAdapter.notifyDataSetChanged();
                            } else
                                mAdapter = new MyEntryListAdapterRe(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                          mRecyclerView.setAdapter(mAdapter);
                    }
                    else
                        mAdapter.loadList(UtilHelper.queueToString(dbm.getAllQueued(formId).getAllQueue()));

                }
                Log.d(TAG, "update done");
            }
            // Balances the getHelper call at the start of this method.
            OpenHelperManager.releaseHelper();
        }


    }
}
