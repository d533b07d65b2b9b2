package com.dorravio.mobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.dorravio.mobile.R;

/**
 * Shown by the splash screen when the server's version differs from the installed one: says that
 * the installed version is out of date.
 */
public class OutdateActivity extends AppCompatActivity {
    private static final String TAG = "OutdateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outdate);
        setTitle(R.string.outdate_title);

        String version = getString(R.string.release_version);
        ((TextView) findViewById(R.id.outdate_message)).setText(getString(R.string.outdate_message, version));
        Log.d(TAG, "installed version out of date " + version);
    }
}
