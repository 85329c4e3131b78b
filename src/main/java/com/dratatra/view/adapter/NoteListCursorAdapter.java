package com.dratatra.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.dratatra.db.NotesDbAdapter;

/**
 * Rows of the notes list: each column in from is shown in the view with the matching id in to,
 * e.g. the title and body in a notes_row. Rows keep the cursor's order, so a cursor sorted by
 * distance lists the nearest note first.
 */
public class NoteListCursorAdapter extends SimpleCursorAdapter {

	/**
	 * dbHelper is the database the cursor came from; the rows need nothing more from it.
	 */
	public NoteListCursorAdapter(Context context, NotesDbAdapter dbHelper, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
