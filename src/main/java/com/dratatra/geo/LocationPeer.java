package com.dratatra.geo;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.utils.DigitalSensorAverage;
import com.dratatra.view.gl.GeoDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.lantatro.opencv.OpenCV;

/** This is a wrapper for the locating system.
 * use getLocation() to get the current location.
 *
 */
public class LocationPeer implements LocationListener {
	
	//the averaged sensor location must move this far from the current
	// location before the location is updated.
	private static final int UPDATE_DIS_METRES = 40;
	
	//if the sensor is only 10 metres off from Kalman prediction
	//we use it.
	private static final int  KALMAN_LOWPASS_DIS_METRES = 10;
	
	//we don't need to recalulate position if we only moved a small distance from last calucation
	private static final int RECALC_DIS_METRES = 200;
	
	
	/**
	 * Used both as the first delay and as the period of the save timer in onResume.
	 */
	private static final int TIMER_DELAY = 30000; // 30 second
	
	private LocationManager locManager;
    //The exact sate record for this db
    int stateId;
	Location sensorLocation;

	Timer timer;
	DigitalSensorAverage avgLoc = new DigitalSensorAverage(2, 40); //latlng = 2
   
	//if the location was set with fine gps it is true
	boolean locationFromGPS = false;
	
	//we have location set (maybe by using the coarse provider 
	// - what ever we have)
	boolean locationSet = false;
	// true if we got the location from the DB
	boolean locationFromDb = false;
	
	//this is all the geographiclly located items we know must go into the GL world
	ArrayList<GeoDrawable> geoItems = new ArrayList<GeoDrawable>();
	
	//this is a calculated list of geoItems that have not yet been made live in the gl world. 
	//it is ready to be swapped into geoItems when it is safe in the GL world
	ArrayList<GeoDrawable> pendingGeoItems = null;
	
	//this is true is we are currently calculating geo items
	boolean recalulatingGeoitems = false;

	//there can be no recalulations of geoItems on start up 
	// this ensure the OpenGL world is ready for them.
	boolean canDoRecalGeoItems = false;

	OpenCV opencv = new OpenCV();
	Location location = new Location("derived");
	/**
	 * A copy of the initial 0,0 location, so the first fix far from there triggers a recalculation
	 * once recalculations are allowed.
	 */
	Location lastGeoLocation = new Location(location);
	
	ArrayList<MyLocationListener> listeners = new ArrayList<MyLocationListener>();
	
