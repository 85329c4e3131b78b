/*
 * Builds the drawable notes for the scene around the current location and hands them to the
 * location peer as a pending list. Notes near the user are loaded first. Then each followed note
 * is placed at its stored bearing and distance from the user, reusing the drawable already built
 * if that note was nearby. Face notes share one Face object per face id across both passes, and
 * every face goes to the head model at the end. The item list and taken bearings belong to the
 * instance, so each run on one instance adds to them.
 */
package com.dratatra.geo;

import android.database.Cursor;
import android.location.Location;

import com.dratatra.Constants;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facecapture.Face;
import com.dratatra.utils.GeoUtils;
import com.dratatra.utils.XYZ;
import com.dratatra.view.gl.GLTextures;
import com.dratatra.view.gl.GeoDrawable;
import com.dratatra.view.gl.GeoFaceDrawable;
import com.dratatra.view.gl.ModelStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.gavaghan.geodesy.GlobalCoordinates;

public class GeoUpdater implements Runnable {
	GLTextures textures = GlobalStore.getInstance().getModelStore().getTextures();
	ModelStore modelStore = GlobalStore.getInstance().getModelStore();
	LocationPeer locPeer = GlobalStore.getInstance().getLocPeer();
	/**
	 * Filled only by addGeoItem and handed whole to the location peer, where it becomes the
	 * pending list.
	 */
	ArrayList<GeoDrawable> geoItems = new ArrayList<GeoDrawable>();
	/**
	 * Fetched once at construction, so every distance and follow position in a run is measured
	 * from this location object.
	 */
	Location location = locPeer.getLocation();
	
	/**
	 * Bearings already given to followed notes, so two followers are not placed in nearly the same
	 * direction.
	 */
	Set<Double> bearings = new HashSet<Double>();

	@Override
	public void run() {
		// Runs on the thread that the location peer starts when it recalculates items.
		updateGeo();
	}

	public void updateGeo() {
		// Clearing first leaves queued only the texture paths added during this load.
		textures.clearTexturesToLoad();
		loadObjects();
		// Must come last: it publishes the finished list and clears the peer's recalculating flag,
		// which lets another update start.
		locPeer.geoItemsUpdate(geoItems, location);
	}

