/*
 * Shows a stored entry read-only, reusing the confirmation layout with its button hidden. onCreate
 * parses the "form" and "data" extras, passes the entry's Date through dateResolver into the
 * header, and turns the entry into display rows. The entry is wrapped in a one-element array for
 * formNameResolver, and the first resolved object goes with the form JSON to formJsonToList. The
 * rows go to MyConfirmAdapter, whose player is stopped in onPause. The menu leads to
 * SettingsActivity or back.
 */
package com.dorravio.mobile.activity;

import com.dorravio.mobile.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryDisplayActivity extends AppCompatActivity {


    private static final String TAG = "EntryDetail";
    private UserSessionManager session;
    private String userName, fullName, form, data, formName;
    private ListView mListView;
    private MyConfirmAdapter mAdapter;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        // Keeps the display awake while this screen is in the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        button = (Button) findViewById(R.id.confirmbtn);
        // GONE removes the button and the space it takes, since nothing is confirmed here.
        button.setVisibility(View.GONE);

        form = getIntent().getStringExtra("form");
        data = getIntent().getStringExtra("data");

        getSupportActionBar().setTitle("Entry Details".toUpperCase());
        TextView tv1 = (TextView) findViewById(R.id.confirmtxt);
        // Placeholder header; replaced by the resolved date below when both extras parse and the
        // entry has a Date.
        tv1.setText("Entry");


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new UserSessionManager(getApplicationContext());
        if (session.checkLogin())
            finish();

        HashMap<String, Object> user = session.getUserDetails();

        try {
            userName = user.get("name").toString();
            fullName = user.get("fullname").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!new UserSessionManager(EntryDisplayActivity.this).isActive()) {
            UtilHelper.expiredDialog(this, getResources().getString(R.string.host_url), userName);
        }

        JSONObject entry = new JSONObject();
        JSONObject formJson = new JSONObject();

        try {
            String json = form;
            formJson = new JSONObject(json);
            json = getIntent().getStringExtra("data");
            // If form fails to parse, the catch skips this line, so entry stays an empty object
            // and the header stays Entry.
            entry = new JSONObject(json);
            tv1.setText(UtilHelper.dateResolver(entry.getString("Date")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //set the size and margin of the linear layout
        LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textP.setMargins(20, 20, 20, 80);
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()
        );

        try {
            //form json array here
            ArrayList<String> lis = new ArrayList<>();

            // formNameResolver takes an array of entries, so the single entry is wrapped and
            // element 0 is taken back out.
            JSONArray arr = new JSONArray();
            arr.put(entry);


            String fullForm = UtilHelper.formNameResolver(formJson.toString(), arr.toString()).getJSONObject(0).toString();

            // Yields the row strings MyConfirmAdapter expects; an exception in any of these steps
            // leaves mAdapter unset and the list empty.
            lis = UtilHelper.formJsonToList(fullForm, formJson.toString());

            mAdapter = new MyConfirmAdapter(this, lis, getWindowManager());
            mListView = (ListView) findViewById(R.id.job_recycler_view);
            mListView.setAdapter(mAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any audio a row started when the screen leaves the foreground. The adapter is
        // unset when building the rows threw in onCreate.
        if (mAdapter != null)
            mAdapter.stopPlayer();
    }

    //create action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    //listen for user selection . Go to Settings when preferences selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            // Passes from=other, where the splash passes splash.
            Intent i = new Intent(EntryDisplayActivity.this, SettingsActivity.class);
            i.putExtra("from", "other");
            startActivity(i);

            return true;
        }

        if (id == android.R.id.home) {
            // Up behaves like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
