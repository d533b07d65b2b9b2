/*
 * Tests of the entry details screen, opened by tapping the first row of the Market Prices entry
 * list. The first writes a small JPEG and a three-byte audio file into the app's media folders. It
 * queues an entry naming them, then checks the date header and each field's row, keyed by display
 * name. The second stores a sent entry that has no "User" field and checks that the header still
 * shows its date. It builds the screen from the started Intent and pauses it.
 */
package com.dorravio.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A tapped row of the entry list opens the entry's details. */
public class EntryDisplayTest extends HostTestBase {

    @Test
    public void showsTheFieldsByNameWithPhotoThumbnailAndAudioPlayer() throws Exception {
        logIn();
        // The entry stores only file names, so the files are created in the app's own image and
        // audio folders where the screen looks them up.
        File images = new File(UtilHelper.imagePath()), audio = new File(UtilHelper.audioPath());
        images.mkdirs();
        audio.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "stall.jpg"))) {
            // A real 60x80 JPEG is written so the photo row has an image to decode into its
            // thumbnail.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Three bytes are enough here, since only the player's visibility is checked, not
        // playback.
        Files.write(new File(audio, "comment.mp3").toPath(), new byte[]{1, 2, 3});
        long date = System.currentTimeMillis();
        // The fields string ends in a comma because queue appends the location, user and date
        // after it.
        EntryListTest.queue(app, DC_FORM, date,
                "\"2001\":\"Balogun Market\",\"2004\":\"1250\",\"2011\":\"stall.jpg\",\"2012\":\"comment.mp3\",");

        EntryListTest.tap(EntryListTest.rows(chooseProject("Market Prices")), 0);
        EntryDisplayActivity details = next(EntryDisplayActivity.class);
        // Pending main-looper work runs before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The header is the entry's millisecond date formatted by dateResolver.
        assertEquals(UtilHelper.dateResolver("" + date), ((TextView) details.findViewById(R.id.confirmtxt)).getText().toString());
        ListView fields = details.findViewById(R.id.job_recycler_view);
        // Four rows, one for each answered field (2001, 2004, 2011, 2012); the location, "User"
        // and "Date" keys get none.
        assertEquals(4, fields.getCount());
        Map<String, View> byName = new HashMap<>();
        // Rows are collected by their name text, so the checks below do not depend on row order.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            byName.put(((TextView) row.findViewById(R.id.tvName)).getText().toString(), row);
        }
        assertEquals("Balogun Market", ((TextView) byName.get("Market name").findViewById(R.id.tvHome)).getText().toString());
        assertEquals("1250", ((TextView) byName.get("Price per kg (NGN)").findViewById(R.id.tvHome)).getText().toString());
        View photo = byName.get("Stall photo");
        assertEquals(View.VISIBLE, photo.findViewById(R.id.thumbnail).getVisibility());
        assertNotNull(((ImageView) photo.findViewById(R.id.thumbnail)).getDrawable());
        // A media row shows its thumbnail or player in place of the plain value text.
        assertEquals(View.GONE, photo.findViewById(R.id.tvHome).getVisibility());
        View recording = byName.get("Trader comment");
        assertEquals(View.VISIBLE, recording.findViewById(R.id.audio_player).getVisibility());
        assertEquals(View.GONE, recording.findViewById(R.id.tvHome).getVisibility());
    }

    @Test
    public void anEntryWithoutItsUserShowsItsDateAndPauses() throws Exception {
        logIn();
        long date = System.currentTimeMillis();
        Queue q = new Queue(); // as a downloaded entry made without the app's "User" field is stored
        q.setFormId(DC_FORM);
        // ALL_SENT marks the row as already uploaded, unlike the ALL_FAILED rows queue writes.
        q.setStatus(Queue.ALL_SENT);
        q.setDateCollected(new Date(date));
        q.setJsonString("{\"2001\":\"Balogun Market\",\"latitude\":\"6.45\",\"longitude\":\"3.39\",\"Date\":\"" + date + "\"}");
        OpenHelperManager.getHelper(app, FormDbHelper.class).getDataDao().create(q);
        // Each getHelper is paired with a releaseHelper.
        OpenHelperManager.releaseHelper();

        EntryListTest.tap(EntryListTest.rows(chooseProject("Market Prices")), 0);
        // started takes the tap's Intent without opening it, so the screen can be built here, set
        // up and paused.
        EntryDisplayActivity details = Robolectric.buildActivity(EntryDisplayActivity.class, EntryListTest.started(app)).setup().pause().get();
        assertEquals(UtilHelper.dateResolver("" + date), ((TextView) details.findViewById(R.id.confirmtxt)).getText().toString());
    }
}
