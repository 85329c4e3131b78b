/*
 * Exercises NotesDbAdapter through the instance GlobalStore holds: a note's create, fetch, update
 * and delete round trip, ordering by distance from a point, bounding-box filtering, and deleting a
 * face. Each test adds its own rows and reads columns by their key names.
 */
package com.dratatra.db;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.dratatra.activity.GlobalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notes database as GlobalStore opens it. */
@RunWith(RobolectricTestRunner.class)
public class NotesDbAdapterTest {

    private static String title(Cursor c) {
        // Looks the column up by name, so the test doesn't depend on column order.
        return c.getString(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_NOTES_TITLE));
    }

    @Test
    public void createsFetchesUpdatesAndDeletesNotes() {
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        long id = db.createNote("Hello", "See http://x.org #fun", 51.5, -0.1, 0, "en", null);
        // A positive id means the insert went through.
        assertTrue(id > 0);

        Cursor c = db.fetchNote(id);
        assertEquals("Hello", title(c));
        assertEquals("en", c.getString(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_NOTES_LANG)));
        c.close();

        // updateNote returns true once a row has changed.
        assertTrue(db.updateNote(id, "Bye", "text", 0, "fr", "/rec.3gp"));
        c = db.fetchNote(id);
        assertEquals("Bye", title(c));
        assertEquals("/rec.3gp", c.getString(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_NOTES_RECPATH)));
        c.close();

        assertTrue(db.deleteNote(id));
        // After the delete, fetchNote gives null and a second delete returns false.
        assertNull(db.fetchNote(id));
        assertFalse(db.deleteNote(id));
    }

    @Test
    public void ordersByDistanceAndFiltersByBoundingBox() {
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        db.createNote("far", "", 52.0, 0.0, 0, "en", null);
        db.createNote("near", "", 51.501, -0.1, 0, "en", null);
        db.createNote("middle", "", 51.6, -0.1, 0, "en", null);

        // From 51.5, -0.1 the near note lies 0.001 degrees away (about 110 m), the middle one 0.1
        // degrees (about 11 km), and the far one 0.5 degrees of latitude and 0.1 of longitude
        // away.
        Cursor c = db.fetchAllNotesOrderByDistence(51.5, -0.1);
        StringBuilder order = new StringBuilder();
        while (c.moveToNext())
            order.append(title(c)).append(' ');
        c.close();
        // startsWith leaves room for rows that come after these three.
        assertTrue(order.toString(), order.toString().startsWith("near middle far "));

        // The box from 51.4, -0.2 to 51.7, 0.0 holds near and middle; far at 52.0 lies outside it.
        c = db.fetchAllNotesInBoundingBox(51.4, -0.2, 51.7, 0.0);
        assertEquals(2, c.getCount());
        c.close();
        // corners the wrong way round give nothing
        c = db.fetchAllNotesInBoundingBox(51.7, 0.0, 51.4, -0.2);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deletesAFaceOnce() {
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        long face = db.createFace("large.png", "thumb.png", .3f, .5f, .7f, .5f, .3f, .7f, .4f, .1f);
        assertTrue(db.deleteFace(face));
        // Deleting the same face again returns false.
        assertFalse(db.deleteFace(face));
    }
}
