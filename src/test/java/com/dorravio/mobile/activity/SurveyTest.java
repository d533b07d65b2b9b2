/*
 * Runs SurveyActivity on the Farmer Survey form, opened through the entry list's add button. The
 * helpers answer one question at a time: they find the input view added last to the value holder,
 * set it and press Next. The tests cover every input type up to the confirmation dialog and
 * ConfirmActivity's JSON, required and validate rules shown in a rule dialog, jump and pre rules
 * with Previous and Back, forms edited through openSurvey(FieldsChange), and Play services
 * repaired after the start. Device features are faked in place: a GPS fix through the location
 * shadow, a scanner result, a camera photo written by the test and scanned through MediaProvider,
 * and bytes written into the recorder's file.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.components.AudioView;
import com.dorravio.mobile.components.BarCodeView;
import com.dorravio.mobile.components.CameraView;
import com.dorravio.mobile.components.DateTimeView;
import com.dorravio.mobile.components.TextBox;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** The survey shows one question at a time and applies its required, validate and jump rules. */
public class SurveyTest extends HostTestBase {

    @Test
    public void answersEveryInputTypeAndOpensTheConfirmation() throws Exception {
        SurveyActivity s = openSurvey();
        answer(s); // 1001: disabled, keeps its default
        // Answers questions 1002 to 1010 in screen order. Two values check both crop boxes of the
        // multi-select question.
        for (String[] values : new String[][]{{"Ada"}, {"ada@example.com"}, {"1234"}, {"30"}, {"Yes"}, {"2.5"}, {"Maize", "Rice"}, {"Lagos"}, {"Ikeja"}}) {
            answer(s, values);
        }
        // The three date-and-time questions, 1011 to 1013, each take the date and/or time that
        // pick sets.
        for (int i = 0; i < 3; i++) {
            pick((DateTimeView) current(s));
            answer(s);
        }
        scan(s, (BarCodeView) current(s), "HH-9");
        answer(s);
        takePicture(s, (CameraView) current(s));
        answer(s);
        // The audio question is the sixteenth and last.
        assertEquals("16 of 16", ((TextView) s.findViewById(R.id.pagination)).getText().toString());
        record((AudioView) current(s));
        answer(s);
        // Answering the last question opens the confirmation dialog instead of another question.
        assertTrue(latestDialogText().contains("Kindly Confirm Answers"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the scanner and camera screens
        // Scanner and camera screens were drained above, so ConfirmActivity is the screen expected
        // next.
        Intent confirm = next(ConfirmActivity.class).getIntent();
        JSONObject json = new JSONObject(confirm.getStringExtra("json"));
        // Replaces the parts that change between runs. The recording path ending in _101_1016_
        // plus digits becomes "mp3", and ":\d\d AM" loses its two digits, so a value like "9:30:00
        // AM" compares as "9:30 AM".
        json.put("1016", json.getString("1016").replaceAll(".*_101_1016_\\d+\\.mp3", "mp3"));
        json.put("1012", json.getString("1012").replaceAll(":\\d\\d AM", " AM"));
        // The photo answer must be the name of the file MediaProvider scanned. Removing it lets
        // the rest of the JSON be compared as one string.
        assertEquals(new File(MediaProvider.scanned).getName(), json.remove("1015"));
        // The multi-select answer is joined as "Maize ,Rice", and the fix from locate appears as
        // latitude 6.45 and longitude 3.39.
        assertEquals("{\"1001\":\"EN-01\",\"1002\":\"Ada\",\"1003\":\"ada@example.com\",\"1004\":\"1234\",\"1005\":\"30\",\"1006\":\"Yes\","
                + "\"1007\":\"2.5\",\"1008\":\"Maize ,Rice\",\"1009\":\"Lagos\",\"1010\":\"Ikeja\",\"1011\":\"01-06-2024\",\"1012\":\"9:30 AM\","
                + "\"1013\":\"June 01 2024 09:30 AM\",\"1014\":\"HH-9\",\"1016\":\"mp3\",\"latitude\":6.45,\"longitude\":3.39}", json.toString());
        // "details" maps each question header to its field id, and "names" holds one entry for
        // each of the 16 questions.
        assertEquals("1002", new JSONObject(confirm.getStringExtra("details")).getString("Question 2"));
        assertEquals(16, confirm.getStringArrayListExtra("names").size());
    }

    @Test
    public void requiredAndValidateRulesHoldTheQuestion() throws Exception {
        SurveyActivity s = openSurvey();
        answer(s);
        // An empty answer to the required Question 2 keeps that question and shows the required
        // prompt.
        answer(s, "");
        assertEquals("Question 2", header(s));
        assertTrue(text(s.getWindow().getDecorView()).contains("Please Fill Required Field"));
        answer(s, "Ada");
        // A malformed email holds Question 3, but the empty answers after it pass, so Questions 3
        // and 4 move on when left blank.
        answer(s, "no-at-sign");
        assertEquals("Question 3", header(s));
        answer(s, "");
        answer(s, "");
        answer(s, "17");
        assertEquals("Question 5", header(s));
        // The age range is 18 to 120 inclusive: 17 and 121 each open the rule dialog with their
        // message, and 18 passes.
        assertEquals("-  QUESTION 5 must BE MORE THAN OR EQUAL TO 18.", dismissRules());
        answer(s, "121");
        assertEquals("-  QUESTION 5 must BE LESS OR EQUAL TO 120.", dismissRules());
        answer(s, "18");
        answer(s, "Yes");
        // Question 7 needs a value above 0, so 0 is refused and 0.5 is accepted.
        answer(s, "0");
        assertEquals("-  QUESTION 7 must BE MORE THAN 0.", dismissRules());
        answer(s, "0.5");
        assertEquals("Question 8", header(s));
    }

    @Test
    public void jumpAndPreRulesSkipQuestionsAndPreviousWalksBack() throws Exception {
        SurveyActivity s = openSurvey();
        answer(s);
        // Fills Questions 2 to 5, giving age 40.
        for (String value : new String[]{"Ada", "", "", "40"}) answer(s, value);
        answer(s, "No");
        assertEquals("Question 9", header(s)); // jumped over farm size and crops
        // Back returns to Question 6, where the jump was made, rather than to the skipped Question
        // 8, and "No", the second button, is still checked.
        s.onBackPressed();
        assertEquals("Question 6", header(s));
        assertTrue(((RadioButton) ((RadioGroup) current(s)).getChildAt(1)).isChecked());
        answer(s, "Yes");
        assertEquals("Question 7", header(s));
        // Farm size 3, crops left empty, then Ogun as the state.
        answer(s, "3");
        answer(s);
        answer(s, "Ogun");
        assertEquals("Question 11", header(s)); // the Lagos LGA only follows Lagos
        // Previous goes back to Question 9 with Ogun still selected; changing it to Lagos brings
        // Question 10 back.
        s.findViewById(R.id.prev).performClick();
        assertEquals("Question 9", header(s));
        assertEquals("Ogun", ((Spinner) current(s)).getSelectedItem());
        answer(s, "Lagos");
        assertEquals("Question 10", header(s));
    }

    @Test
    public void aSecondImageQuestionWithoutItsOwnPictureStaysUnanswered() throws Exception {
        // Question 1 becomes an optional image question and Question 2 a required one; the only
        // photo is taken on Question 1.
        SurveyActivity s = openSurvey(fields -> {
            fields.getJSONObject(0).put("inputtype", "image").put("option", "optional");
            fields.getJSONObject(1).put("inputtype", "image");
        });
        takePicture(s, (CameraView) current(s));
        answer(s);
        // Question 2 has no picture of its own, so it stays unanswered and is held with the
        // required prompt.
        answer(s);
        assertEquals("Question 2", header(s));
        assertTrue(text(s.getWindow().getDecorView()).contains("Please Fill Required Field"));
    }

    @Test
    public void aJumpOfARefusedAnswerIsDroppedWhenTheAnswerChanges() throws Exception {
        // Adds a post-answer jump on Question 5 to field 1009 when the answer is more than 65. The
        // refused 121 would meet that condition, but after the valid 40 the next question must be
        // Question 6.
        SurveyActivity s = openSurvey(fields -> fields.getJSONObject(4).getJSONArray("dependency").put(new JSONObject().put("dependencyid", 9)
                .put("type", "jump").put("evt_type", "post").put("field", 1009).put("condition", "moreThan").put("conditionvalue", "65")));
        answer(s);
        for (String value : new String[]{"Ada", "", "", "121"}) answer(s, value);
        assertEquals("-  QUESTION 5 must BE LESS OR EQUAL TO 120.", dismissRules());
        answer(s, "40");
        assertEquals("Question 6", header(s));
    }

    @Test
    @Config(shadows = PlayServicesMissing.class)
    public void playServicesRepairedAfterTheStartGiveTheSurveyItsLocationUpdates() throws Exception {
        SurveyActivity s = openSurvey();
        assertTrue(latestDialogText().contains("Google Play services error"));
        // Delivering RESULT_OK for request code 200 after the Play services error dialog must lead
        // the survey to request GPS updates every 5000 ms.
        shadowOf(s).callOnActivityResult(200, Activity.RESULT_OK, null);
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(request -> request.getIntervalMillis() == 5000));
    }

    /**
     * Logs in, picks Farmer Survey, taps the add button and gives the device a fix once the survey
     * is open.
     */
    private SurveyActivity openSurvey() throws Exception {
        logIn();
        chooseProject("Farmer Survey").findViewById(R.id.fab).performClick();
        SurveyActivity s = next(SurveyActivity.class);
        locate(app, 6.45, 3.39);
        return s;
    }

    /**
     * Edits the form's field array before the survey reads it; any exception from the JSON edits
     * is passed on.
     */
    interface FieldsChange {
        void apply(JSONArray fields) throws Exception;
    }

    /** The survey the entry list opens, its form's fields changed on the way. */
    private SurveyActivity openSurvey(FieldsChange change) throws Exception {
        logIn();
        chooseProject("Farmer Survey").findViewById(R.id.fab).performClick();
        // The one-element array lets the lambda keep the intent it polls for; waitUntil retries
        // until the entry list has started something.
        Intent[] started = new Intent[1];
        waitUntil("the survey", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SurveyActivity.class.getName(), started[0].getComponent().getClassName());
        JSONObject form = new JSONObject(started[0].getStringExtra("form"));
        change.apply(form.getJSONArray("formfields"));
        // The survey is opened with the edited form in place of the one the entry list sent.
        SurveyActivity s = open(SurveyActivity.class, started[0].putExtra("form", form.toString()));
        locate(app, 6.45, 3.39);
        return s;
    }

    /** Google Play services missing from the device. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesMissing {
        /**
         * While this shadow is active, Robolectric replaces the static check, so every call
         * reports SERVICE_MISSING.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Location on, high accuracy, and a GPS fix on the device. */
    static void locate(Application app, double latitude, double longitude) {
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A 5 m accuracy and the current time make the fix recent and precise; idling after
        // simulateLocation delivers it to listeners.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        manager.simulateLocation(fix);
        idle();
    }

    /** The question on screen: each one is added last to the value holder. */
    private static View current(SurveyActivity s) {
        ViewGroup holder = s.findViewById(R.id.valueholder);
        // Each question sits in its own wrapper, and child 0 of the last wrapper is its input
        // view.
        return ((ViewGroup) holder.getChildAt(holder.getChildCount() - 1)).getChildAt(0);
    }

    private static String header(SurveyActivity s) {
        return ((TextView) s.findViewById(R.id.questionheader)).getText().toString();
    }

    /** Types, checks or selects the values on the question on screen, then presses next. */
    private static void answer(SurveyActivity s, String... values) {
        View view = current(s);
        // A text box takes only the first value; with no values, its existing text is left as it
        // is.
        if (view instanceof TextBox && values.length > 0) ((TextBox) view).getMyEditText().setText(values[0]);
        // The boxes of a check-box question share a parent, so that parent is used as the group; a
        // radio group is used directly. Each button is checked only when its label is among the
        // values, so a call with no values clears them all.
        ViewGroup group = view instanceof RadioGroup || view instanceof CheckBox ? (ViewGroup) (view instanceof CheckBox ? view.getParent() : view) : null;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            ((CompoundButton) group.getChildAt(i)).setChecked(Arrays.asList(values).contains(((TextView) group.getChildAt(i)).getText().toString()));
        }
        // A spinner selects the item equal to the first value; if no item matches, the current
        // selection stays.
        if (view instanceof Spinner && values.length > 0) {
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                if (((Spinner) view).getItemAtPosition(i).equals(values[0])) ((Spinner) view).setSelection(i);
            }
        }
        s.findViewById(R.id.next).performClick();
        // Idling runs Next's handlers so the following question or dialog is on screen before the
        // next check.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper; the helpers call it after each action so that
        // posted work finishes first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rule messages shown, dismissed as the user does. */
    private static String dismissRules() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text under popdialog, trimmed, is the rule message the tests compare.
        String shown = text(dialog.findViewById(R.id.popdialog)).trim();
        dialog.findViewById(R.id.dismiss).performClick();
        return shown;
    }

    /** Picks 1 June 2024 and/or 9:30 in the picker the field opens. */
    static void pick(DateTimeView field) {
        field.getPicker().performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Date and time questions open platform picker dialogs that are set directly. Anything
        // else is the combined dialog, whose custom frame holds a DatePicker at child 0 and a
        // TimePicker at child 1.
        if (dialog instanceof DatePickerDialog) ((DatePickerDialog) dialog).updateDate(2024, Calendar.JUNE, 1);
        if (dialog instanceof TimePickerDialog) ((TimePickerDialog) dialog).updateTime(9, 30);
        if (!(dialog instanceof DatePickerDialog) && !(dialog instanceof TimePickerDialog)) {
            ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            ((android.widget.DatePicker) frame.getChildAt(0)).updateDate(2024, Calendar.JUNE, 1);
            ((android.widget.TimePicker) frame.getChildAt(1)).setHour(9);
            ((android.widget.TimePicker) frame.getChildAt(1)).setMinute(30);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The one scanner the field starts answers with the code read. */
    static void scan(Activity a, BarCodeView field, String code) {
        field.getBarButton().performClick();
        // getNextStartedActivityForResult takes entries off the queue. A second entry with the
        // same action would mean one press started two scanners.
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        ShadowActivity.IntentForResult earlier = shadowOf(a).getNextStartedActivityForResult();
        assertFalse("one scanner a press", earlier != null && scanner.getAction().equals(earlier.intent.getAction()));
        // The scan result reaches the field under SCAN_RESULT.
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** A camera app chosen from the picker writes the photo to the file it was given. */
    static void takePicture(Activity a, CameraView cam) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        // Registering a resolver for ACTION_IMAGE_CAPTURE gives the picker one camera app.
        // MediaProvider, registered under MediaStore's authority, answers the scan call.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        cam.getCamButton().performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The button press has already reached MediaProvider.call, which stored the path. A 40×30
        // JPEG is written there before the result comes back.
        try (FileOutputStream out = new FileOutputStream(MediaProvider.scanned)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** Start and stop on the recorder; the shadowed MediaRecorder writes nothing, so the bytes are put in its file. */
    static void record(AudioView audio) throws Exception {
        // The first click starts recording and the second stops it.
        audio.findViewById(R.id.start).performClick();
        audio.findViewById(R.id.start).performClick();
        // getOutputFile names the file the answer refers to; three bytes make it non-empty.
        Files.write(new File(audio.getOutputFile()).toPath(), new byte[]{1, 2, 3});
    }

    /** The device's media store: scanning a file (a camera's file:// output) gives it a content address. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read the path after a provider instance handles the call. The
         * value carries over from earlier calls until the next scan overwrites it.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is the path being scanned. The returned bundle carries a fixed content
            // Uri under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
