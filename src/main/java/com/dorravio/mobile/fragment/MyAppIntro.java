/*
 * Builds four tutorial slides in onCreate, all with the app logo and the primary color. Both the
 * Skip and Done buttons go through close, which uses the launching intent's from extra to decide
 * what follows the slides.
 */
package com.dorravio.mobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

/**
 * Tutorial slides. Opened from Settings (from=about), done or skip just closes it; after the first
 * login it marks the first launch as over and opens Settings with from=splash.
 */
public class MyAppIntro extends AppIntro {
    private static final String TAG = "MyAppIntro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The color is resolved once through ContextCompat so the same call works on every API
        // level, and it is shared by all four slides.
        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_login_title), getString(R.string.intro_login_text), R.drawable.ic_blueform_logo, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_entry_title), getString(R.string.intro_entry_text), R.drawable.ic_blueform_logo, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_queue_title), getString(R.string.intro_queue_text), R.drawable.ic_blueform_logo, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_track_title), getString(R.string.intro_track_text), R.drawable.ic_blueform_logo, color));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The superclass call runs first, so AppIntro's own handling happens before the activity
        // closes.
        super.onSkipPressed(currentFragment);
        close();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        close();
    }

    private void close() {
        String from = getIntent().getStringExtra("from");
        Log.d(TAG, "intro closed, from " + from);
        // The constant-first equals handles a missing extra: a null from takes the first-launch
        // path, just like any value other than about.
        if (!"about".equals(from)) {
            // The first launch is marked over before Settings starts, so the tutorial is not shown
            // again for this session manager's store.
            new UserSessionManager(getApplicationContext()).setFirstLaunch(false);
            Intent i = new Intent(MyAppIntro.this, SettingsActivity.class);
            i.putExtra("from", "splash");
            startActivity(i);
        }
        // Both paths finish, which takes the intro off the back stack, so Back from Settings does
        // not return to the slides.
        finish();
    }
}