	/**
	 * Builds one drawable, sets its shared fields, appends it to geoItems and returns it. For a
	 * face note with no face row it adds nothing and returns null, and callers then skip the note.
	 */
	private GeoDrawable addGeoItem(NotesDbAdapter mDbHelper,Map<Long, Face> faces, long key,
			double lat, double lng, String title, String text,String ttsText,
			long faceid, int type, String avatarName, Locale locale,int flags,String voiceRec) {
		GeoDrawable g = null;

		if (type == Constants.GLObjects.FACE) {
			Cursor fcursor = mDbHelper.fetchFace(faceid);
			// A null cursor, or one already past its end, means there is no face row.
			if(fcursor != null && !fcursor.isAfterLast()){
				float lex = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("lefteyex"));
				float ley = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("lefteyey"));
				float rex = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("righteyex"));
				float rey = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("righteyey"));
	
				float mleft = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("mleft"));
				float mtop = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("mtop"));
				float mwidth = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("mwidth"));
				float mheight = fcursor.getFloat(fcursor
						.getColumnIndexOrThrow("mheight"));
	
				String path = fcursor.getString(fcursor.getColumnIndexOrThrow("path"));
				fcursor.close();
				
				Face face;
				// The map lives for the whole load, so a face id seen in both passes yields a
				// single Face object.
				if (faces.containsKey(faceid)) {
					face = faces.get(faceid);
				} else {
					face = new Face(faceid, lex, ley, rex, rey, 
									path, mleft, mtop, mwidth, mheight);
					faces.put(faceid, face);
				}
				textures.add(path);
				g = new GeoFaceDrawable(key, title, face);
				g.setTexture(face.file);
			} else if (fcursor != null) {
				fcursor.close();
			}
		} else {
			g = new GeoDrawable(key, title);
		}

		if (g != null) {
			g.setText(text);
			g.setTTSText(ttsText);
			g.setFlags(flags);
			g.setVoiceRecording(voiceRec);
			g.setLocation(lat, lng);
			g.setLocale(locale);
			// The cast holds because a face-type g that is not null was always built as a
			// GeoFaceDrawable above.
			switch(type){
				case Constants.GLObjects.FACE:{
					GeoFaceDrawable gf = (GeoFaceDrawable) g;
					gf.setDrawable(modelStore.getHead());
					gf.setAvatar(avatarName);
				}
			}
			geoItems.add(g);
		}
		return g;
	}

	private void loadObjects() {

		Map<Long, Face> faces = new HashMap<Long, Face>();

		NotesDbAdapter mDbHelper = GlobalStore.getInstance().getNotesDb();

		Cursor cursor = mDbHelper.fetchAllNotes();

		//used for following
		Map<Long,GeoDrawable> keys = new HashMap<Long,GeoDrawable>();

		GeoDrawable g;
		while (cursor.moveToNext()) {

			double lat = cursor.getDouble(cursor
					.getColumnIndexOrThrow("lat"));
			double lng = cursor.getDouble(cursor
					.getColumnIndexOrThrow("lng"));

			// The distance is scaled by 1000 before the test, so a result of 0.25 gives 250 and is
			// kept, while 0.31 gives 310 and is skipped.
			double dis = GeoUtils.distance(location.getLatitude(),
					location.getLongitude(), lat, lng, 'K') * 1000;

			if (dis < 300) {

				long key = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow("title"));
				String text = cursor.getString(cursor
						.getColumnIndexOrThrow("body"));
				String ttsText = cursor.getString(cursor
						.getColumnIndexOrThrow("ttsbody"));
				
				int type = cursor.getInt(cursor
						.getColumnIndexOrThrow("type"));
				Long faceid = cursor.getLong(cursor
						.getColumnIndexOrThrow("faceid"));
				String avatarName = cursor.getString(cursor
						.getColumnIndexOrThrow("avatarid"));
				String localeStr = cursor.getString(cursor
						.getColumnIndexOrThrow("lang"));
				String voiceRec = 	cursor.getString(cursor
						.getColumnIndexOrThrow("recpath"));
				
				int flags = 	cursor.getInt(cursor
						.getColumnIndexOrThrow("flags"));
				
				g = addGeoItem(mDbHelper, faces, key, lat, lng, title, text,ttsText,
						faceid, type, avatarName, localeStr!=null?new Locale(localeStr):null,flags,voiceRec);
				if(g != null)
					keys.put(g.getKey(),g);
				
			}

		}
		cursor.close();
		// Read once, so every followed note's bearing difference is measured from the same yaw.
		float lastYaw = GeoDrawable.getLastYaw();
		// following
		Cursor fcursor = mDbHelper.fetchAllFollows();
		while (fcursor.moveToNext()) {
			long fkey = fcursor
					.getLong(fcursor
							.getColumnIndexOrThrow("note_id"));
			double distence = fcursor
					.getDouble(fcursor
							.getColumnIndexOrThrow("distence"));
			double bearing = fcursor
					.getDouble(fcursor
							.getColumnIndexOrThrow("bearing"));
			// The adjusted bearing is used for placement but is not written back to the follows
			// row.
			bearing = getOkBearing(bearing);
			// need to get the original note item
			Cursor ncursor = mDbHelper.fetchNote(fkey);

			if (ncursor != null) {
				long key = ncursor.getLong(ncursor
						.getColumnIndexOrThrow("_id"));
				String title = ncursor.getString(ncursor
						.getColumnIndexOrThrow("title"));
				String text = ncursor.getString(ncursor
						.getColumnIndexOrThrow("body"));
				String ttsText = ncursor.getString(ncursor
						.getColumnIndexOrThrow("ttsbody"));
				
				int type = ncursor.getInt(ncursor
						.getColumnIndexOrThrow("type"));
				Long faceid = ncursor.getLong(ncursor
						.getColumnIndexOrThrow("faceid"));
				String avatarName = ncursor.getString(ncursor
						.getColumnIndexOrThrow("avatarid"));
				String localeStr = ncursor.getString(ncursor
						.getColumnIndexOrThrow("lang"));
				String voiceRec = ncursor.getString(ncursor
						.getColumnIndexOrThrow("recpath"));
				
				int flags = ncursor.getInt(ncursor
						.getColumnIndexOrThrow("flags"));
				
	
				ncursor.close();
				
				// Projects the stored distance along the adjusted bearing from the user, so a
				// follower keeps its offset wherever the user is.
				GlobalCoordinates dest = GeoUtils.moveBearingDist(
						location.getLatitude(), location.getLongitude(),
						bearing, distence);
				
				// A note already loaded in the nearby pass is moved rather than added again, so it
				// appears once in geoItems.
				if(keys.containsKey(fkey)){
					g = keys.get(fkey);
					g.setLocation(dest.getLatitude(), dest.getLongitude());
				} else {
					g = addGeoItem(mDbHelper, faces, key, dest
							.getLatitude(), dest.getLongitude(), title, text,ttsText,
							faceid, type, avatarName,localeStr!=null?new Locale(localeStr):null,flags,voiceRec);
				}
					

				if (g != null) {
					// saves the new location
					mDbHelper.updateNoteLocation(key, dest.getLatitude(),
							dest.getLongitude());
					
					g.setPositionChanged(true);
					g.setFollowing(true);
					XYZ xyz = GeoUtils.getCoordinates(location
							.getLatitude(), location.getLongitude(), g.getLat(),
							g.getLng());
					g.setXYZ(xyz);
					// The Java remainder keeps its sign, so a bearing of 10 with a yaw of 350
					// gives a difference of -340, and a bearing of 45 gives a scroll rotation of
					// -45.
					g.setBearing(bearing);
					g.setDistence(distence);
					//the difference between target and current angle
					g.setBearingDifference((bearing - lastYaw) % 360);
					
					/** set angle  **/
					g.setRotation((float)bearing);
					// set angle for user scroll
					g.setScrollRotation((int) -g.getBearing() % 360);
					
					// Only notes new to this pass are added, so a later follow row for the same
					// note finds them.
					if(!keys.containsKey(fkey))
						keys.put(g.getKey(),g);
				
				}
			}

		}
		fcursor.close();

		// Distinct faces from both passes go to the head model together, after every drawable is
		// built.
		modelStore.getHead().addFaceTextures(faces.values());
	}

	// steps the bearing by 25 degrees until no other avatar is within 15 degrees of it
	private double getOkBearing(double bearing) {
		// At most one turn of tries, so a crowded set of bearings cannot keep it looping.
		// Example: with 10 taken, 20 is only 10 away, so 45 is returned.
		for(int delta = 0 ; delta < 360 ; delta += 25){
			// The bearing may grow past 360, but the comparison uses the shorter angle around the
			// circle, so the test still holds.
			if(!isAvatarNear(bearing)){
				bearings.add(bearing);
				return bearing;
			}
			bearing += 25;
		}
		// Reached after 15 failed steps, which is 375 degrees in all. A start of 10 returns 25,
		// and this value is not added to the taken set.
		return bearing%360;
	}

	/**
	 * True when any taken bearing is within 15 degrees. An empty set gives false, so the first
	 * follower keeps its bearing.
	 */
	private boolean isAvatarNear(double bearing) {
		for(double b: bearings){
			// the angle between the two directions, so 355 and 5 are 10 apart
			double delta = Math.abs(b - bearing) % 360;
			delta = Math.min(delta, 360 - delta);
			if(delta < 15){
				return true;
			}
		}
		return false;
	}

}
