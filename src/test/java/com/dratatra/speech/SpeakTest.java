/*
 * Drives the AR screen's Speak button through its fallbacks in order. A voice recording plays
 * first. Otherwise the rendered wav plays when the note's flag is 1, a missing wav clears the flag
 * and falls to live TTS in the note's locale, and with no locale the note screen opens. The setup
 * stands in for a finished start-up: models, a location, a face note with a recording, a follow
 * row, and the scene made live. The device side uses shadow sensors, media players that report 500
 * ms, and a TTS engine the test initializes. GeoDrawable.getSpeakingFace shows whether an avatar
 * is speaking.
 */
package com.dratatra.speech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.geo.GeoUpdater;
import com.dratatra.view.gl.GeoDrawable;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The AR screen's Speak button on the avatar the renderer selects. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {

    @Test
    public void speaksRecordingElseRenderedFileElseLiveTtsElseOpensTheNote() throws Exception {
        // start-up done: models loaded, a location, a face avatar followed straight ahead
        GlobalStore app = GlobalStore.getInstance();
        app.loadModels(name -> { });
        app.getLocPeer().setLocation(51.5, -0.1);
        NotesDbAdapter db = app.getNotesDb();
        // A face row that the note refers to, so the avatar is drawn as a face.
        long face = db.createFace("/f.png", "/t.png", .36f, .37f, .7f, .38f, .34f, .69f, .36f, .15f);
        new File(RenderSpeechTask.SPEECH_DIR).mkdirs(); // made by start-up on a device
        File rec = new File(RenderSpeechTask.SPEECH_DIR + "audio123.3gp");
        // An empty file is enough for the recording to exist.
        new FileWriter(rec).close();
        // The last argument is the recording path, and "en" is the locale live TTS will use.
        long id = db.createNote("Amy", "Hello there", 0, 0, 2, face, "bee", "en", rec.getPath());
        db.createFollow(id, 5.0, 0.0);
        // Flag 1 marks the note as rendered, while its wav is deleted next, so the recording
        // branch must win.
        db.updateNoteFlags(id, 1);
        File audio = new File(RenderSpeechTask.SPEECH_DIR + "audio" + id + ".wav");
        audio.delete();
        // Building the geo items and making them live puts the avatar into the scene the renderer
        // selects from.
        new GeoUpdater().updateGeo();
        app.getLocPeer().makePendingLive();
        app.setInitalChecksDone(true);

        // the device: sensors facing north, media that plays for half a second, a TTS engine
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Every media source reports 500 ms, so idling the looper for one second runs any playback
        // to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player's shadow is collected, and played() counts those given a data
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ActivityController<AugRealityActivity> screen = Robolectric.buildActivity(AugRealityActivity.class).setup();
        ShadowActivity shadowScreen = shadowOf(screen.get());
        // The screen first starts the voice data check; answering PASS creates the engine, whose
        // init the test then fires.
        Intent check = shadowScreen.getNextStartedActivity();
        shadowScreen.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Repeated accelerometer and magnetic readings give the screen an orientation, after which
        // the renderer selects the followed avatar.
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0.1f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, 20, -40}).build());
        }
        GeoDrawable selected = GeoDrawable.getSelected();
        assertEquals(id, selected.getKey());
        View speak = screen.get().findViewById(R.id.speakbt);

        // the recording wins over the rendered flag (whose file is missing)
        speak.performClick();
        // The recording plays in one player and the avatar is speaking. A second click while
        // speaking starts no new player, and after one second speaking ends with the flag
        // unchanged and nothing spoken by TTS.
        assertEquals(1, played(players));
        assertSame(selected, GeoDrawable.getSpeakingFace());
        speak.performClick();
        assertEquals(1, played(players));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(GeoDrawable.getSpeakingFace());
        assertEquals(1, flags(db, id));
        assertNull(engine.getLastSpokenText());

        // else the rendered file
        selected.setVoiceRecording(null);
        // With the recording cleared and the wav present, the rendered file plays in a second
        // player.
        new FileWriter(audio).close();
        speak.performClick();
        assertEquals(2, played(players));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(GeoDrawable.getSpeakingFace());

        // a missing file clears the flag and falls through to live TTS in the note's language
        audio.delete();
        // The wav is missing now, so the click resets the flag to 0, starts no player and speaks
        // the body in English.
        speak.performClick();
        assertEquals(0, flags(db, id));
        assertEquals(2, played(players));
        assertEquals("Hello there", engine.getLastSpokenText());
        assertEquals("en", engine.getCurrentLanguage().getLanguage());
        assertSame(selected, GeoDrawable.getSpeakingFace());
        // A click while TTS speaks queues nothing more, and idling the looper ends the speaking
        // state.
        speak.performClick();
        assertEquals(1, engine.getSpokenTextList().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GeoDrawable.getSpeakingFace());

        // without a language the note screen opens
        selected.setLocale(null);
        // With no locale the button opens DisplayAction for the note's id instead of speaking.
        speak.performClick();
        Intent note = shadowScreen.getNextStartedActivity();
        assertEquals(DisplayAction.class.getName(), note.getComponent().getClassName());
        assertEquals(id, note.getLongExtra("_id", 0));

        // speaking stops when the screen pauses
        selected.setLocale(Locale.ENGLISH);
        speak.performClick();
        assertSame(selected, GeoDrawable.getSpeakingFace());
        // Pausing the screen ends speaking at once.
        screen.pause();
        assertNull(GeoDrawable.getSpeakingFace());
        rec.delete();
    }

    /**
     * Counts players that were given a file to play; created players without a data source are not
     * counted.
     */
    private static int played(List<ShadowMediaPlayer> players) {
        int n = 0;
        for (ShadowMediaPlayer p : players) {
            if (p.getDataSource() != null) n++;
        }
        return n;
    }

    /**
     * Like the speech service test's helper, it reads fetchNote's cursor without moving it, so it
     * relies on the cursor already being on the row.
     */
    private static int flags(NotesDbAdapter db, long id) {
        Cursor c = db.fetchNote(id);
        int flags = c.getInt(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_NOTES_FLAGS));
        c.close();
        return flags;
    }
}
