/*
 * Builds the AR screen on a French device with three engine languages registered, answers its TTS
 * data check and the engine's init by hand, and checks the order in which TTSPeer lists languages
 * and locales. It then checks that NoteEdit's language dialog shows that same list, and that a new
 * peer on a Japanese default locale orders the languages differently.
 */
package com.dratatra.speech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.NoteEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** TTSPeer filled when the AR screen's engine starts, on a French device, and on a Japanese one. */
@RunWith(RobolectricTestRunner.class)
public class TTSPeerTest {

    @Test
    @Config(qualifiers = "fr-rFR")
    public void listsTheEnginesLanguagesDeviceLanguageFirstAndOtherLast() {
        for (Locale l : new Locale[] {Locale.GERMAN, Locale.FRENCH, Locale.ENGLISH}) {
            ShadowTextToSpeech.addLanguageAvailability(l);
        }
        GlobalStore.getInstance().setInitalChecksDone(true);
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(AugRealityActivity.class).setup().get());
        // The screen's next started activity is taken as its TTS data check; passing it lets the
        // next line find an engine instance.
        screen.receiveResult(screen.getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // The init listener is called directly with SUCCESS, and the peer's lists are read only
        // after this.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        TTSPeer peer = GlobalStore.getInstance().getTtsPeer();
        // Only the language names end with the "Other (no speech)" entry, so this list is one
        // longer than the locales below.
        assertEquals(Arrays.asList("French", "German", "English", "Other (no speech)"), strings(peer.getLanguages()));
        assertEquals(Arrays.asList(Locale.FRENCH, Locale.GERMAN, Locale.ENGLISH), peer.getAvailableLocales());

        NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
        edit.findViewById(R.id.lang).performClick();
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) shown.add(items.getAdapter().getItem(i).toString());
        assertEquals(strings(peer.getLanguages()), shown);

        // a device language the engine lacks: English first
        Locale.setDefault(Locale.JAPANESE);
        // Locale.setDefault is not restored here. The new peer shares the first one's engine, so
        // only the device language differs.
        TTSPeer japanese = new TTSPeer();
        japanese.setTts(peer.getTts(), edit.getResources());
        assertEquals(Arrays.asList("English", "German", "French", "Other (no speech)"), strings(japanese.getLanguages()));
    }

    /**
     * Compares as Strings because CharSequence types other than String do not define equality by
     * content.
     */
    private static List<String> strings(List<CharSequence> l) {
        List<String> s = new ArrayList<>();
        for (CharSequence c : l) s.add(c.toString());
        return s;
    }
}
