/*
 * Builds the form screen and the entry-details screen from the backend's form data, then checks
 * three field behaviours. These are the input type each text box gets, that a recording whose file
 * cannot be played can still be replaced, and that a failed playback does not leave the details
 * player reporting itself busy. openForm logs in, picks a project and opens the form through the
 * add button; field picks a field view out of the form holder.
 */
package com.dorravio.mobile.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.EntryDisplayActivity;
import com.dorravio.mobile.activity.FormActivity;
import com.dorravio.mobile.util.UtilHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The form's text and audio fields and the entry details' audio player, as their screens build them. */
public class FieldComponentsTest extends HostTestBase {

    @Test
    public void textBoxesAreTextFieldsOfTheirKind() throws Exception {
        FormActivity f = openForm();
        // Field 0 is multi-line text and field 10 is an email field, while a TextBox built from
        // the context alone falls back to plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, ((TextBox) field(f, 0)).getMyEditText().getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((TextBox) field(f, 10)).getMyEditText().getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, new TextBox(f).getMyEditText().getInputType());
    }

    @Test
    public void aRecordingThatWontPlayCanBeRecordedAgain() throws Exception {
        AudioView audio = (AudioView) field(openForm(), 12);
        audio.findViewById(R.id.start).performClick();
        audio.findViewById(R.id.start).performClick();
        // The shadowed recorder writes nothing; these bytes are no audio the player can prepare.
        Files.write(new File(audio.getOutputFile()).toPath(), new byte[]{1, 2, 3});
        audio.findViewById(R.id.play).performClick();
        // After the failed play, start must still respond and ask before replacing the file rather
        // than stay locked.
        audio.findViewById(R.id.start).performClick();
        assertTrue(latestDialogText().contains("Overwrite Recording?"));
    }

    @Test
    public void aRecordingThatWontPlayLeavesThePlayerReadyToPlayAgain() throws Exception {
        logIn();
        File audio = new File(UtilHelper.audioPath());
        audio.mkdirs();
        Files.write(new File(audio, "comment.mp3").toPath(), new byte[]{1, 2, 3});
        // The entry is shown with the second form in the backend's data file, whose field 2012
        // holds the audio file name written above.
        String form = new JSONObject(Files.readString(new File("stubs/backend/data.json").toPath()))
                .getJSONArray("forms").getJSONObject(1).getJSONObject("form").toString();
        String data = "{\"2012\":\"comment.mp3\",\"latitude\":\"6.45\",\"longitude\":\"3.39\",\"User\":\"Ada Demo\",\"Date\":\""
                + System.currentTimeMillis() + "\"}";
        EntryDisplayActivity details = open(EntryDisplayActivity.class,
                new Intent(app, EntryDisplayActivity.class).putExtra("form", form).putExtra("data", data));
        // Idling lets the list lay out its rows so the audio player can be found among them.
        shadowOf(Looper.getMainLooper()).idle();
        ListView fields = details.findViewById(R.id.job_recycler_view);
        View play = null;
        // Every row has an audio_player view, but only the audio field's is visible. If no row
        // shows one, play stays null and the click below throws.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View player = fields.getChildAt(i).findViewById(R.id.audio_player);
            if (player.getVisibility() == View.VISIBLE) play = player.findViewById(R.id.play);
        }
        play.performClick();
        play.performClick();
        // A second click after a failed prepare must try again rather than report the audio as
        // already playing.
        assertNotEquals("Audio Already Playing", ShadowToast.getTextOfLatestToast());
    }

    private FormActivity openForm() throws Exception {
        logIn();
        chooseProject("Market Prices").findViewById(R.id.fab).performClick();
        return next(FormActivity.class);
    }

    /** The i-th field of the form: each one follows its name. */
    private static View field(FormActivity f, int i) {
        // Children alternate between a name and its field, so field 0 is child 1 and field 10 is
        // child 21.
        return ((ViewGroup) f.findViewById(R.id.formholder)).getChildAt(2 * i + 1);
    }
}