	public void addListener(MyLocationListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(MyLocationListener listener){
		listeners.remove(listener);
	}
	
	private void informListeners() {
		for(MyLocationListener listener:listeners){
			listener.locationUpdate(location);
		}
	}	
	
	public LocationPeer(LocationManager locManager, NotesDbAdapter mDbHelper) {
		this.locManager = locManager; 
		String p;
		for (Iterator<String> iterator = locManager.getProviders(true).iterator(); iterator.hasNext();){
			p = iterator.next();
			locManager.requestLocationUpdates( p, 0, 0, this);
		} 
		getLocationFromDB(mDbHelper);	
	}

	public void onPause() {
		locManager.removeUpdates(this);
		if(timer != null){
			timer.cancel();
		    timer.purge();
		    timer = null;
		}
	}

	public void onResume() {
		String p;
		for (Iterator<String> iterator = locManager.getProviders(true).iterator(); iterator.hasNext();){
			p = iterator.next();
			locManager.requestLocationUpdates( p, 0, 0, this);
		} 
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
        	@Override
        	public void run() {
        		// Runs on the timer thread every 30 s and writes back only drawables whose
        		// position changed. Clearing the flag means each change is saved once.
        		NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();

        		ArrayList<GeoDrawable> gItems = geoItems;
        		if(gItems != null){
    				for(GeoDrawable g : (ArrayList<GeoDrawable>) gItems.clone()){
    					if(g.isPositionChanged()){
    						db.updateNoteLocation(g.getKey(), g.getLat(), g.getLng());
    						g.setPositionChanged(false);
    					}
    				}
    			}
        	}
		}, TIMER_DELAY, TIMER_DELAY);
	}

	public void onTerminate(NotesDbAdapter mDbHelper) {
		mDbHelper.updateState(stateId, location.getLatitude(), location.getLongitude());
		locManager.removeUpdates(this);
	}

	public ArrayList<GeoDrawable> getGeoItems() {
		return geoItems;
	}
	
	public void allowRecalulations(){
		canDoRecalGeoItems = true;
	}
	
	public void remove(long key) {
		for (GeoDrawable g: geoItems){
			if(g.getKey()==key){
				// Break right after removing; continuing the loop over the modified list would
				// throw ConcurrentModificationException.
				geoItems.remove(g);
				break;
			}
		}
		
	}

	public void clearGeoitemsAndRecalulate() {
		geoItems.clear();
		recalculateGeoItems();
	}

	/** recalulates where all the GoeItems are wrt the current users location 
	 * this is then used to update the 3D GL scene
	 *  **/
	private synchronized void recalculateGeoItems() {
		// The flag stops a second updater from starting while one runs, and geoItemsUpdate clears
		// it. Nothing runs before allowRecalulations is called, and skipped requests are not
		// queued.
		if(canDoRecalGeoItems && !recalulatingGeoitems){
			recalulatingGeoitems = true;
			GeoUpdater geoUpdater = new GeoUpdater();
			Thread t = new Thread(geoUpdater);
			t.start();
		}
	}

	/** a method for the GoeUpdater to get the updated info 
	 * ready to be pushed into the GL world **/
	public synchronized void geoItemsUpdate(ArrayList<GeoDrawable> geoNew, Location searchPoint){
		// Records where the search was made, so later moves are measured against the point the
		// pending items were built for.
		lastGeoLocation = searchPoint;
		pendingGeoItems = geoNew;
		recalulatingGeoitems = false;
	}

	/** used by the GL world to see if we have new geoitems and replace in use geo items **/
	public boolean isPendingGeoItems() {
		return pendingGeoItems != null;
	}

	/** used by GL world to tell us it is safe to update this list **/
	public synchronized void makePendingLive() {
		// Precondition: isPendingGeoItems is true, otherwise geoItems becomes null.
		geoItems = pendingGeoItems;
		GeoDrawable.initialise(geoItems);
		pendingGeoItems = null;
	}

	private void getLocationFromDB(NotesDbAdapter mDbHelper) {
		Cursor stateCursor = mDbHelper.fetchState();
		if(stateCursor != null){
			double lat = stateCursor.getDouble(stateCursor.getColumnIndexOrThrow("lat"));
			double lng = stateCursor.getDouble(stateCursor.getColumnIndexOrThrow("lng"));
			stateId = stateCursor.getInt(stateCursor.getColumnIndexOrThrow("_id"));
			// Writes into the existing location object in place and notifies listeners.
			setLocation(lat,lng);
			stateCursor.close();
			// The state row starts at 0,0 until a location is stored: that is no known location.
			locationSet = lat != 0.0 || lng != 0.0;
			locationFromDb = true;
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		
		//if we came from DB and have a 0,0 location 
		// we store the 1st received location in the DB
		if(locationFromDb && location.getLatitude()==0.0 && location.getLongitude()==0.0){
			NotesDbAdapter mDbHelper = GlobalStore.getInstance().getNotesDb();
			mDbHelper.updateState(stateId, loc.getLatitude(), loc.getLongitude());
		}
		// the location no longer comes from the DB
		locationFromDb = false; 
		
		
		if (LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {

			// The first GPS fix is taken directly and seeds the Kalman filter. After that, GPS
			// fixes reach the location only through the filter and the average.
			if(!locationFromGPS){
				locationSet = true;
				locationFromGPS = true;
				boolean recalc = false;
				if (lastGeoLocation.distanceTo(loc) > RECALC_DIS_METRES) {
					recalc = true;
				}
				// init kalman to use in derived location setup
				opencv.initKalman(loc.getLatitude(), loc.getLongitude());
				setLocation(loc);
				sensorLocation = loc;

				if(recalc)
					recalculateGeoItems();
				
			} else {
				// get Kalman prediction and test it's distence
				double latPredict = opencv.kalmanPredictLat(loc.getLatitude());
				double lngPredict = opencv.kalmanPredictLng(loc.getLongitude());
		
				Location locPred = new Location("kalman");
				locPred.setLatitude(latPredict);
				locPred.setLongitude(lngPredict);
				
				// Fixes 10 m or more from the prediction are dropped. Accepted ones feed the
				// average rather than setting the location directly.
				if(locPred.distanceTo(loc) < KALMAN_LOWPASS_DIS_METRES){
					sensorLocation = locPred;
					setDerivedLocation();
				}
			}
		} else {
			// Once GPS has supplied a fix, fixes from other providers are ignored.
			if(!locationFromGPS){
				//this will be the 1st location received most likley form network
				// but it can be used to init geoitems and then updates as better 
				// locations come to hand
				boolean recalc = false;
				if (lastGeoLocation.distanceTo(loc) > RECALC_DIS_METRES) {
					recalc = true;
				}
				locationSet = true;
				// Replaces the location object, so holders of the previous reference keep the old
				// position.
				setLocation(loc);
				if(recalc)
					recalculateGeoItems();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isLocationFromGPS() {
		return locationFromGPS;
	}
	
	public boolean isLocationFromDb() {
		return locationFromDb;
	}
	
	public boolean isLocationSet(){
		return locationSet;
	}

	private void setDerivedLocation() {
		if(sensorLocation != null){
			float[] loc = avgLoc.average(new float[]{(float) sensorLocation.getLatitude() ,(float) sensorLocation.getLongitude()});
			// The location does not move until the average reports a fullness of at least 20, so
			// early fixes only fill it.
			if(avgLoc.getFullness() >= 20){
			
				Location locAveraged = new Location("averaged");
				locAveraged.setLatitude(loc[0]);
				locAveraged.setLongitude(loc[1]);
				 
				// Moves of 40 m or less are ignored. A move recalculates items only when the new
				// point is over 200 m from the last search point.
				if(locAveraged.distanceTo(location) > UPDATE_DIS_METRES){
					boolean recalc = false;
					if (lastGeoLocation.distanceTo(locAveraged) > RECALC_DIS_METRES) {
						recalc = true;
					}
					setLocation(loc[0], loc[1]);
					if(recalc)
						recalculateGeoItems();
				}
			}
		}
	}
	private void setLocation(Location loc) {
		// Swaps the object; setLocation(lat, lng) instead writes into whichever object is current.
		location = loc;
		informListeners();
	}
	
	public void setLocation(double lat, double lng) {
		location.setLatitude(lat);
		location.setLongitude(lng);
		locationSet = true;
		informListeners();
	}
	
	public Location getLocation(){
		return location;
	}

}
