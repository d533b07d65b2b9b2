/*
 * Robolectric tests of the UtilHelper prompts and notifications, run on a SettingsActivity opened
 * as if from the splash screen. A test shows a prompt through a helper and checks whether it can
 * be cancelled. It then calls press, which checks the text of the latest alert, clicks one button,
 * runs the main looper and returns the next activity the click started. assertOpens then checks
 * which screen that intent targets and what extras it carries. Every test except the notification
 * test shares the settings() setup, which drains earlier started activities so that press returns
 * only what the button itself started.
 */
package com.dorravio.mobile.util;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.EntryListActivity;
import com.dorravio.mobile.activity.EntryMapActivity;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Each prompt opens with its text, and its buttons lead where the code says. */
public class DialogsTest extends HostTestBase {

    /** Settings as the splash opens it, once the projects and their areas of interest are stored. */
    private SettingsActivity settings() throws Exception {
        // Login must come first so the settings screen can load the projects list.
        logIn();
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("from", "splash"));
        Spinner projects = settings.findViewById(R.id.settings_projects_list);
        // The spinner counts more than one entry only once the projects are loaded. The loop that
        // follows empties the record of started activities, so later lookups see only screens the
        // prompts start.
        waitUntil("projects", () -> projects.getCount() > 1);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return settings;
    }

    /** Checks the latest alert's texts, presses a button and returns the screen it started, if any. */
    private Intent press(int button, String... texts) {
        // The dialog is captured before the click, because clicking may open another alert and
        // change which one is latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = latestDialogText();
        // Each expected fragment must appear in the shown text, and the full text is used as the
        // failure message.
        for (String text : texts) assertTrue(shown, shown.contains(text));
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click before dismissal and the
        // started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Returns null when the button starts no screen, which tests assert with assertNull.
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean cancelable() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares by class name because the intent names its target as a component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void accountPromptsSayWhyAndLeadToSettings() throws Exception {
        SettingsActivity settings = settings();
        String url = settings.getString(R.string.host_url);
        // The account-expired prompt cannot be cancelled, and OK sends the user to settings with
        // Status set to logout.
        UtilHelper.expiredDialog(settings, url, USER);
        assertFalse(cancelable());
        Intent next = press(BUTTON_POSITIVE, "Account Inactive", "Kindly Contact Your Administrator. Redirecting To Settings Page.");
        assertOpens(SettingsActivity.class, next);
        assertEquals("logout", next.getStringExtra("Status"));

        UtilHelper.unassignDialog(settings);
        assertFalse(cancelable());
        next = press(BUTTON_POSITIVE, "Unassigned", "You Have Been Unassigned From This Project. Navigating You To Settings Page For A Refresh");
        assertOpens(SettingsActivity.class, next);
        assertEquals("unassigned", next.getStringExtra("Status"));

        // This prompt has the same title as the expired one, but its OK only closes it and starts
        // nothing.
        UtilHelper.expirationPrompt(settings, url, USER);
        assertFalse(cancelable());
        assertNull(press(BUTTON_POSITIVE, "Account Inactive", "Click Ok To Close.\nNOTE: On Logout, All Data Will Be Lost."));

        // The payment prompt, unlike the account prompts, is cancelable. Its title is the reason
        // passed in, and its message depends on that reason.
        UtilHelper.paidDialog(settings, "Insufficient balance");
        assertTrue(cancelable());
        assertNull(press(BUTTON_POSITIVE, "Insufficient balance", "Unable To Submit Data Due To Insufficient Balance."));
        UtilHelper.paidDialog(settings, UtilHelper.UNKNOWN_TRANSACTION);
        assertNull(press(BUTTON_POSITIVE, UtilHelper.UNKNOWN_TRANSACTION, "Unable To Submit Data Due To Unknown Account Transaction."));
    }

    @Test
    public void exitAndDiscardPromptsGoWhereTheyAreSent() throws Exception {
        SettingsActivity settings = settings();
        // A back press shows the exit prompt. The negative button starts nothing, and the positive
        // button starts the home screen.
        settings.onBackPressed();
        assertNull(press(BUTTON_NEGATIVE, "Are You Sure You Want To Exit The Application?"));
        settings.onBackPressed();
        Intent home = press(BUTTON_POSITIVE);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Masking with the flag checks only that the new-task bit is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A stored queue row for DC_FORM is what the map path passes along as its data extra.
        Queue queued = new Queue();
        queued.setFormId(DC_FORM);
        queued.setDateCollected(new Date(1717232400000L));
        queued.setJsonString("{\"2001\":\"Balogun\"}");
        new DatabaseManager(app).getDataDao().create(queued);
        UtilHelper.dataLossDialog(settings, "Market Prices", "map", DC_FORM);
        // With the "map" source, discarding opens the map screen with the form name and a JSON
        // array of the stored rows.
        Intent map = press(BUTTON_POSITIVE, "Discard Entry?", "The data entered will be lost. Do you wish to continue?");
        assertOpens(EntryMapActivity.class, map);
        assertEquals("Market Prices", map.getStringExtra("form"));
        assertEquals("Balogun", new JSONArray(map.getStringExtra("data")).getJSONObject(0).getString("2001"));

        // The "list" source leads to the entry list. Any other source value comes back in the
        // started intent's from extra, and the negative button starts nothing.
        UtilHelper.dataLossDialog(settings, "Market Prices", "list", DC_FORM);
        assertOpens(EntryListActivity.class, press(BUTTON_POSITIVE));
        UtilHelper.dataLossDialog(settings, "", "other", DC_FORM);
        assertEquals("other", press(BUTTON_POSITIVE).getStringExtra("from"));
        UtilHelper.dataLossDialog(settings, "", "other", DC_FORM);
        assertNull(press(BUTTON_NEGATIVE));
    }

    @Test
    public void dependencyPromptListsTheErrorsAndEmptiesThemWhenClosed() throws Exception {
        SettingsActivity settings = settings();
        // The list is copied into an ArrayList because the prompt empties it on close, which the
        // fixed-size list from Arrays.asList would not allow.
        List<String> errors = new ArrayList<>(Arrays.asList("Age is required", "Email is not valid"));
        UtilHelper.dependencyPrompt(settings, errors);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(latestDialogText().contains("Dependency Requirements"));
        ListView rows = dialog.findViewById(R.id.popdialog);
        assertEquals(2, rows.getAdapter().getCount());
        // Each row shows its error after "-  " and ends with a newline.
        assertEquals("-  Email is not valid\n", text(rows.getAdapter().getView(1, null, rows)));
        dialog.findViewById(R.id.dismiss).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(errors.isEmpty());

        // With the list now empty, no new dialog is shown, so the latest dialog is still the one
        // already closed.
        UtilHelper.dependencyPrompt(settings, errors);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        errors.add("Age is required");
        UtilHelper.dependencyPrompt(settings, errors);
        // Cancelling, like the dismiss button, empties the list once the looper has run the cancel
        // handling.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void boundaryCheckWarnsOnlyOutsideEveryAreaAndOkLeavesTheScreen() throws Exception {
        SettingsActivity settings = settings();
        // The shown count is taken first, so the check that follows proves the two calls open no
        // dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // The point lies inside the data file's area for DC_FORM. SURVEY_FORM raises no warning
        // even at (0, 0).
        UtilHelper.boundaryCheck(DC_FORM, new JSONObject("{\"latitude\":6.45,\"longitude\":3.39}"), settings);
        UtilHelper.boundaryCheck(SURVEY_FORM, new JSONObject("{\"latitude\":0,\"longitude\":0}"), settings);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Latitude 6.50 lies north of the area's upper edge at 6.47, so the warning appears. Its
        // neutral OK starts nothing and finishes the activity.
        UtilHelper.boundaryCheck(DC_FORM, new JSONObject("{\"latitude\":6.50,\"longitude\":3.39}"), settings);
        assertFalse(cancelable());
        assertNull(press(BUTTON_NEUTRAL, "Caution", "Data location is outside the Geo-fence(s) location set for this form."));
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void imageDialogueHalvesThePhotoToFitAndATapClosesIt() throws Exception {
        SettingsActivity settings = settings();
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 1000x800 bitmap is written as a JPEG for the dialog to load.
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UtilHelper.imageDialogue(photo.getPath(), settings, settings.getWindowManager());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.imageview);
        // The dialog sets the scaled bitmap as the view's background, not its image source.
        Bitmap shown = ((BitmapDrawable) image.getBackground()).getBitmap();
        // The 1000x800 photo is shown at 250x200, a quarter of each side.
        assertEquals("250x200", shown.getWidth() + "x" + shown.getHeight());
        image.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationsStayAndOpenTheScreenForTheirTitle() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification takes a fixed title. The first argument becomes the text, and the
        // second becomes the expanded text.
        UtilHelper.sendNotification("Insufficient balance", "Please Contact Your Administrator.", app);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Dorravio Notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Insufficient balance", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Please Contact Your Administrator.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Sending the content intent starts the screen chosen for the notification's title, here
        // the entry list.
        notification.contentIntent.send();
        assertOpens(EntryListActivity.class, shadowOf(app).getNextStartedActivity());

        UtilHelper.sendNotification("Unassigned", "The Project Has Been Retracted.", app);
        shown = shadowOf(manager).getAllNotifications();
        // The new notification replaces the earlier one instead of adding a second.
        assertEquals(1, shown.size());
        shown.get(0).contentIntent.send();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertOpens(SettingsActivity.class, next);
        assertEquals("unassigned", next.getStringExtra("Status"));
    }
}
