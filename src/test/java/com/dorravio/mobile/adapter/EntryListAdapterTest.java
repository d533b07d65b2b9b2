/*
 * Checks that the entry list's filter works from the full list: a narrower query keeps one row,
 * and a broader query run afterwards brings back the row it hid.
 */
package com.dorravio.mobile.adapter;

import static org.junit.Assert.assertEquals;

import com.dorravio.mobile.HostTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The entry list's search, on the adapter the list screen gives it. */
public class EntryListAdapterTest extends HostTestBase {

    @Test
    public void aShorterSearchFindsWhatTheLongerOneLeftOut() throws Exception {
        MyEntryListAdapterRe adapter = new MyEntryListAdapterRe(new ArrayList<>(Arrays.asList(
                "{\"1002\":\"Kemi Ogun\",\"statusQueueCheck\":4}", "{\"1002\":\"Kemal Ade\",\"statusQueueCheck\":4}")));
        search(adapter, "Kemi");
        assertEquals(1, adapter.getItemCount());
        search(adapter, "Kem");
        assertEquals(2, adapter.getItemCount());
    }

    private static void search(MyEntryListAdapterRe adapter, String query) throws Exception {
        boolean[] done = {false};
        // The filter finishes off the calling thread and reports through the listener, so the
        // one-element array lets the lambda set the flag that waitUntil polls.
        adapter.getFilter().filter(query, count -> done[0] = true);
        waitUntil("the search", () -> done[0]);
    }
}
