/*
 * Runs the upload path end to end. QueueReceiver must start UploadService, which sends queued
 * entries to the backend and their media to a local bucket folder, then reports a message through
 * a local broadcast. Setup points s3stub.root at a temporary folder, records every broadcast
 * message and logs in with DC_FORM chosen. queue writes entries the way the app queues them, with
 * a media row and a file for each .jpg or .mp3 value, and upload fires the alarm, runs the service
 * and returns the message it broadcasts. Tests then compare statuses, backend records, stored
 * files and notifications.
 */
package com.dorravio.mobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.receivers.QueueReceiver;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The queue alarm uploads unsent entries through UploadService, their media to the S3 stand-in. */
public class UploadTest extends HostTestBase {
    /**
     * The message a run broadcasts when every entry and file was sent.
     */
    private static final String OK = "Data entry submitted successfully";
    /**
     * Every message broadcast since setup, in order; upload returns the first one added after
     * those already there.
     */
    private final List<String> messages = new ArrayList<>();
    private FormDbHelper db;
    private File s3;
    /**
     * Collection clock in ms. An entry's Date field takes the value before the clock moves, and
     * its collected date the value after: the first entry gets 1,700,000,000,000 and
     * 1,700,060,000,000.
     */
    private long time = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        db = OpenHelperManager.getHelper(app, FormDbHelper.class);
        s3 = Files.createTempDirectory("s3").toFile();
        // s3Object looks for uploaded files under this folder, so the property must point there
        // before any upload runs.
        System.setProperty("s3stub.root", s3.getPath());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.dorravio.mobile.myapplication.UPDATE"));
        logIn();
        new SettingPreference(app).createUserSettings(DC_FORM, "Medium", false, false);
    }

    @After
    public void clearS3Root() {
        // Cleared so the property does not carry into other tests.
        System.clearProperty("s3stub.root");
    }

    @Test
    public void uploadsQueuedEntryAndItsMedia() throws Exception {
        // One entry with a photo and an audio file; both must arrive byte for byte in the bucket
        // folder.
        Queue q = queue(DC_FORM, "2001", "Balogun", "2011", "IMG_1.jpg", "2012", "AUD_1.mp3");
        assertEquals(OK, upload());
        assertEquals(Queue.ALL_SENT, status(q));
        JSONObject sent = last(USER, DC_FORM);
        assertEquals("Balogun", sent.getString("2001"));
        assertEquals("IMG_1.jpg", sent.getString("2011"));
        assertEquals(FULL_NAME, sent.getString("User"));
        assertEquals(49, backend.getBalance(USER));
        for (String name : new String[]{"IMG_1.jpg", "AUD_1.mp3"}) {
            assertArrayEquals(name, Files.readAllBytes(local(name).toPath()), Files.readAllBytes(s3Object(name).toPath()));
        }
        // Media that were sent leave no entry in the failed list of either type.
        assertTrue(new DatabaseManager(app).getFailedMedia("image").isEmpty());
        assertTrue(new DatabaseManager(app).getFailedMedia("audio").isEmpty());
    }

    @Test
    public void serverAnswersSetSessionFlagsAndClearForms() throws Exception {
        UserSessionManager session = new UserSessionManager(app);
        session.createUserLoginSession("broke", "broke123", "Bola Broke", 3);
        SettingPreference settings = new SettingPreference(app);
        settings.createUserSettings(SURVEY_FORM, "Medium", false, false);
        Queue kept = queue(SURVEY_FORM, "1001", "E-7");
        queue(DC_FORM, "2001", "Balogun");
        // The newer entry's form was taken from the user: skipped and its rows removed; the other meets the empty balance.
        assertEquals("Insufficient balance, please top up your account.", upload());
        assertFalse(session.hasPaid());
        assertTrue(session.isActive());
        assertEquals("Insufficient balance", notified());
        assertEquals(SURVEY_FORM, settings.getSettings().get("formid"));
        // Only the kept entry remains; the entry for the taken form was deleted, not just marked.
        assertEquals(Arrays.asList(kept.getDateCollected()), dates(db.getDataDao().queryForAll()));
        // While hasPaid is false, the queue alarm must not start UploadService.
        new QueueReceiver().onReceive(app, new Intent(app, QueueReceiver.class));
        assertNull("no upload while unpaid", shadowOf(app).getNextStartedService());

        session.setHasPaid(true);
        settings.createUserSettings(DC_FORM, "Medium", false, false);
        queue(DC_FORM, "2001", "Oyingbo");
        // DC_FORM is now the chosen form and has been taken from the user, so formid is reset and
        // the new entry deleted.
        assertEquals("You have been unassigned from this project, Kindly refresh", upload());
        assertEquals(-1, settings.getSettings().get("formid"));
        assertEquals("the chosen form was taken", "Retracted", notified());
        assertEquals(Arrays.asList(kept.getDateCollected()), dates(db.getDataDao().queryForAll()));

        session.createUserLoginSession("inactive", "inactive123", "Ike Inactive", 2);
        assertEquals("expired", upload());
        assertFalse(session.isActive());
        assertEquals("Account Inactive", notified());
        // For an expired account the kept entry stays queued as ALL_FAILED for a later run.
        assertEquals(Queue.ALL_FAILED, status(kept));
    }

    @Test
    public void mediaFailuresLeaveResumeMarkersAndMissingFilesAreDropped() throws Exception {
        // Backend records are compared against this starting count, not against zero.
        int before = backend.getEntries(USER, DC_FORM).size();
        // Oldest first, so sent last; a form with two photo fields whose files are gone from the device.
        Queue missing = queue(DC_FORM, "2001", "Ketu", "2011", "d1.jpg", "2014", "d2.jpg", "2012", "d.mp3");
        Queue both = queue(DC_FORM, "2011", "a.jpg", "2012", "a.mp3");
        Queue photo = queue(DC_FORM, "2011", "b.jpg");
        Queue audio = queue(DC_FORM, "2011", "c.jpg", "2012", "c.mp3");
        // queue wrote these files, so deleting them leaves their media rows pointing at files that
        // are gone.
        for (String name : new String[]{"d1.jpg", "d2.jpg", "d.mp3"}) assertTrue(local(name).delete());
        // S3 refuses a key that is a folder in the stand-in's store.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.mp3"}) assertTrue(new File(s3Object(name), "x").mkdirs());

        // expected[i] is the status entries[i] must reach; the entry whose files were deleted is
        // expected to end ALL_SENT.
        int[] expected = {Queue.IMAGE_FAILED_AUDIO, Queue.IMAGE_FAILED_ONLY, Queue.AUDIO_FAILED_ONLY, Queue.ALL_SENT};
        Queue[] entries = {both, photo, audio, missing};
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The predicate runs on every poll, so the network drops only once all four statuses
        // match, and the broadcast is still awaited after that.
        upload(() -> {
            // Wait for every marker, then go offline.
            for (int i = 0; i < entries.length; i++) if (status(entries[i]) != expected[i]) return false;
            shadowOf(cm).setActiveNetworkInfo(null);
            return true;
        });
        // All four entries reached the backend even though some of their media failed.
        assertEquals(before + 4, backend.getEntries(USER, DC_FORM).size());
        JSONObject sent = last(USER, DC_FORM);
        assertEquals("Ketu", sent.getString("2001"));
        // Fields whose files were missing are left out of the sent record.
        assertFalse(sent.has("2011") || sent.has("2014") || sent.has("2012"));
        // Sent media are marked; the rows of files gone from the device stay unmarked.
        assertEquals(Arrays.asList("d1.jpg", "d2.jpg", "a.jpg", "b.jpg"), new DatabaseManager(app).getFailedMedia("image"));
        assertEquals(Arrays.asList("d.mp3", "a.mp3", "c.mp3"), new DatabaseManager(app).getFailedMedia("audio"));

        // Removing the blocking folders lets the same keys be written on the next run.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.mp3"}) {
            new File(s3Object(name), "x").delete();
            s3Object(name).delete();
        }
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the second run must send only the outstanding media and report full
        // success.
        assertEquals(OK, upload());
        for (Queue q : entries) assertEquals(Queue.ALL_SENT, status(q));
        assertEquals("resumed entries are not sent again", before + 4, backend.getEntries(USER, DC_FORM).size());
        for (String name : new String[]{"a.jpg", "a.mp3", "b.jpg", "c.jpg", "c.mp3"}) assertTrue(name, s3Object(name).isFile());
    }

    @Test
    public void anEntryTheServerRefusesEndsTheRunWhileOnline() throws Exception {
        Queue sent = queue(DC_FORM, "2001", "Ketu");
        Queue refused = queue(DC_FORM, "2001", "Oyingbo", "latitude", ""); // no position: the backend refuses it
        // The refused entry ends the run with this message, while the older entry was already
        // sent.
        assertEquals("Unable to submit...saving form data in queue", upload());
        assertEquals(Queue.ALL_SENT, status(sent));
        assertEquals(Queue.ALL_FAILED, status(refused));
    }

    @Test
    public void quotesAndBackslashesAreSentAsTyped() throws Exception {
        // Quotes, backslashes and a slash must reach the backend unchanged through JSON building
        // and upload.
        queue(DC_FORM, "2001", "Stall \"B\" 4\\5 / Ketu", "2011", "IMG_2.jpg");
        assertEquals(OK, upload());
        assertEquals("Stall \"B\" 4\\5 / Ketu", last(USER, DC_FORM).getString("2001"));
    }

    @Test
    public void aSecondStartWhileUploadingLeavesTheRunAlone() throws Exception {
        int before = backend.getEntries(USER, DC_FORM).size();
        Queue q = queue(DC_FORM, "2001", "Ketu");
        new QueueReceiver().onReceive(app, new Intent(app, QueueReceiver.class));
        // Two start commands reach one service instance; the second must not begin another pass,
        // so exactly one message and one new backend entry result.
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        waitUntil("the upload's broadcast", () -> !messages.isEmpty());
        assertEquals(Arrays.asList(OK), messages);
        assertEquals(Queue.ALL_SENT, status(q));
        assertEquals(before + 1, backend.getEntries(USER, DC_FORM).size());
    }

    private String upload() throws Exception {
        return upload(() -> true);
    }

    /** Fires the queue alarm, runs the UploadService it starts and returns the broadcast result. */
    private String upload(BooleanSupplier meanwhile) throws Exception {
        // Index of the message this run will broadcast; earlier messages are skipped.
        int count = messages.size();
        new QueueReceiver().onReceive(app, new Intent(app, QueueReceiver.class));
        // Takes the next started service, so a start left over from earlier in the same test would
        // be picked up instead.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("UploadService started", started);
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        // meanwhile is checked before the message count, so its side effects run on every poll
        // until it returns true.
        waitUntil("the upload's broadcast", () -> meanwhile.getAsBoolean() && messages.size() > count);
        return messages.get(count);
    }

    /** An entry as ConfirmActivity queues it, with a MediaModel row and a file for each photo and audio. */
    private Queue queue(int formId, String... fields) throws Exception {
        // Position, user and Date are set first, so a later field with the same key replaces them,
        // as the refused entry's empty latitude does.
        JSONObject json = new JSONObject().put("latitude", "6.5244").put("longitude", "3.3792")
                .put("User", FULL_NAME).put("Date", "" + time);
        for (int i = 0; i < fields.length; i += 2) {
            json.put(fields[i], fields[i + 1]);
            // Only values ending in .jpg or .mp3 get a file and a MediaModel row; any other value
            // is a plain field.
            boolean image = fields[i + 1].endsWith(".jpg");
            if (!image && !fields[i + 1].endsWith(".mp3")) continue;
            File file = local(fields[i + 1]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("bytes of " + file.getName()).getBytes());
            MediaModel media = new MediaModel();
            media.setMediaPath(fields[i + 1]);
            media.setStatus(0);
            media.setMediaType(image ? "image" : "audio");
            db.getMediaDao().createOrUpdate(media);
        }
        Queue q = new Queue();
        q.setFormId(formId);
        q.setMetaData("{\"formid\":" + formId + "}");
        // Queued as ALL_FAILED, the status the upload run picks up as unsent.
        q.setStatus(Queue.ALL_FAILED);
        q.setJsonString(json.toString());
        q.setDateCollected(new Date(time += 60_000));
        db.getDataDao().create(q);
        return q;
    }

    private int status(Queue q) {
        try {
            // Re-reads the row by id, since the service updates the database and not this object.
            return db.getDataDao().queryForSameId(q).getStatus();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject last(String user, int form) throws Exception {
        List<JsonNode> entries = backend.getEntries(user, form);
        // The data object of the backend's newest record for that user and form.
        return new JSONObject(entries.get(entries.size() - 1).get("data").toString());
    }

    private static File local(String name) {
        // Picks the image or audio folder by extension, matching where queue wrote the file.
        return new File(name.endsWith(".jpg") ? UtilHelper.imagePath() : UtilHelper.audioPath(), name);
    }

    private File s3Object(String key) {
        // The bucket name from the app's resources is the folder under s3 that holds uploaded
        // keys.
        return new File(new File(s3, app.getString(com.dorravio.mobile.R.string.bucket)), key);
    }

    private String notified() {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Text of the first notification shown, or null when none was shown.
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<Date> dates(List<Queue> queues) {
        List<Date> out = new ArrayList<>();
        for (Queue q : queues) out.add(q.getDateCollected());
        return out;
    }

}
