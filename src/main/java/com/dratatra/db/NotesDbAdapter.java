/*
 * Stores notes together with faces, follow distances, friend and follower lists, per-note avatar
 * links and one saved position in a single SQLite database. It offers insert, query, update and
 * delete helpers that return row ids, booleans or Cursors. A caller builds the adapter with a
 * Context, calls open() to create the helper and get a writable database, uses the helpers, and
 * calls close() when finished. Every helper goes through the mDb handle that open() sets. The
 * inner DatabaseHelper creates all eight tables and seeds the state row, and note writes fill a
 * ttsbody column derived from the body through TTSPeer.
 */
package com.dratatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dratatra.activity.GlobalStore;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.speech.TTSPeer;

import java.io.File;

/**
 * Database access helper class. Defines the basic CRUD operations for notes,
 * faces, follows, friends and avatars, returning Cursors over the results.
 */
public class NotesDbAdapter {

    private static final String TAG = "NotesDbAdapter";
    /**
     * Both are set only by open(), so they are null until then and every other method needs open()
     * to have run first; close() before open() would dereference a null helper.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    /**
     * Bit value for the flags column. Every method here that rewrites a note's title or body also
     * writes flags 0, so a bit set through updateNoteFlags, this one included, is cleared by such
     * an edit.
     */
    public static final int NOTE_FLAG_SYNTH = 1;

    /**
     * Column names of the notes table; the fetch methods project these, and callers look up cursor
     * columns by the same strings.
     */
    public static final String KEY_NOTES_ROWID = "_id";
    public static final String KEY_NOTES_TITLE = "title";
    public static final String KEY_NOTES_BODY = "body";
    public static final String KEY_NOTES_TTSBODY = "ttsbody";
    public static final String KEY_NOTES_LAT = "lat";
    public static final String KEY_NOTES_LNG = "lng";
    public static final String KEY_NOTES_TYPE = "type";
    public static final String KEY_NOTES_FACEID = "faceid";
    public static final String KEY_NOTES_AVATARID = "avatarid";
    public static final String KEY_NOTES_FLAGS = "flags";
    public static final String KEY_NOTES_LANG = "lang";
    /**
     * cdate is filled by the table default on insert and later reset by separate datetime('now')
     * statements; no method here puts it into ContentValues.
     */
    public static final String KEY_NOTES_DATE = "cdate";
    public static final String KEY_NOTES_RECPATH = "recpath";

    /**
     * Columns of the state table, which holds one row seeded by onCreate with lat and lng 0.
     */
    public static final String KEY_STATE_ROWID = "_id";
    public static final String KEY_STATE_LAT = "lat";
    public static final String KEY_STATE_LNG = "lng";

    /**
     * Columns of the faces table: the image and thumbnail file paths plus eye and mouth
     * coordinates stored as doubles.
     */
    public static final String KEY_FACES_ROWID = "_id";
    public static final String KEY_FACES_PATH = "path";
    public static final String KEY_FACES_THUMBPATH = "thumbpath";
    public static final String KEY_FACES_LEFTEYEX = "lefteyex";
    public static final String KEY_FACES_LEFTEYEY = "lefteyey";
    public static final String KEY_FACES_RIGHTEYEX = "righteyex";
    public static final String KEY_FACES_RIGHTEYEY = "righteyey";
    public static final String KEY_FACES_MOUTHLEFT = "mleft";
    public static final String KEY_FACES_MOUTHTOP = "mtop";
    public static final String KEY_FACES_MOUTHWIDTH = "mwidth";
    public static final String KEY_FACES_MOUTHHEIGHT = "mheight";

    /**
     * The follow table is keyed by a note id, so each note has at most one follow row;
     * createFollow writes it and deleteNote removes it.
     */
    public static final String KEY_FOLLOW_ROWID = "note_id";
    public static final String KEY_FOLLOW_DISTENCE = "distence";
    public static final String KEY_FOLLOW_BEARING = "bearing";

    /**
     * fbfriends takes its _id from the caller, and foundface starts at 0 until updateFBFaceFound
     * changes it.
     */
    public static final String KEY_FBFRIENDS_ROWID = "_id";
    public static final String KEY_FBFRIENDS_NAME = "name";
    public static final String KEY_FBFRIENDS_FOUNDFACE = "foundface";

    /**
     * twitter rows get their own autoincrement _id, and tid has no uniqueness rule, so inserting
     * the same tid twice yields two rows.
     */
    public static final String KEY_TWITTER_ROWID = "_id";
    public static final String KEY_TWITTER_TID = "tid";
    public static final String KEY_TWITTER_SCREENNAME = "screenname";
    public static final String KEY_TWITTER_NAME = "name";
    public static final String KEY_TWITTER_PROFILEURL = "profileurl";
    public static final String KEY_TWITTER_FOUNDFACE = "foundface";

    /**
     * Both avatar tables use the note id as primary key, so a second insert for the same note
     * conflicts and SQLiteDatabase.insert returns -1 instead of replacing the row.
     */
    public static final String KEY_TWITTER_AVATAR_ID = "note_id";
    public static final String KEY_TWITTER_AVATAR_SCREENNAME = "screenname";

