/*
 * Exercises the speech rendering service that turns note text into audio files, using
 * Robolectric's TextToSpeech shadow as the engine. Notes are queued by id through renderSpeech,
 * either from a NoteEdit save, from TwitterUpdate, or directly. A render thread writes each note
 * to SPEECH_DIR/audio<id>.wav with synthesizeToFile, then waits. The test plays the device's part
 * by firing the init and utterance-done callbacks. After a note is done, its flags become 1 and
 * the next job starts. A negative id or destroying the service ends the thread.
 */
package com.dratatra.speech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.NoteEdit;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.twitter.TwitterUpdate;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * RenderSpeechService as GlobalStore binds it, with Robolectric's TextToSpeech as the engine: the
 * test fires the engine's init and utterance-completed callbacks as a device's engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderSpeechServiceTest {

    @Test
    public void rendersQueuedNotesOneAtATimeFlagsThemAndStopsOnANegativeId() throws Exception {
        // Idles the main looper so GlobalStore's binding of the service completes before
        // getSpeechService is read.
        shadowOf(Looper.getMainLooper()).idle();
        RenderSpeechService service = GlobalStore.getInstance().getSpeechService();
        ShadowTextToSpeech engine = shadowOf(service.getTTS());
        new File(RenderSpeechTask.SPEECH_DIR).mkdirs(); // made by start-up on a device
        // The engine counts as ready only after this init callback, which the test fires itself.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();

        // NoteEdit's save queues the new note (English by default)
        NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
        ((EditText) edit.findViewById(R.id.title)).setText("Hi");
        ((EditText) edit.findViewById(R.id.body)).setText("Hello @bob see http://x.org #fun");
        // The assertion after the save shows "@", "#" and the URL stripped from the text. The note
        // gets id 1 as the first row of the fresh database.
        edit.findViewById(R.id.save).performClick();
        waitRendered(service, engine, 1, "Hello bob see fun");
        assertEquals("en", engine.getCurrentLanguage().getLanguage());

        // TwitterUpdate's new text queues its note; it waits for the first one
        long tweeted = db.createNote("Amy", "old", 0, 0, 2, 1, "bee", "de", null);
        // A local HTTP server on a free port answers every path with one status. The proxy
        // properties route TwitterUpdate's request to it, and the finally block clears them and
        // stops the server.
        HttpServer twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        twitter.createContext("/", x -> {
            byte[] b = "[{\"id\":2,\"text\":\"Neu #heute\",\"created_at\":\"Mon Jan 03 10:00:00 +0000 2011\"}]".getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        twitter.start();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + twitter.getAddress().getPort());
            assertEquals("Neu #heute", new TwitterUpdate(tweeted, "amy").updateStatus());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            twitter.stop(0);
        }
        // Note 1's utterance is not yet done, so the tweeted note waits in jobs while the engine
        // still holds note 1's text.
        assertEquals(1, service.jobs.size());
        assertEquals("Hello bob see fun", engine.getLastSynthesizeToFileText());

        // Firing onDone with the utterance text releases the render thread, which flags note 1 and
        // goes on to render the German note.
        engine.getUtteranceProgressListener().onDone("Hello bob see fun");
        assertEquals(1, flags(db, 1));
        waitRendered(service, engine, tweeted, "Neu heute");
        assertEquals("de", engine.getCurrentLanguage().getLanguage());
        engine.getUtteranceProgressListener().onDone("Neu heute");
        assertEquals(1, flags(db, tweeted));

        // A negative id asks the render thread to end; the join waits at most 5 seconds.
        service.renderSpeech(-1);
        service.renderThread.join(5000);
        assertFalse(service.renderThread.isAlive());
    }

    @Test
    public void anUtteranceDoneBeforeTheThreadWaitsForItAndDestroyEndsTheThread() throws Exception {
        // Built directly rather than through GlobalStore, so this test owns the service's
        // lifecycle and can destroy it.
        ServiceController<RenderSpeechService> c = Robolectric.buildService(RenderSpeechService.class).create();
        RenderSpeechService service = c.get();
        ShadowTextToSpeech engine = shadowOf(service.getTTS());
        new File(RenderSpeechTask.SPEECH_DIR).mkdirs();
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();

        // the engine is done with the first note before the render thread starts to wait for it
        synchronized (service.renderTask) {
            // While the test holds renderTask's monitor, the render thread blocks on it after
            // synthesizing. onDone fires before the thread can start waiting, so this checks that
            // an early done is not lost.
            service.renderSpeech(db.createNote("A", "One", 0, 0, 0, "en", null));
            for (int i = 0; i < 1000 && !("One".equals(engine.getLastSynthesizeToFileText())
                    && service.renderThread.getState() == Thread.State.BLOCKED); i++)
                Thread.sleep(10);
            engine.getUtteranceProgressListener().onDone("One");
        }
        long second = db.createNote("B", "Two", 0, 0, 0, "en", null);
        // Rendering a second note shows that the thread went past the first one.
        service.renderSpeech(second);
        waitRendered(service, engine, second, "Two");

        // Destroying the service must also end the render thread.
        c.destroy();
        service.renderThread.join(5000);
        assertFalse(service.renderThread.isAlive());
    }

    /** Waits until the engine writes the note's file and the render thread waits for its end. */
    private static void waitRendered(RenderSpeechService service, ShadowTextToSpeech engine, long id, String text)
            throws InterruptedException {
        // Polls for up to 1000 × 10 ms, so 10 seconds, for the engine's last text and a WAITING
        // render thread. The file assertions run even if the loop runs out.
        for (int i = 0; i < 1000 && !(text.equals(engine.getLastSynthesizeToFileText())
                && service.renderThread.getState() == Thread.State.WAITING); i++) {
            Thread.sleep(10);
        }
        // The expected path is SPEECH_DIR followed by audio<id>.wav, for example audio1.wav for
        // note 1.
        assertEquals(new File(RenderSpeechTask.SPEECH_DIR + "audio" + id + ".wav"), engine.getLastSynthesizeToFile());
        assertTrue(engine.getLastSynthesizeToFile().exists());
    }

    /**
     * Uses fetchNote's cursor without moving it, so it relies on that cursor already being on the
     * note's row.
     */
    private static int flags(NotesDbAdapter db, long id) {
        Cursor c = db.fetchNote(id);
        int flags = c.getInt(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_NOTES_FLAGS));
        c.close();
        return flags;
    }
}
