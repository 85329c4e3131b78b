package com.dratatra.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.view.adapter.NoteListCursorAdapter;

/**
 * List out all notes and their titles in the DB, this is a general note list. We don't link it
 * specifically to a location.
 */
public class ListNotes extends ListActivity {

  /**
   * Set in fillData during onCreate, which always runs before onResume dereferences it.
   */
  SimpleCursorAdapter notes;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notes_list);

    NotesDbAdapter mDbHelper = GlobalStore.getInstance().getNotesDb();
    Cursor notesCursor = null;

    // Without a known location the notes come unordered. Otherwise they are sorted by distance
    // from the latest fix.
    Location loc =GlobalStore.getInstance().getLocPeer().getLocation();

    if (loc == null) {
      notesCursor = mDbHelper.fetchAllNotes();
    } else {
      notesCursor = mDbHelper.fetchAllNotesOrderByDistence(loc.getLatitude(), loc.getLongitude());
    }
    fillData(notesCursor, mDbHelper);

  }

  @Override
  protected void onResume() {
    super.onResume();
    notes.notifyDataSetChanged();
    FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LIST_AVATARS.name());
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, FlurryPeer.KEY);
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  private void fillData(Cursor notesCursor, NotesDbAdapter mDbHelper) {
    // Manage the notes cursor and create the item list
    startManagingCursor(notesCursor);

    // from and to pair by position: "title" fills R.id.title and "body" fills R.id.comment. Both
    // arrays must keep the same length and order.
    String[] from = new String[] { "title", "body" };
    int[] to = new int[] { R.id.title, R.id.comment };

    // Now create a cursor adapter and set it to display using our row
    notes = new NoteListCursorAdapter(this, mDbHelper, R.layout.notes_row, notesCursor,
        from, to);
    setListAdapter(notes);
  }

  /**
   * Capture click events and display the next screen for the selected note that represents the
   * location.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    Intent intent = new Intent();
    intent.setClass(this, DisplayAction.class);
    // id is the row id of the clicked row, passed under "_id" so DisplayAction can load that note.
    intent.putExtra("_id", id);
    intent.putExtra(Constants.IntentKey.State.name(), Constants.State.LIST_NOTES);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handle;
    // Back reopens AugRealityActivity and finishes this list. Returning true consumes the key, so
    // the default back handling never runs.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      setResult(RESULT_OK);
      Intent i = new Intent(this, AugRealityActivity.class);
      startActivity(i);
      finish();
      handle = true;
    } else {
      handle = super.onKeyDown(keyCode, event);
    }
    return handle;
  }
}