    public static final String KEY_FACEBOOK_AVATAR_ID = "note_id";
    public static final String KEY_FACEBOOK_AVATAR_FID = "fid";
    public static final String KEY_FACEBOOK_AVATAR_NAME = "name";

    /**
     * Database creation sql statement
     */
	private static final String DATABASE_CREATE_NOTES =
	        "create table notes (_id integer primary key autoincrement, " +
	        "title text not null, " +
	        "body text not null, " +
	        "ttsbody text, " +
		    "lat double not null, lng double not null, " +
		    "type int not null, " +
		    "faceid integer, " +
		    "avatarid text, " +
		    "flags integer default 0, " +
		    "lang text, " +
		    "cdate datetime default (DATETIME('now')), " +
		    "recpath text);";

	/**
	 * Unlike the notes table, lat and lng here may be null, though the seeded row sets both to 0.
	 */
	private static final String DATABASE_CREATE_STATE =
	        "create table state ( _id integer primary key autoincrement, " +
			"lat double, " +
			"lng double" +
		    ");";
	
	/**
	 * Every column is not null, which is why createFace must supply all ten values.
	 */
	private static final String DATABASE_CREATE_FACES =
	        "create table faces ( _id integer primary key autoincrement, " +
	        "path text not null, " +
	        "thumbpath text not null, " +
			"lefteyex double not null, " +
			"lefteyey double not null, " +
			"righteyex double not null, " +
			"righteyey double not null, " +
			"mleft double not null, " +
			"mtop double not null, " +
			"mwidth double not null, " +
			"mheight double not null " +
		    ");";

	/**
	 * note_id is an integer primary key without autoincrement, so it aliases the rowid and an
	 * insert returns the note id itself.
	 */
	private static final String DATABASE_CREATE_FOLLOW =
	        "create table follow ( note_id integer primary key, " +
			"distence double, " +
			"bearing double " +
		    ");";
	
	/**
	 * _id here has no autoincrement, so ids come from the caller through createFBfriend.
	 */
	private static final String DATABASE_CREATE_FBFRIENDS =
	        "create table fbfriends ( _id integer primary key, " +
	        "name text, " +
	        "foundface integer default 0 " +
		    ");";
	
	private static final String DATABASE_CREATE_TWITTER =
	        "create table twitter ( _id integer primary key autoincrement, " +
	        "tid integer, " +
	        "screenname text, " +
	        "name text, " +
	        "profileurl text, " +
	        "foundface integer default 0 " +
		    ");";

	private static final String DATABASE_CREATE_TWITTER_AVATAR =
	        "create table twitter_avatar ( " +
	        "note_id integer primary key, " +
	        "screenname text " +
		    ");";
	
	private static final String DATABASE_CREATE_FACEBOOK_AVATAR =
	        "create table facebook_avatar ( " +
	        "note_id integer primary key, " +
	        "fid integer, " +
	        "name text " +
		    ");";
    
    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory.
     */
    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_NOTES = "notes";
    private static final String DATABASE_STATE = "state";
    private static final String DATABASE_FACES = "faces";
    private static final String DATABASE_FOLLOW = "follow";
    private static final String DATABASE_TWITTER = "twitter";
    private static final String DATABASE_TWITTER_AVATAR = "twitter_avatar";
    private static final String DATABASE_FACEBOOK_AVATAR = "facebook_avatar";
    private static final String DATABASE_FBFRIENDS = "fbfriends";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a new file runs
     * onCreate, and a lower stored version runs onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Handed to a new DatabaseHelper on each open().
     */
    private final Context mCtx;

