/*
 * Checks three information screens, each run under Robolectric. The outdated-version notice is
 * opened directly. The About page and the tutorial are reached by clicking their rows in Settings,
 * which is opened after logging in. For About, the link spans and movement method of each text
 * show which texts can be tapped. For the tutorial, the slide count and one slide title are
 * checked, then Skip must close it without starting another screen and without clearing the
 * first-launch flag.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.fragment.MyAppIntro;
import com.dorravio.mobile.sharedpreference.UserSessionManager;

import org.junit.Test;

/** The outdated screen, About and the tutorial as Settings opens them. */
public class InfoScreensTest extends HostTestBase {

    /**
     * Logging in first means Settings opens for a signed-in user. The "from" = "splash" extra
     * matches the extra the splash is shown to pass in StartTest and LoginTest.
     */
    private SettingsActivity settings() {
        logIn();
        return open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "splash"));
    }

    /**
     * Collects every URLSpan across the whole text. The cast needs the view's text to be a
     * Spanned; a plain string would throw ClassCastException here.
     */
    private static URLSpan[] links(TextView view) {
        return ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
    }

    @Test
    public void outdatedScreenSaysTheInstalledVersionIsOutOfDate() {
        OutdateActivity outdated = open(OutdateActivity.class, new Intent(app, OutdateActivity.class));
        assertEquals("Version 1.0 of this app is out of date. Please install the latest version to go on.",
                ((TextView) outdated.findViewById(R.id.outdate_message)).getText().toString());
    }

    @Test
    public void aboutShowsTheThreeTextsWithTappableLinksInTwo() throws Exception {
        settings().findViewById(R.id.settings_about_us).performClick();
        AboutActivity about = next(AboutActivity.class);
        // Going by the assertions below, textView4 holds the introduction, textView6 the feature
        // list and textView8 the contact line.
        TextView wip = about.findViewById(R.id.textView4), pf = about.findViewById(R.id.textView6),
                contact = about.findViewById(R.id.textView8);
        assertTrue(wip.getText().toString().startsWith("This app collects field data"));
        assertTrue(pf.getText().toString().startsWith("What you can do\n• Fill entries"));
        assertEquals("Questions? Write to support@example.com.", contact.getText().toString());
        // Index 0 is the first span in the text. If a text had no link, the empty array would
        // throw ArrayIndexOutOfBoundsException before any comparison.
        assertEquals("https://www.example.com/", links(wip)[0].getURL());
        assertEquals("mailto:support@example.com", links(contact)[0].getURL());
        assertTrue(wip.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(contact.getMovementMethod() instanceof LinkMovementMethod);
        // The feature list has no link, so its movement method must be something other than
        // LinkMovementMethod.
        assertFalse(pf.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void tutorialFromSettingsShowsTheSlidesAndReturns() throws Exception {
        settings().findViewById(R.id.settings_tutorial).performClick();
        MyAppIntro intro = next(MyAppIntro.class);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // The adapter holds four slides, and the pager's combined text must include the login
        // slide's title.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(text(pager).contains(intro.getString(R.string.intro_login_title)));
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
        // Skip only finishes the tutorial: no further screen is queued, and isFirstLaunch stays
        // true. In LoginTest, by contrast, Done clears that flag.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new UserSessionManager(app).isFirstLaunch());
    }
}
