/*
 * Checks ListNotes with two notes plus the welcome avatar from Host.started. Rows must be ordered
 * nearest first from the set location. A tap on a row starts DisplayAction on that note with State
 * 1, and Back starts AugRealityActivity and finishes the list.
 */
package com.dratatra.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.ListNotes;
import com.dratatra.db.NotesDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notes list, opened as the AR screen's List button opens it. */
@RunWith(RobolectricTestRunner.class)
public class ListNotesTest {

    @Test
    public void listsNearestFirstOpensATappedNoteAndBackReturnsToTheArScreen() {
        Host.started(); // here at 51.5, -0.1; the welcome avatar at 0, 0
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        db.createNote("far", "far away", 52.0, -0.1, 0, "en", null);
        // From 51.5, -0.1, near is about 111 m north, far about 55.6 km north, and the welcome
        // avatar at 0, 0 thousands of kilometres away. Hence the expected order near, far,
        // Welcome.
        long near = db.createNote("near", "close by", 51.501, -0.1, 0, "en", null);

        ListNotes list = Robolectric.buildActivity(ListNotes.class).setup().get();
        ListView view = list.getListView();
        ListAdapter rows = view.getAdapter();
        String shown = "";
        for (int i = 0; i < rows.getCount(); i++)
            shown += ((TextView) rows.getView(i, null, view).findViewById(R.id.title)).getText() + " ";
        assertEquals("near far Welcome ", shown);
        assertEquals("close by", ((TextView) rows.getView(0, null, view).findViewById(R.id.comment)).getText().toString());

        shadowOf(view).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DisplayAction.class.getName(), open.getComponent().getClassName());
        assertEquals(near, open.getLongExtra("_id", -1));
        // State 1 marks the note screen as opened from the list, so its Back returns to the list.
        assertEquals(1, open.getIntExtra("State", -1));

        Host.back(list);
        assertEquals(AugRealityActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
