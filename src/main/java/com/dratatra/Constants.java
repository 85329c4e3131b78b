package com.dratatra;

public class Constants {

	/**
	 * As a compile-time constant this is inlined into every class that reads it, so changing it
	 * means recompiling those classes.
	 */
	public static final boolean DEVELOPER_MODE = false;
	
	public enum LogTags {
		TTS, ExternalUpdate, FaceCapture, GLTextures, Camera
	}
	
	/* These are constants for current state. */
	public class State {
		 
		public static final String key = "state";
		
		/* Constants for States */
		public static final int AUG_REL = 0; 	// augmented reality
		public static final int LIST_NOTES = 1; 	// list of notes
		public static final int EDIT_NOTE = 2;	// edit a note
		public static final int CREATE_NOTE = 3;	// create note
		public static final int DISPLAY_NOTE = 4;		//display a note
		public static final int CREATE_SCREEN = 5; // general screen to create new avatars
	}
	
	/* These are constants keys of what one sends to an intent*/
	public enum IntentKey {
		State
	}
	
	public class FaceSource {
		public static final int FACEBOOK = 1;
		public static final int TWITTER = 2;
	}
	
	public class FaceAnalysisState {
		/**
		 * UNANALYZED is 0, the default for an int field, so a state never set reads as unanalyzed.
		 */
		public static final int UNANALYZED = 0;
		public static final int OK = 1;
		public static final int FAILED = 2;
	}
	
	/* The following structure to allow objects to have different objects like globe and face types*/
	public class GLObjects { 
		public static final int GLOBE = 1;
		public static final int FACE = 2;
	}
	
	public class AvatarNames {
		public static final String BEE = "bee";
		public static final String DANCER = "dancer";
		public static final String BEETLE = "beetle";
	}
	
	// the default face
	public static class DefFace {
		
		/* These are the constants for the eyes and the mouths... they are ratios of where things are in the image*/
		public final float[] EYES = {0.36241611998f,0.37423312884f,0.6979865772f,0.38036809816f};
		/**
		 * Unlike the filenames, these arrays are not static, so reading them needs a DefFace
		 * instance. Final fixes only the reference, not the elements.
		 */
		public final float[] MOUTH  = {0.34228187919f,0.68711656442f,0.3557047f,0.1533742331f};
		
		public static final String LARGE_IMG_FILENAME = "defLarge1.png";
		public static final String THUMB_IMG_FILENAME = "defsmall1.png";
		
	}
	
	// movement types
	public class Movement {
		/**
		 * NOTHING is 0, the int default, so an unset movement means no movement.
		 */
		public static final int NOTHING = 0;
		public static final int FORWARD = 1;
		public static final int BACKWARD = 2;
		public static final int ROTATE_CLOCKWISE = 3;
		public static final int ROTATE_ANTICLOCKWISE = 4;
	}
}
