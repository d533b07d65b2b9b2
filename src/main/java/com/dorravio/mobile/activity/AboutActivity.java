/*
 * Shows a static about screen. Three TextViews are filled from HTML string resources, and links in
 * two of them respond to taps. A session check runs on create and again on back, where back opens
 * SettingsActivity instead of the default return.
 */
package com.dorravio.mobile.activity;

import com.dorravio.mobile.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dorravio.mobile.sharedpreference.UserSessionManager;

import java.util.HashMap;

public class AboutActivity extends AppCompatActivity {
    private TextView wip, pf, contact;
    private UserSessionManager session;
    private String userName, fullName;
    private int formId, userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new UserSessionManager(getApplicationContext());
        setTitle("About");
        if (session.checkLogin())
            finish();

        setContentView(R.layout.activity_about);
        wip = (TextView) findViewById(R.id.textView4);
        pf = (TextView) findViewById(R.id.textView6);
        contact = (TextView) findViewById(R.id.textView8);

        wip.setText(Html.fromHtml(getString(R.string.whatIsblueform)));
        pf.setText(Html.fromHtml(getString(R.string.blueformFunctions)));
        contact.setText(Html.fromHtml(getString(R.string.contactUs)));

        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; pf gets
        // none, so any links in its text render but do not open.
        contact.setMovementMethod(LinkMovementMethod.getInstance());
        wip.setMovementMethod(LinkMovementMethod.getInstance());


    }

    /**
     * Overrides back without calling super, so this screen is not finished here and
     * SettingsActivity is started on top; the user details read below only set fields.
     */
    @Override
    public void onBackPressed() {

        session = new UserSessionManager(getApplicationContext());
        if (session.checkLogin())
            finish();

        HashMap<String, Object> user = session.getUserDetails();
        userName = user.get("name").toString();
        fullName = user.get("fullname").toString();
        userId = (Integer) user.get("id");

        Intent i = new Intent(AboutActivity.this, SettingsActivity.class);

        startActivity(i);
    }

}
