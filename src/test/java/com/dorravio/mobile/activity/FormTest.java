/*
 * Tests of the Market Prices data-collection form. The first fills every field, submits, and
 * confirms the dialog. It then compares the "json", "details" and "names" extras passed to the
 * confirmation screen. The second submits over and over, filling one gap at a time, and checks
 * each message in turn. field maps a field's index to its view on the page, and submit reads the
 * message added after a press. Location, date picking, scanning, photos and recordings go through
 * SurveyTest's helpers.
 */
package com.dorravio.mobile.activity;

import static com.dorravio.mobile.activity.SurveyTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.components.AudioView;
import com.dorravio.mobile.components.BarCodeView;
import com.dorravio.mobile.components.CameraView;
import com.dorravio.mobile.components.DateTimeView;
import com.dorravio.mobile.components.TextBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The data-collection form shows every field on one page, checks the required ones and takes the location. */
public class FormTest extends HostTestBase {

    @Test
    public void fillsTheWholeFormAndOpensTheConfirmation() throws Exception {
        FormActivity f = openForm();
        // The fix appears in the JSON as the numbers 6.45 and 3.39, not as strings.
        SurveyTest.locate(app, 6.45, 3.39);
        ((TextBox) field(f, 0)).getMyEditText().setText("Balogun Market");
        ((Spinner) field(f, 2)).setSelection(2);
        ((TextBox) field(f, 3)).getMyEditText().setText("1250");
        ((RadioGroup) field(f, 4)).check(52);
        ((CheckBox) ((ViewGroup) field(f, 5)).getChildAt(0)).setChecked(true);
        ((CheckBox) ((ViewGroup) field(f, 5)).getChildAt(2)).setChecked(true);
        // Fields 6 to 8 are the date and time pickers, filled by picking.
        for (int i = 6; i <= 8; i++) SurveyTest.pick((DateTimeView) field(f, i));
        // The scanned text becomes the answer of field 2009.
        SurveyTest.scan(f, (BarCodeView) field(f, 9), "ST-3");
        ((TextBox) field(f, 10)).getMyEditText().setText("trader@example.com");
        SurveyTest.takePicture(f, (CameraView) field(f, 11));
        SurveyTest.record((AudioView) field(f, 12));
        f.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the scanner and camera screens
        // The confirmation's Intent carries what the form collected.
        Intent confirm = next(ConfirmActivity.class).getIntent();
        JSONObject json = new JSONObject(confirm.getStringExtra("json"));
        // Seconds are dropped from the time, so "9:30:07 AM" becomes "9:30 AM".
        json.put("2008", json.getString("2008").replaceAll(":\\d\\d AM", " AM"));
        // The photo and recording paths vary per run, so each is reduced to its extension before
        // comparing.
        json.put("2011", json.getString("2011").replaceAll(".*_102_2011_\\d+\\.jpg", "jpg"));
        json.put("2012", json.getString("2012").replaceAll(".*_102_2012_\\d+\\.mp3", "mp3"));
        // The whole string is compared, so key order is checked as well, including 2013 between
        // 2008 and 2009. Checking checkboxes 0 and 2 gives "Cash ,POS".
        assertEquals("{\"2001\":\"Balogun Market\",\"2002\":\"MK-07\",\"2003\":\"Beans\",\"2004\":\"1250\",\"2005\":\"Basket\",\"2006\":\"Cash ,POS\","
                + "\"2007\":\"01-06-2024\",\"2008\":\"9:30 AM\",\"2013\":\"June 01 2024 09:30 AM\",\"2009\":\"ST-3\",\"2010\":\"trader@example.com\","
                + "\"2011\":\"jpg\",\"2012\":\"mp3\",\"latitude\":6.45,\"longitude\":3.39}", json.toString());
        // "details" maps each field's display name to its id.
        assertEquals("2011", new JSONObject(confirm.getStringExtra("details")).getString("Stall photo"));
        assertEquals("Market name", confirm.getStringArrayListExtra("names").get(0));
        // One name per field, 0 to 12.
        assertEquals(13, confirm.getStringArrayListExtra("names").size());
    }

    @Test
    public void refusesWithAMessageNamingTheFieldAndWithoutAFix() throws Exception {
        FormActivity f = openForm();
        // The messages follow field order: each submit names the first required field still empty.
        assertEquals("Please Fill Required Field: Market name", submit(f));
        ((TextBox) field(f, 0)).getMyEditText().setText("Balogun Market");
        assertEquals("Please Fill Required Field: Commodity", submit(f));
        ((Spinner) field(f, 2)).setSelection(1);
        ((TextBox) field(f, 3)).getMyEditText().setText("900");
        ((DateTimeView) field(f, 6)).getMyEditText().setText("01-06-2024");
        // Field 11 is the next required one left empty.
        assertEquals("Please Fill Required Field: Stall photo", submit(f));
        SurveyTest.takePicture(f, (CameraView) field(f, 11));
        ((TextBox) field(f, 10)).getMyEditText().setText("trader.example.com");
        // A filled email is checked for format, while an empty one passes.
        assertEquals("Incorrect Email Format: Trader email", submit(f));
        ((TextBox) field(f, 10)).getMyEditText().setText("");
        // With every field valid, a missing fix is refused next.
        assertEquals("Please Ensure Location Is On And On High Accuracy", submit(f));
        SurveyTest.locate(app, 0, 0);
        // A fix of 0,0 counts as not captured.
        assertEquals("Coordinates Not captured. Please Try Again", submit(f));
    }

    private FormActivity openForm() throws Exception {
        logIn();
        chooseProject("Market Prices").findViewById(R.id.fab).performClick();
        return next(FormActivity.class);
    }

    /** The i-th field of the page: each one follows its name. */
    private static View field(FormActivity f, int i) {
        // Each field view follows its name, so field i is child 2*i+1; for example, field 11 is
        // child 23.
        return ((ViewGroup) f.findViewById(R.id.formholder)).getChildAt(2 * i + 1);
    }

    /** Presses submit and returns the message shown. */
    private static String submit(FormActivity f) {
        f.findViewById(R.id.submit).performClick();
        // The message is added on the looper, so pending work runs first.
        idle();
        ViewGroup root = f.findViewById(android.R.id.content);
        // The message is the last view added to the content root, and only its first line is
        // returned.
        return text(root.getChildAt(root.getChildCount() - 1)).trim().split("\n")[0];
    }
}
