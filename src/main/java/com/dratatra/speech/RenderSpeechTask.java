package com.dratatra.speech;

import android.database.Cursor;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class RenderSpeechTask implements Runnable, TextToSpeech.OnUtteranceCompletedListener {


    /**
     * Fixed at class load; a note renders to SPEECH_DIR + "audio" + id + ".wav", e.g. audio42.wav
     * for note 42.
     */
    public static final String SPEECH_DIR = Environment.getExternalStorageDirectory() + "/data/com.dratatra/";

    public static final String AUDIO_PREFIX = "audio";
    public static final  String AUDIO_SUFFIX = ".wav";

    RenderSpeechData data;

    NotesDbAdapter mDbHelper;

    RenderSpeechService speechService;

   /**
    * A hash map of parameters for the individual renderer 
    * (mainly to identify which utterance is complete)
    */
   HashMap<String, String> myHashRender = new HashMap<String, String>();

   String text;

   /**
    * Set when the current utterance completes, which may come before run() starts waiting for it.
    */
   boolean rendered;

    public RenderSpeechTask(RenderSpeechService service) {
	    speechService = service;
	    mDbHelper = GlobalStore.getInstance().getNotesDb();
    }

	/*
	 * Try and fetch a note off the queue and fork it off to a TTS for processing.
	 * The thread then has to wait for a response from tts on any given utterance.
	 * Note, this task does NOT use the queuing mechanism of the TTS. We do this
	 * so we only use up a semi-limited resource (utteranceIDs) when we're actually
	 * ready for them. We also need to process them one at a time as we have no means
	 * to identify which utteranceID has just been completed. However, in this case, 
	 * we may as well ensure the TTS engine isn't in a queue state (in sync with this 
	 * task) so we pause this task until the completed task has been flagged as complete.
	 */
	public void run() {

		try {
			while (true) {
				// Get a note off the queue.
				// Blocks until one becomes available or thread is asked to quit
				data = speechService.jobs.take();
				// Ends the loop for good: TTS not ready, or a negative id queued to stop the
				// thread.
				if (!speechService.ttsReady || data.id < 0)
					return;
				
				// Get the note to render
				Cursor note = mDbHelper.fetchNote(data.id);
				if (note != null) {

					// may be null, throwing off everything! 
					text = note.getString(note.getColumnIndexOrThrow("ttsbody"));

					// Get the note language
					String lang = note.getString(note.getColumnIndexOrThrow("lang"));

					// Both columns are read before closing, as the cursor is unusable afterwards.
					note.close(); // Don't need the DB anymore

					// Assemble the filename to store this note as
					String filename = SPEECH_DIR + AUDIO_PREFIX + data.id + AUDIO_SUFFIX;

					// If it already exists, kill it
					File sfile = new File(filename);
					// Any earlier rendering of this note is removed before synthesizing again.
					if (sfile.exists()) {
						sfile.delete();
					}

					speechService.getTTS().setOnUtteranceCompletedListener(this);

					// Use the note's language, falling back to English
					Locale languageLocale;
					if (lang != null) {
						languageLocale = new Locale(lang);
					} else {
						languageLocale = Locale.ENGLISH;
					}
					speechService.getTTS().setLanguage(languageLocale);

					// The note text is the utterance id, and onUtteranceCompleted compares against
					// the text field, so text must stay unchanged until the wait below ends.
					myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text); // If we don't do this, we cannot get the response from the tts

					rendered = false;
					int ret = speechService.getTTS().synthesizeToFile(text, myHashRender, filename);

					// Wait only when synthesis was accepted; onUtteranceCompleted sets rendered and
					// notifies, so one job runs at a time.
					if (ret == TextToSpeech.SUCCESS) {
						// wait for a response from the tts
						synchronized (this) {
							while (!rendered)
								this.wait();
						}
					}

				}
			}
		} catch (InterruptedException e) {}
	}


	/*
	 * When a successful job is complete, call back here to record on the DB
	 * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Runs on a TTS callback thread; completions whose id differs from the current text are
		// ignored and do not wake run().
		if (utteranceId.equals(text)) {
			// TODO: Could do this via a URI instead
			Cursor c = mDbHelper.fetchNote(data.id);
			if (c != null) {
				int flags = c.getInt(c.getColumnIndexOrThrow("flags"));
				// Bit 0 of flags means speech rendered; the other bits are kept.
				flags |= NotesDbAdapter.NOTE_FLAG_SYNTH; // mark the speech as rendered
				c.close();
				mDbHelper.updateNoteFlags(data.id, flags);
			}
			// Wakes run(), which waits on this same object.
			synchronized (this) {
				rendered = true;
				this.notify();
			}
		}
	}
}
