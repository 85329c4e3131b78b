package com.dratatra.speech;

import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import com.dratatra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Store TTS data for a session (used for displaying properties of a note)
 */
public class TTSPeer {

	/*
	 * The TTS singleton
	 */
	private TextToSpeech tts;
	
	/*
	 * The list of available locales the TTS can speak.
	 * The default locale, if available, is put first.
	 */
	private List<Locale> availableLocales = new ArrayList<Locale>();
	
	/*
	 * A companion to availableLocales with the display names of the languages
	 */
	private List<CharSequence> languages = new ArrayList<CharSequence>();
	
	/*
	 * The default Locale the OS reports
	 */
	private Locale defLocale;
	
	/*
	 * Have we found one, yet? ;-)
	 */
	private boolean foundDefLocale;
	
	/**
	 * Add the locale if the TTS supports it
	 * @param l The locale to test
	 * @param name The display name of the language
	 * @param topIfPossible Put it first unless the default locale has been found
	 */
	private void testAndAddLocale(Locale l, CharSequence name, boolean topIfPossible) {
		// isLanguageAvailable returns a negative code for a missing or unsupported language, so >=
		// 0 means some variant can be spoken.
		if (tts.isLanguageAvailable(l) >= 0) {
			// A locale sharing the device default's language always goes to the front. A
			// topIfPossible locale goes to the front only if no default-language match was added
			// before it. Others are appended.
			if (l.getLanguage().equals(defLocale.getLanguage())) {
				foundDefLocale = true;
				availableLocales.add(0, l);
				languages.add(0, name);
			} else if (!foundDefLocale && topIfPossible) {
				availableLocales.add(0, l);
				languages.add(0, name);
			}
			else {
				availableLocales.add(l);
				languages.add(name);				
			}
		}
	}
	
	/**
	 * Create a new, empty set of locales
	 */
	public TTSPeer() {
		defLocale = Locale.getDefault();
		foundDefLocale = false;
	}

	public TextToSpeech getTts() {
		return tts;
	}

	public void setTts(TextToSpeech tts, Resources res) {
		this.tts = tts;

		availableLocales.clear();
		languages.clear();
		// English is tested last with topIfPossible. Default "de" gives [de, es, fr, it, en].
		// Default "ja" gives [en, es, de, fr, it].
		testAndAddLocale(new Locale("es"), res.getText(R.string.spanish), false);
		testAndAddLocale(new Locale("de"), res.getText(R.string.german),  false);
		testAndAddLocale(new Locale("fr"), res.getText(R.string.french),  false);
		testAndAddLocale(new Locale("it"), res.getText(R.string.italian), false);
		testAndAddLocale(Locale.ENGLISH,  res.getText(R.string.english),  true);
		// "Other" goes only into languages, so languages is one longer than availableLocales and
		// its last index means no language pack.
		languages.add(res.getText(R.string.other_lang));		
	}
	
	/**
	 * Match l to one of the locales for which we have a text2speech pack
	 * @param l The locale we might be using
	 * @return The index of l from the available locales we have for tts
	 */
	public int getLocalIndex(Locale l) {
		int pos = 0;
		for (Locale i : availableLocales) {
			if (i.getLanguage().equals(l.getLanguage()))
				return pos;
			pos++;
		}
		// Only the language part is compared; country and variant are ignored. Returns -1 when
		// nothing matches.
		return -1;

	}
	
	/**
	 * Get the index in languages which indicates "Other / no language pack"
	 * @return the index
	 */
	public int getNoLangIndex() {
		// Before setTts has filled the lists this returns -1.
		return languages.size() - 1;
	}
	
	/**
	 * Get the available locales which we can pack into a speech note. This should be
	 * used to lookup the selected language after matching a language name chosen from
	 * the list returned by {@link #getLanguages}.
	 * @return the available locales
	 */
	public List<Locale>getAvailableLocales() {
		// This is the internal list itself, in the same order as the first entries of
		// getLanguages.
		return availableLocales;
	}
	
	/**
	 * Get the local list of languages generated - they should correspond to the availableLocales
	 * plus the entry for "none of the above" 
	 * @return the list of languages for the available locales, plus a string for "Other"
	 */
	public List<CharSequence>getLanguages() {
		return languages;
	}
	
	public boolean isInitialised() {
		return tts != null;
	}
	
	/**
	 * Shutdown the tts if it is running. Always call this when we leave as 
	 * text to speech is a limited resource
	 */
	public void shutdown() {
		if (tts != null) {
			tts.shutdown();
			// Cleared so that isInitialised reports false and a second call does nothing.
			tts = null;
		}
	}
	
	/**
	 * Deletes any existing file at the given path
	 * @param text
	 * @param file
	 */
	public void saveToFile(String text, String file) {
		File speechFile = new File(file);
		if (speechFile.exists()) {
			speechFile.delete();
		}
	}

	/**
	 * Try to create a version of the specified string containing a speakable version
	 * (Ie try and strip the links off the twitter message)
	 * @param text The text (containing twitter links etc, if any)
	 * @return A speakable version of the text (ie not containing URLS and other such things
	 */
    public static String createSpeakableVersion(String text) {
		if (text != null) {
			StringBuffer rep = new StringBuffer();
			String words[] = text.split("\\s+");
			for (int i = 0; i < words.length; i++) {
				String w = words[i];
				if (!w.startsWith("http:")) {
				    // Separate this word from the previous one
				    if (rep.length() > 0)
				    	rep.append(" ");

					if (w.startsWith("@") || w.startsWith("#")) {
						rep.append(w.substring(1));
					}
					else {
						rep.append(w);
					}
				}
			}
			return rep.toString();
		}
		return "";
	}

}
