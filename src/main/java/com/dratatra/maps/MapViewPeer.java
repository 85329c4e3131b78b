/*
 * Drives the map screen by adding two MapOverlays layers, one for note avatars and one for the
 * user's own location, plus the platform's location overlay. Location updates recentre and zoom
 * the map and move the own-location item. onMapChanged reloads the notes in the visible area on a
 * background task and skips followed notes. create must run before getInstance or onMapChanged,
 * and onResume and onPause attach and detach the location listener and the compass.
 */
package com.dratatra.maps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.events.OrientationChangedListener;
import com.dratatra.geo.MyLocationListener;
import com.dratatra.view.gl.GeoDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapViewPeer implements OrientationChangedListener, 
		MyLocationListener
{
	private static MapViewPeer thePeer = null;
	
	public static MapViewPeer create(Context context, MapView mapView) 
	{
		// Each call replaces the shared instance, so getInstance and the background task use the
		// most recently created peer.
		thePeer = new MapViewPeer(context, mapView);
		return thePeer;
	}
	
	public static MapViewPeer getInstance() 
	{
		return thePeer;
	}
	
	private MapViewPeer(Context context, MapView mapView) 
	{
		mContext = context;
		this.mapView = mapView;
        mapView.setBuiltInZoomControls(true);
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = context.getResources().getDrawable(R.drawable.myloc);
        itemizedoverlay = new MapOverlays(drawable, context);
        noShadowOverlay = new MapOverlays(drawable, context);
        itemizedoverlay.myPopulate();
        noShadowOverlay.myPopulate();

        mapOverlays.add(itemizedoverlay);
        mapOverlays.add(noShadowOverlay);
        
        // use a location that is already known
        Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
        if (null != loc)
        {
        	// Centres the map on the last known location at once instead of waiting for the next
        	// update.
        	updateMyOverlay(loc);
        }
        
        GlobalStore.getInstance().addOrientationChangedListener(this);
        initMyLocation();		
	}
	
    private void initMyLocation() {
        myLocOverlay = new MyLocationOverlay(mContext, mapView);
        mapView.getOverlays().add(myLocOverlay);
    }
    
    public void onPause() 
    {
    	GlobalStore.getInstance().getLocPeer().removeListener(this);
        
        // overlay code:
        myLocOverlay.disableCompass();
    }
    
    public void onResume()
    {
    	GlobalStore.getInstance().getLocPeer().addListener(this);
    	
    	myLocOverlay.enableCompass();
    }
    
    public void onMapChanged()
    {
        // The database query runs off the UI thread; the task finds this peer through getInstance.
        new UpdateAvatarsTask().execute();
    }    
    
    private static class UpdateAvatarsTask extends AsyncTask<Void, Void, Void>
    {

		@Override
		protected void onPreExecute() 
		{			
		}
		
		@Override
		protected Void doInBackground(Void... unused) 
		{
			MapViewPeer.getInstance().addAvatars();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
		}
    }
    
    /**
     * Synchronized with the other update methods so a background reload and a location update do
     * not interleave on the overlays.
     */
    private synchronized void addAvatars()
    {
		NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
		if (null == db)
		{
			// database not open
			return;
		}

		// Ids of followed notes; these notes are left off the map.
		Set<Long> chained = new HashSet<Long>();
		Cursor fcursor = db.fetchAllFollows();
        while(fcursor.moveToNext())
        {
        	long fkey = fcursor.getLong(fcursor.getColumnIndexOrThrow("note_id"));
        	chained.add(fkey);
        }
        fcursor.close();
        
    	// Spans are in microdegrees; half of each is added to and taken from the centre to get the
    	// visible box, e.g. a centre latitude of 48000000 with a span of 2000000 gives 47.0 to
    	// 49.0 degrees.
    	int latSpan = mapView.getLatitudeSpan();
		int lngSpan = mapView.getLongitudeSpan();
		
		latSpan /= 2;
		lngSpan /= 2;
		
		GeoPoint center = mapView.getMapCenter();
		double seLat = (center.getLatitudeE6() - latSpan) / 1000000.0;
		double nwLat = (center.getLatitudeE6() + latSpan) / 1000000.0;
		double seLng = (center.getLongitudeE6() - lngSpan) / 1000000.0;
		double nwLng = (center.getLongitudeE6() + lngSpan) / 1000000.0;
		
		Cursor cursor = db.fetchAllNotesInBoundingBox(seLat, seLng, nwLat, nwLng);
		if (null == cursor)
		{
			return;
		}
        while(cursor.moveToNext())
        {
        	// The note id becomes the overlay key, so a reload replaces an existing item; items
        	// added earlier that now fall outside the box stay in the overlay.
        	long key = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        	if (chained.contains(key))
        	{
        		continue;
        	}
        	double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        	double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
        	String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        	String text = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        	String chosenAvatar = cursor.getString(cursor.getColumnIndexOrThrow("avatarid"));
    		// Casting to int truncates, e.g. 48.1234567 degrees gives 48123456 microdegrees.
    		GeoPoint pos = new GeoPoint((int) (1E6*lat), (int) (1E6*lng));
    		OverlayItem overlayitem = new OverlayItem(pos, title, title + " : " + text);
    	    itemizedoverlay.addOverlay("" + key, overlayitem, chosenAvatar);
        }
        
        cursor.close();
        // postInvalidate schedules the redraw from this non-UI thread.
        mapView.postInvalidate();
    }
    
    private synchronized void addAvatars(ArrayList<GeoDrawable> geoItems)
    {
    	for (GeoDrawable g : geoItems)
    	{
    		// Only items neither followed nor gathered are added; the empty type keeps the default
    		// marker.
    		if (!g.isFollowing() && !g.isGathered())
    		{
    			GeoPoint pos = new GeoPoint((int) (1E6 * g.getLat()), (int) (1E6 * g.getLng()));
    			OverlayItem overlayitem = new OverlayItem(pos, g.getTitle(), 
    					g.getTitle() + ": " + g.getText());
    			itemizedoverlay.addOverlay(g.getKey() + "", overlayitem, "");
    		}
    	}
    	mapView.postInvalidate();
    }
    
    public synchronized void updateMyOverlay()
    {
    	// Null makes the overlay rebuild its own-location item at the stored point with the
    	// current counts.
    	noShadowOverlay.addMyLocOverlay(null);
        mapView.postInvalidate();    	
    }
   
    private synchronized void updateMyOverlay(Location loc)
    {
    	// Every location update resets the zoom to level 18 and recentres the map, overriding any
    	// zoom the user chose.
    	mapView.getController().setZoom(18);
    	GeoPoint myPos = new GeoPoint((int) (1E6*loc.getLatitude()), (int) (1E6*loc.getLongitude()));
        mapView.getController().setCenter(myPos);
        OverlayItem overlayitem = new OverlayItem(myPos, "", "");
        noShadowOverlay.addMyLocOverlay(overlayitem);
        mapView.postInvalidate();
    }    
    
	@Override
	public void orientation(int o) 
	{
		// the map is only shown for orientation -1
		if (o == GlobalStore.LAYOUT_FLAT)
		{
			mapView.setVisibility(View.VISIBLE);
		}
		else
		{
			mapView.setVisibility(View.GONE);            			
		}
	}
   
	@Override
	public void locationUpdate(Location loc) {
		updateMyOverlay(loc);
	}    
	
	/**
	 * Package-level fields set once in the constructor and also read by the background reload.
	 */
	MapView mapView;
	Context mContext;
	MapOverlays itemizedoverlay;
	MapOverlays noShadowOverlay;
	private MyLocationOverlay myLocOverlay;
}