    /**
     * Builds the schema the first time the file is opened and decides what happens when the stored
     * version differs from DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables share no foreign keys, so links between notes and faces, follows or
            // avatars are kept only by code such as deleteNote and deleteFace.
            db.execSQL(DATABASE_CREATE_NOTES);
            db.execSQL(DATABASE_CREATE_STATE);
            db.execSQL(DATABASE_CREATE_FACES);
            db.execSQL(DATABASE_CREATE_FOLLOW);
            db.execSQL(DATABASE_CREATE_FBFRIENDS);
            db.execSQL(DATABASE_CREATE_TWITTER);
            db.execSQL(DATABASE_CREATE_TWITTER_AVATAR);
            db.execSQL(DATABASE_CREATE_FACEBOOK_AVATAR);
	        //Initialize the state
	        ContentValues initialValues = new ContentValues();
	        // Seed the single state row at 0,0; in a fresh table its autoincrement _id is 1, the
	        // id updateState must be given to change it.
	        initialValues.put(KEY_STATE_LAT, 0);
	        initialValues.put(KEY_STATE_LNG, 0);
	        db.insert(DATABASE_STATE, null, initialValues);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Only the pair 15 to 16 is migrated in place, by adding the recpath column to notes;
            // any other pair reruns onCreate on the existing file.
            if(oldVersion==15 && newVersion==16){
            	db.execSQL("alter table notes add column recpath text");
            }
            else{
	            onCreate(db);
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public NotesDbAdapter(Context ctx) {
        // Only keeps the context; no database is touched until open().
        this.mCtx = ctx;
    }

    /**
     * Open the notes database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public NotesDbAdapter open() throws SQLException {
        // Each call builds a new helper; getWritableDatabase runs onCreate or onUpgrade when
        // needed and throws SQLException if the file can't be opened.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper also closes the database it opened, so open() must be called again
        // before any further query.
        mDbHelper.close();
    }

    /**
     * Create a new note using the title and body provided. If the note is
     * successfully created return the new rowId for that note, otherwise return
     * a -1 to indicate failure.
     * 
     * @param title the title of the note
     * @param body the body of the note
     * @param lat the location
     * @param lng the location
     * @param type the avatar type
     * @param lang the language of the body
     * @param recpath path of the voice recording
     * @return rowId or -1 if failed
     */
    public long createNote(String title, String body, double lat, double lng, int type, String lang, String recpath) {
    	// The speakable text is derived from body in the same call, so ttsbody matches the stored
    	// body; faceid and avatarid are left null by this variant.
    	String ttsbody = TTSPeer.createSpeakableVersion(body);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTES_TITLE, title);
        initialValues.put(KEY_NOTES_BODY, body);
        initialValues.put(KEY_NOTES_LAT, lat);
        initialValues.put(KEY_NOTES_LNG, lng);
        initialValues.put(KEY_NOTES_TYPE, type);
        // New notes start with no flag bits set.
        initialValues.put(KEY_NOTES_FLAGS, 0);
        initialValues.put(KEY_NOTES_LANG, lang);
        initialValues.put(KEY_NOTES_TTSBODY, ttsbody);
        initialValues.put(KEY_NOTES_RECPATH, recpath);
        // Returns the new _id, or -1 when the insert fails, for example when title or body is null
        // against the not-null columns.
        return mDb.insert(DATABASE_NOTES, null, initialValues);
    }
    
    /**
     * Same as the shorter createNote, but it also stores the face row id and the avatar string in
     * faceid and avatarid.
     */
    public long createNote(String title, String body, double lat, double lng, int type, long face_id, String avatarValues, String lang, String recpath) {
    	String ttsbody = TTSPeer.createSpeakableVersion(body);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTES_TITLE, title);
        initialValues.put(KEY_NOTES_BODY, body);
        initialValues.put(KEY_NOTES_LAT, lat);
        initialValues.put(KEY_NOTES_LNG, lng);
        initialValues.put(KEY_NOTES_TYPE, type);
        initialValues.put(KEY_NOTES_FACEID, face_id);
        initialValues.put(KEY_NOTES_AVATARID, avatarValues);
        initialValues.put(KEY_NOTES_FLAGS, 0);
        initialValues.put(KEY_NOTES_LANG, lang);
        initialValues.put(KEY_NOTES_TTSBODY, ttsbody);
        initialValues.put(KEY_NOTES_RECPATH, recpath);
        return mDb.insert(DATABASE_NOTES, null, initialValues);
    }
    
    /**
     * The caller's id becomes the primary key, so adding the same id twice makes insert return -1
     * and leaves the first row unchanged.
     */
    public long createFBfriend(long id, String name){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FBFRIENDS_ROWID, id);
        initialValues.put(KEY_FBFRIENDS_NAME, name);
        return mDb.insert(DATABASE_FBFRIENDS, null, initialValues);
    }
    
    /**
     * Returns the autoincrement _id of the new row, or -1 on failure.
     */
    public long createTwitterFollower(long tid, String screenName, String name, String profileurl){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TWITTER_TID, tid);
        initialValues.put(KEY_TWITTER_SCREENNAME, screenName);
        initialValues.put(KEY_TWITTER_NAME, name);
        initialValues.put(KEY_TWITTER_PROFILEURL, profileurl);
        return mDb.insert(DATABASE_TWITTER, null, initialValues);
    }
    
    /**
     * The float arguments are widened to double by ContentValues and land in the not-null double
     * columns; a null path makes insert return -1.
     */
    public long createFace(String photoPath, String thumbPath, float lex, float ley, float rex, float rey, float mleft, float mtop, float mwidth, float mheight) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FACES_PATH, photoPath);
        initialValues.put(KEY_FACES_THUMBPATH, thumbPath);
        initialValues.put(KEY_FACES_LEFTEYEX, lex);
        initialValues.put(KEY_FACES_LEFTEYEY, ley);
        initialValues.put(KEY_FACES_RIGHTEYEX, rex);
        initialValues.put(KEY_FACES_RIGHTEYEY, rey);
        initialValues.put(KEY_FACES_MOUTHLEFT, mleft);
        initialValues.put(KEY_FACES_MOUTHTOP, mtop);
        initialValues.put(KEY_FACES_MOUTHWIDTH, mwidth);
        initialValues.put(KEY_FACES_MOUTHHEIGHT, mheight);
        return mDb.insert(DATABASE_FACES, null, initialValues);	
    }
    
    /**
     * Insert or update keyed on the note id: an existing follow row is updated, otherwise a new
     * one is inserted.
     */
    public long createFollow(long noteId, double distence, double bearing){
    	Cursor fcursor = fetchFollow(noteId);
    	// fetchFollow returns null when no row matches and otherwise an open cursor, which is only
    	// needed as a presence check and so is closed at once.
    	if(fcursor != null){
    		fcursor.close();
    		// The result of the update is ignored, so in this branch the method returns the
    		// passed-in noteId whatever the update did.
    		updateFollow(noteId, distence, bearing);
    	}
    	else{
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_FOLLOW_ROWID, noteId);
	        initialValues.put(KEY_FOLLOW_DISTENCE, distence);
	        initialValues.put(KEY_FOLLOW_BEARING, bearing);
	        // Because note_id aliases the rowid, a successful insert returns the same noteId, and
	        // a failure returns -1.
	        noteId = mDb.insert(DATABASE_FOLLOW, null, initialValues);
    	}
    	return noteId;
    }
    
    /**
     * A note that already has a row here makes insert return -1 and keeps the old screen name.
     */
    public long createTwitterAvatar(long noteId, String screename){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_TWITTER_AVATAR_ID, noteId);
    	initialValues.put(KEY_TWITTER_AVATAR_SCREENNAME, screename);
    	return mDb.insert(DATABASE_TWITTER_AVATAR, null, initialValues);
    }
    
    /**
     * Same primary-key rule as the twitter avatar table: one row per note, duplicates return -1.
     */
    public long createFacebookAvatar(long noteId, long fid, String name){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_FACEBOOK_AVATAR_ID, noteId);
    	initialValues.put(KEY_FACEBOOK_AVATAR_FID, fid);
    	initialValues.put(KEY_FACEBOOK_AVATAR_NAME, name);
    	return mDb.insert(DATABASE_FACEBOOK_AVATAR, null, initialValues);
    }

    /**
     * Delete the note with the given rowId
     * 
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNote(long rowId) {
    	// The cleanup below runs only when a notes row was actually removed; deleting an unknown
    	// id returns false and touches nothing else.
    	boolean ret = mDb.delete(DATABASE_NOTES, KEY_NOTES_ROWID + "=" + rowId, null) > 0;
    	if(ret){
    		// Drops the id from the object that GlobalStore's getLocPeer returns, then removes the
    		// note's follow row.
    		GlobalStore.getInstance().getLocPeer().remove(rowId);
    		deleteFollow(rowId);
    		// Reports an analytics event named after DELETE_AVATAR for each successful note
    		// delete.
    		FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.DELETE_AVATAR.name());
    	}
        return ret;
    }
    
    /**
     * Clears the whole twitter table; returns false when the table was already empty.
     */
    public boolean deleteAllTwitterFollows() {
        return mDb.delete(DATABASE_TWITTER, null, null) > 0;
    }
    
    /**
     * Clears the whole fbfriends table; returns false when the table was already empty.
     */
    public boolean deleteAllFacebookFriends() {
        return mDb.delete(DATABASE_FBFRIENDS, null, null) > 0;
    }
    
    /**
     * Returns false when the note had no follow row.
     */
    public boolean deleteFollow(long rowId) {
        return mDb.delete(DATABASE_FOLLOW, KEY_FOLLOW_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Deletes a face only when no note still refers to it, removing its image and thumbnail files
     * first; returns true only when the faces row was removed.
     */
    public boolean deleteFace(long rowId) {
    	boolean retval = false;
    	// fetchNotesForFace returns null when no note has this faceid, so a non-null cursor means
    	// the face is in use and the method returns false.
    	Cursor nCursor = fetchNotesForFace(rowId);
    	if(nCursor==null){
	    	Cursor fcursor = fetchFace(rowId);
	    	// fetchFace gives an empty cursor when no face has this id.
	    	if(fcursor!=null && fcursor.getCount()==0)
	    		fcursor.close();
	    	else if(fcursor!=null){
	            // fetchFace has already moved to the first row, so these reads come from the
	            // matching face.
	            String thumbPath = fcursor.getString(fcursor.getColumnIndexOrThrow(KEY_FACES_THUMBPATH));
	            String photoPath = fcursor.getString(fcursor.getColumnIndexOrThrow(KEY_FACES_PATH));
	            if(thumbPath!=null){
	            	// A file path that no longer exists on disk is skipped, and the row is still
	            	// deleted.
	            	File file = new File(thumbPath);
	    			if(file.exists())
	    				file.delete();
	            }
	            if(photoPath!=null){
	            	File file = new File(photoPath);
	    			if(file.exists())
	    				file.delete();
	            }
	    		fcursor.close();
	    		// The row goes only after the cursor is closed and both files have been handled.
	    		retval = mDb.delete(DATABASE_FACES, KEY_FACES_ROWID + "=" + rowId, null) > 0;
	    	}
    	}
    	else
    		nCursor.close();
        return retval;
    }
    
    /**
     * Retrieve cursor of singular state
     * @return Cursor positioned at the state row
     */
    public Cursor fetchState(){
        // Queries the whole state table and moves to its first row; with only the seeded row, that
        // row is the saved position.
        Cursor mCursor = mDb.query(DATABASE_STATE, new String[] {
                KEY_STATE_ROWID, KEY_STATE_LAT,
                KEY_STATE_LNG }, null, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;	
    }

    /**
     * Return a Cursor over the list of all notes in the database
     * 
     * @return Cursor over all notes
     */
    public Cursor fetchAllNotes() {
        // No order is given, so rows come back in whatever order SQLite returns them.
        return mDb.query(DATABASE_NOTES, new String[] {KEY_NOTES_ROWID, KEY_NOTES_TITLE, KEY_NOTES_BODY, KEY_NOTES_TTSBODY,
                KEY_NOTES_LAT, KEY_NOTES_LNG, KEY_NOTES_TYPE, KEY_NOTES_FACEID, KEY_NOTES_AVATARID, KEY_NOTES_FLAGS, KEY_NOTES_LANG, KEY_NOTES_DATE, KEY_NOTES_RECPATH},
        		null, null, null, null, null);
    }
    
    /**
     * Return a Cursor over the list of all follows in the database
     * @return Cursor over all follows
     */
    public Cursor fetchAllFollows(){
        // Sorted by note_id descending, so higher note ids come first.
        return mDb.query(DATABASE_FOLLOW, new String[] {KEY_FOLLOW_ROWID, KEY_FOLLOW_DISTENCE, KEY_FOLLOW_BEARING,
                		}, null, null, null, null, KEY_FOLLOW_ROWID+" desc");	
    }
    
    public Cursor fetchAllFriends(){
        return mDb.query(DATABASE_FBFRIENDS, new String[] {KEY_FBFRIENDS_ROWID, KEY_FBFRIENDS_NAME, KEY_FBFRIENDS_FOUNDFACE }, null, null, null, null, null);	
    }
    
    /**
     * Picks only friends whose foundface is still the default 0.
     */
    public Cursor fetchAllFriendsNotAnalyzed(){
        return mDb.query(DATABASE_FBFRIENDS, new String[] {KEY_FBFRIENDS_ROWID, KEY_FBFRIENDS_NAME, KEY_FBFRIENDS_FOUNDFACE }, KEY_FBFRIENDS_FOUNDFACE + "=0", null, null, null, null);	
    }

    public Cursor fetchAllTwitter(){
    	return mDb.query(DATABASE_TWITTER, new String[] {KEY_TWITTER_ROWID, KEY_TWITTER_TID, KEY_TWITTER_SCREENNAME, KEY_TWITTER_NAME, KEY_TWITTER_PROFILEURL, KEY_TWITTER_FOUNDFACE }, null, null, null, null, null);
    }
    
    public Cursor fetchAllTwitterAvatars(){
    	// Every row of the twitter avatar table, unordered.
    	return mDb.query(DATABASE_TWITTER_AVATAR, new String[] {KEY_TWITTER_AVATAR_ID, KEY_TWITTER_AVATAR_SCREENNAME }, null, null, null, null, null);
    }
    
    public Cursor fetchAllFacebookAvatars(){
    	// Every row of the facebook avatar table, unordered.
    	return mDb.query(DATABASE_FACEBOOK_AVATAR, new String[] {KEY_FACEBOOK_AVATAR_ID, KEY_FACEBOOK_AVATAR_FID, KEY_FACEBOOK_AVATAR_NAME }, null, null, null, null, null);
    }
    
    public Cursor fetchFBFriend(long rowId){
        // The cursor is returned unpositioned, so callers move to the first row before reading.
        return mDb.query(DATABASE_FBFRIENDS, new String[] {KEY_FBFRIENDS_ROWID, KEY_FBFRIENDS_NAME, KEY_FBFRIENDS_FOUNDFACE }, KEY_FBFRIENDS_ROWID + "=" + rowId, null, null, null, null);
    }
    
    public Cursor fetchTwitterFollow(long rowId){
        // Like fetchFBFriend, the cursor is not moved and may be empty.
        return mDb.query(DATABASE_TWITTER, new String[] {KEY_TWITTER_ROWID, KEY_TWITTER_TID, KEY_TWITTER_SCREENNAME, KEY_TWITTER_NAME, KEY_TWITTER_PROFILEURL, KEY_TWITTER_FOUNDFACE }, KEY_TWITTER_ROWID + "=" + rowId, null, null, null, null);
    }
    
    /**
     * Orders by the sum of absolute degree differences. For a query at (10, 20), a note at (12,
     * 20) scores 2 and comes before one at (11, 18), which scores 1 + 2 = 3.
     */
    public Cursor fetchAllNotesOrderByDistence(double lat, double lng){
    	return mDb.query(DATABASE_NOTES, new String[] {
                KEY_NOTES_ROWID, KEY_NOTES_TITLE, KEY_NOTES_BODY, KEY_NOTES_TTSBODY, KEY_NOTES_LAT,
                KEY_NOTES_LNG, KEY_NOTES_TYPE, KEY_NOTES_FACEID, KEY_NOTES_AVATARID, KEY_NOTES_FLAGS, 
                KEY_NOTES_LANG, KEY_NOTES_RECPATH }, null, null, null, null,
                "(abs(" + lat + " - " + KEY_NOTES_LAT + ") + abs(" + lng + " - " + KEY_NOTES_LNG +")) asc");	
    }
    
    public Cursor fetchAllNotesInBoundingBox(double seLat, double seLng, double nwLat, double nwLng){
    	// Strict bounds, so a point on an edge is left out. With seLat 1, nwLat 2, seLng 5, nwLng
    	// 6, a note at (1.5, 5.5) matches and one at (1.0, 5.5) does not; no row matches unless
    	// seLat < nwLat and seLng < nwLng.
    	String where = new StringBuilder().append(KEY_NOTES_LAT).append(">")
    										.append(seLat).append(" and ")
    										.append(KEY_NOTES_LAT).append("<")
    										.append(nwLat).append(" and ")
    										.append(KEY_NOTES_LNG).append(">")
    										.append(seLng).append(" and ")
    										.append(KEY_NOTES_LNG).append("<")
    										.append(nwLng).toString();
    	return mDb.query(DATABASE_NOTES, new String[] {
                KEY_NOTES_ROWID, KEY_NOTES_TITLE, KEY_NOTES_BODY, KEY_NOTES_TTSBODY, KEY_NOTES_LAT,
                KEY_NOTES_LNG, KEY_NOTES_TYPE, KEY_NOTES_FACEID, KEY_NOTES_AVATARID, KEY_NOTES_FLAGS, 
                KEY_NOTES_LANG, KEY_NOTES_RECPATH }, where, null, null, null, null);	
    }

    /**
     * Return a Cursor positioned at the note that matches the given rowId
     * 
     * @param rowId id of note to retrieve
     * @return Cursor positioned to matching note, or null if not found
     */
    public Cursor fetchNote(long rowId) throws SQLException {

        // Distinct query on the primary key, so at most one row matches; an empty result is closed
        // and null is returned, and callers must check for null.
        Cursor mCursor = mDb.query(true, DATABASE_NOTES, new String[] {
                KEY_NOTES_ROWID, KEY_NOTES_TITLE, KEY_NOTES_TTSBODY,
                KEY_NOTES_BODY, KEY_NOTES_LAT, KEY_NOTES_LNG, KEY_NOTES_TYPE,
                KEY_NOTES_FACEID, KEY_NOTES_AVATARID, KEY_NOTES_FLAGS,
                KEY_NOTES_LANG, KEY_NOTES_DATE, KEY_NOTES_RECPATH}, KEY_NOTES_ROWID + "=" + String.valueOf(rowId), null,
                null, null, null, null);
        if (mCursor != null) {
        	if(!mCursor.moveToFirst()){
        		mCursor.close();
        		mCursor = null;
        	}
        }
        return mCursor;
    }
    
    public Cursor fetchNotesForFace(long faceId) throws SQLException {
        // Many notes may share one face, so the cursor can hold several rows and is left on the
        // first; null means no note uses this face, which deleteFace relies on.
        Cursor mCursor = mDb.query(true, DATABASE_NOTES, new String[] {
                KEY_NOTES_ROWID, KEY_NOTES_TITLE, KEY_NOTES_BODY, KEY_NOTES_TTSBODY,
                KEY_NOTES_LAT, KEY_NOTES_LNG, KEY_NOTES_TYPE,
                KEY_NOTES_FACEID, KEY_NOTES_AVATARID, KEY_NOTES_FLAGS, 
                KEY_NOTES_LANG, KEY_NOTES_DATE, KEY_NOTES_RECPATH}, KEY_NOTES_FACEID + "=" + faceId, null,
                null, null, null, null);
        if (mCursor != null) {
        	if(!mCursor.moveToFirst()){
        		mCursor.close();
        		mCursor = null;
        	}
        }
        else
        	mCursor = null;
        return mCursor;
    }
    
    public Cursor fetchFollow(long rowId) throws SQLException {

    	// Null when the note has no follow row; createFollow uses this to choose between update
    	// and insert.
    	Cursor mCursor = mDb.query(true, DATABASE_FOLLOW, new String[] {
                KEY_FOLLOW_ROWID, KEY_FOLLOW_DISTENCE, KEY_FOLLOW_BEARING}, KEY_FOLLOW_ROWID + "=" + String.valueOf(rowId), null,
                null, null, null, null);
        if (mCursor != null) {
        	if(!mCursor.moveToFirst()){
        		mCursor.close();
        		mCursor = null;
        	}
        }
        else
        	mCursor = null;
        return mCursor;
    }
    
    public Cursor fetchTwitterAvatar(long rowId) throws SQLException {

    	// Returns null when the note has no twitter avatar row, otherwise a cursor on that row.
    	Cursor mCursor = mDb.query(true, DATABASE_TWITTER_AVATAR, new String[] {
                KEY_TWITTER_AVATAR_ID, KEY_TWITTER_AVATAR_SCREENNAME}, KEY_TWITTER_AVATAR_ID + "=" + String.valueOf(rowId), null,
                null, null, null, null);
        if (mCursor != null) {
        	if(!mCursor.moveToFirst()){
        		mCursor.close();
        		mCursor = null;
        	}
        }
        else
        	mCursor = null;
        return mCursor;
    }
    
    public Cursor fetchFacebookAvatar(long rowId) throws SQLException {

    	// Only fid and name are projected, so callers can't read note_id from this cursor.
    	Cursor mCursor = mDb.query(true, DATABASE_FACEBOOK_AVATAR, new String[] {
                KEY_FACEBOOK_AVATAR_FID, KEY_FACEBOOK_AVATAR_NAME}, KEY_FACEBOOK_AVATAR_ID + "=" + String.valueOf(rowId), null,
                null, null, null, null);
        if (mCursor != null) {
        	if(!mCursor.moveToFirst()){
        		mCursor.close();
        		mCursor = null;
        	}
        }
        else
        	mCursor = null;
        return mCursor;
    }
    
    public Cursor fetchAllFaces(){
        // Unordered cursor over every face, not moved to its first row.
        return mDb.query(DATABASE_FACES, new String[] {
                KEY_FACES_ROWID, KEY_FACES_PATH, KEY_FACES_THUMBPATH, KEY_FACES_LEFTEYEX, KEY_FACES_LEFTEYEY,
                KEY_FACES_RIGHTEYEX, KEY_FACES_RIGHTEYEY, KEY_FACES_PATH, KEY_FACES_MOUTHLEFT,
                KEY_FACES_MOUTHTOP, KEY_FACES_MOUTHWIDTH, KEY_FACES_MOUTHHEIGHT }, null, null, null,
                null, null); 	
    }
    
    public Cursor fetchFace(long rowId) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_FACES, new String[] {
                KEY_FACES_ROWID, KEY_FACES_PATH, KEY_FACES_THUMBPATH, KEY_FACES_LEFTEYEX, KEY_FACES_LEFTEYEY,
                KEY_FACES_RIGHTEYEX, KEY_FACES_RIGHTEYEY, KEY_FACES_PATH, KEY_FACES_MOUTHLEFT,
                KEY_FACES_MOUTHTOP, KEY_FACES_MOUTHWIDTH, KEY_FACES_MOUTHHEIGHT }, KEY_FACES_ROWID + "=" + rowId, null,
                null, null, null, null);
        // Unlike fetchNote, an empty cursor is returned rather than null, because moveToFirst's
        // result is ignored; callers check getCount, as deleteFace does.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public boolean updateState(long rowId, double lat, double lng){
        ContentValues args = new ContentValues();
        args.put(KEY_STATE_LAT, lat);
        args.put(KEY_STATE_LNG, lng);
        // Needs the state row's id, 1 for the row seeded by onCreate in a fresh table; an unknown
        // id returns false and writes nothing.
        return mDb.update(DATABASE_STATE, args, KEY_STATE_ROWID + "=" + rowId, null) > 0;	
    }
    
    public boolean updateFBFaceFound(long rowId, int foundface){
        ContentValues args = new ContentValues();
        args.put(KEY_FBFRIENDS_FOUNDFACE, foundface);
        // Sets the value that fetchAllFriendsNotAnalyzed filters on; any value other than 0 drops
        // the friend from that query.
        return mDb.update(DATABASE_FBFRIENDS, args, KEY_FBFRIENDS_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateTwitterFaceFound(long rowId, int foundface){
        ContentValues args = new ContentValues();
        args.put(KEY_TWITTER_FOUNDFACE, foundface);
        // Returns false when no twitter row has this _id.
        return mDb.update(DATABASE_TWITTER, args, KEY_TWITTER_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateFollow(long rowId, double distence, double bearing) {
        ContentValues args = new ContentValues();
        args.put(KEY_FOLLOW_DISTENCE, distence);
        args.put(KEY_FOLLOW_BEARING, bearing);
        // Returns false when the note has no follow row, which is why createFollow checks with
        // fetchFollow first.
        return mDb.update(DATABASE_FOLLOW, args, KEY_FOLLOW_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Update the note using the details provided. The note to be updated is
     * specified using the rowId, and it is altered to use the title and body
     * values passed in
     * 
     * @param rowId id of note to update
     * @param title value to set note title to
     * @param body value to set note body to
     * @param type new type
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(long rowId, String title, String body, int type, String lang, String recpath) {
    	// ttsbody is rebuilt from the new body so the speakable text follows every edit.
    	String ttsbody = TTSPeer.createSpeakableVersion(body);
    	ContentValues args = new ContentValues();
    	args.put(KEY_NOTES_TITLE, title);
    	args.put(KEY_NOTES_BODY, body);
    	args.put(KEY_NOTES_TYPE, type);
    	args.put(KEY_NOTES_LANG, lang);
    	args.put(KEY_NOTES_TTSBODY, ttsbody);
    	args.put(KEY_NOTES_FLAGS, 0);
        args.put(KEY_NOTES_RECPATH, recpath);
    	// Since _id is the primary key at most one row can match, so == 1 means the note exists.
    	boolean retval = mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) == 1;
    	if(retval){
    		// cdate is stamped in a second statement and only after a successful update, so edits
    		// to an unknown id leave no trace.
    		mDb.execSQL("update "+DATABASE_NOTES + " set " + KEY_NOTES_DATE + " = datetime('now') where " + KEY_NOTES_ROWID + " = " + rowId);
    	}
    	return retval;
    }
    
    public void updateNoteTime(long rowId){
		// Touches only cdate; runs even when no note has this id, and reports nothing.
		mDb.execSQL("update "+DATABASE_NOTES + " set " + KEY_NOTES_DATE + " = datetime('now') where " + KEY_NOTES_ROWID + " = " + rowId);
    }
    

    /**
     * Replaces only the body, with its ttsbody, and resets flags; title and type stay, and a null
     * lang keeps the stored language.
     */
    public boolean updateNoteComment(long rowId, String comment, String lang) {
    	String ttsbody = TTSPeer.createSpeakableVersion(comment);
    	ContentValues args = new ContentValues();
    	args.put(KEY_NOTES_BODY, comment);
    	if(lang!=null)
    		args.put(KEY_NOTES_LANG, lang);
    	args.put(KEY_NOTES_FLAGS, 0);
    	args.put(KEY_NOTES_TTSBODY, ttsbody);
    	boolean retval = mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) == 1;
    	if(retval){
    		mDb.execSQL("update "+DATABASE_NOTES + " set " + KEY_NOTES_DATE + " = datetime('now') where " + KEY_NOTES_ROWID + " = " + rowId);
    	}
    	return retval;
    }
    
    public boolean updateNoteFlags(long rowId, int flags){
    	ContentValues args = new ContentValues();
    	// Overwrites the whole flags value rather than setting one bit: passing NOTE_FLAG_SYNTH
    	// stores 1 and clears any other bits.
    	args.put(KEY_NOTES_FLAGS, flags);
    	return mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateNotesVoiceRec(long rowId, String voicePath){
    	ContentValues args = new ContentValues();
    	// Leaves flags and cdate alone, so changing the recording doesn't count as an edit.
    	args.put(KEY_NOTES_RECPATH, voicePath);
    	return mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Updates the note including its location, face and avatar
     */
    public boolean updateNote(long rowId, String title, String body, double lat, double lng, int type, long faceId, String avatarValues, String lang, String recpath) {
        // Full rewrite of a note, including its location, face and avatar; like the other text
        // updates it resets flags and stamps cdate on success.
        String ttsbody = TTSPeer.createSpeakableVersion(body);
    	ContentValues args = new ContentValues();
        args.put(KEY_NOTES_TITLE, title);
        args.put(KEY_NOTES_BODY, body);
        args.put(KEY_NOTES_LAT, lat);
        args.put(KEY_NOTES_LNG, lng);
        args.put(KEY_NOTES_TYPE, type);
        args.put(KEY_NOTES_FACEID, faceId);
        args.put(KEY_NOTES_AVATARID, avatarValues);
        args.put(KEY_NOTES_LANG, lang);
        args.put(KEY_NOTES_TTSBODY, ttsbody);
        args.put(KEY_NOTES_FLAGS, 0);
        args.put(KEY_NOTES_RECPATH, recpath);
    	boolean retval = mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) == 1;
    	if(retval){
    		mDb.execSQL("update "+DATABASE_NOTES + " set " + KEY_NOTES_DATE + " = datetime('now') where " + KEY_NOTES_ROWID + " = " + rowId);
    	}
    	return retval;
    }

    public boolean updateNoteLocation(long rowId, double lat, double lng) {
        ContentValues args = new ContentValues();
        args.put(KEY_NOTES_LAT, lat);
        args.put(KEY_NOTES_LNG, lng);
        // Moves the note only; cdate, flags and ttsbody keep their values.
        return mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Updates the note including its face and avatar
     */
    public boolean updateNote(long rowId, String title, String body, int type, long faceId, String avatarValues, String lang, String recpath) {
        // Same as the full update minus location; > 0 here gives the same result as == 1 because
        // _id is unique.
        String ttsbody = TTSPeer.createSpeakableVersion(body);
    	ContentValues args = new ContentValues();
        args.put(KEY_NOTES_TITLE, title);
        args.put(KEY_NOTES_BODY, body);
        args.put(KEY_NOTES_TYPE, type);
        args.put(KEY_NOTES_FACEID, faceId);
        args.put(KEY_NOTES_AVATARID, avatarValues);
        args.put(KEY_NOTES_LANG, lang);
        args.put(KEY_NOTES_TTSBODY, ttsbody);
        args.put(KEY_NOTES_FLAGS, 0);
        args.put(KEY_NOTES_RECPATH, recpath);
    	boolean retval =  mDb.update(DATABASE_NOTES, args, KEY_NOTES_ROWID + "=" + rowId, null) > 0;
    	if(retval){
    		mDb.execSQL("update "+DATABASE_NOTES + " set " + KEY_NOTES_DATE + " = datetime('now') where " + KEY_NOTES_ROWID + " = " + rowId);
    	}
    	return retval;
    }
}
