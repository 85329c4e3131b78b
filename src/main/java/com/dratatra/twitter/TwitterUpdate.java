package com.dratatra.twitter;

import android.database.Cursor;

import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.speech.RenderSpeechService;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * A Twitter Connection
 * Fetches the latest message of a user and communicates the results to the database.
 */
public class TwitterUpdate {

    private Twitter twitter;
	private String screenName;
	private long noteId;
	private boolean error = false;

	public TwitterUpdate(long noteId, String screenName) {
		this.noteId = noteId;
		this.screenName = screenName;
		this.twitter = GlobalStore.getInstance().getTwitterFactory().getInstance();
	}

	/**
	 * Contact twitter, retrieve the last twitter message
	 * @return The server message or null in case of error
	 */
	public String updateStatus() {
		String comment = null;
		try {
			// Only the first status returned is used, as the user's latest message.
			ResponseList response = twitter.getUserTimeline(screenName);//get list
			if (response.size()>0) {
				Status status = (Status) response.get(0);
				comment = status.getText(); // eg: "testing!"
			}
		} catch(TwitterException e) {
			e.printStackTrace();
			error = true;
			// On any failure the note is left untouched and null is returned.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			return null;
		}
		NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
		// A missing or empty message only refreshes the note time and returns null.
		if (comment != null && !comment.equals("")) {
			// OK, we have a message, hurray!
			// If it differs from the existing note and we have a TTS, speak out the line

			Cursor note = db.fetchNote(noteId);
			// TODO: This may null throwing off everything!
			String last = note.getString(note.getColumnIndexOrThrow("body"));
			// Same text as stored: only the timestamp changes, and no new speech is queued.
			if (last != null && last.equals(comment))
				db.updateNoteTime(noteId); // Just poke the timestamp on the entry
			else {
				// The new text is stored before speech is queued. Speech is queued only when
				// GlobalStore holds a speech service.
				db.updateNoteComment(noteId, comment, null);
				RenderSpeechService rss = GlobalStore.getInstance().getSpeechService();
				if (rss != null)
					rss.renderSpeech(noteId);
			}
			note.close();
				
		} else {
			db.updateNoteTime(noteId);
			comment = null;
		}
		return comment;
	}
}
