/*
 * Map marker layer whose items are kept in a list plus a string-key index, so adding an item with
 * an existing key replaces it instead of duplicating it. Callers add note items with a type that
 * picks a marker, or the user's own location item, whose text and marker follow GeoDrawable's
 * gathered and following state. Every change, and every read by the map framework, locks the item
 * list, because items can be added off the UI thread.
 */
package com.dratatra.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.dratatra.R;
import com.dratatra.view.gl.GeoDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide Overlays for Map
 * 
 *
 */

public class MapOverlays extends ItemizedOverlay<OverlayItem> 
{
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private Map<String, OverlayItem> keyToOverlay = new HashMap<String, OverlayItem>();
    private Context mContext;
	
	public Drawable bee;
	public Drawable beetle;
	public Drawable dancer;
	public Drawable myLocGathered;
	public Drawable myLocChained;
	
	public MapOverlays(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets each drawable's bounds so its bottom centre sits on the item's
		// point; markers set later with setMarker rely on this being done here.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		bee = boundCenterBottom(mContext.getResources().getDrawable(R.drawable.beemapicon));
		beetle = boundCenterBottom(mContext.getResources().getDrawable(R.drawable.beetlemapicon));
		dancer = boundCenterBottom(mContext.getResources().getDrawable(R.drawable.dancermapicon));
		myLocGathered = boundCenterBottom(mContext.getResources().getDrawable(R.drawable.mylocgather));
		myLocChained = boundCenterBottom(mContext.getResources().getDrawable(R.drawable.mylocchain));
	}
	
	public void myPopulate()
	{
		// Clears any focused index before populate so it cannot refer to an item position that has
		// changed.
		setLastFocusedIndex(-1);
		populate();
	}
	
	private String getMyLocMessage()
	{
		if (GeoDrawable.isGeoGathered())
		{
			return GeoDrawable.getNumGathered() + " " + mContext.getString(R.string.gathered_total);
		}
		else
		{
			return GeoDrawable.getNumFollowing() + " " + mContext.getString(R.string.chained_total);
		}
	}
	
	public void addMyLocOverlay(OverlayItem overlay)
	{
		// A null argument refreshes the existing my-location item at its current point, and does
		// nothing if none has been added yet.
		if (null == overlay)
		{
			overlay = keyToOverlay.get(MY_LOC_KEY);
			if (null == overlay)
				return;
		}
		OverlayItem onew = new OverlayItem(overlay.getPoint(), mContext.getString(R.string.your_loc_map), getMyLocMessage());
	    // With nothing gathered and nothing followed, no marker is set and the default marker from
	    // the constructor is drawn.
	    if (GeoDrawable.isGeoGathered())
	    {
	    	// setMarker doesn't redo the bindcenter trick
	    	onew.setMarker(myLocGathered);
	    }
	    else if (GeoDrawable.getNumFollowing() > 0)
	    {
	    	onew.setMarker(myLocChained);
	    }
	    addOverlay(MY_LOC_KEY, onew);		
	}
	
	public void addOverlay(String key, OverlayItem overlay, String type)
	{
		// Any other type, including null or empty, keeps the item's default marker; calling equals
		// on the literal handles null.
		if ("bee".equals(type))
		{
			overlay.setMarker(bee);
		}
		else if ("beetle".equals(type))
		{
			overlay.setMarker(beetle);
		}
		else if ("dancer".equals(type))
		{
			overlay.setMarker(dancer);
		}
		
		addOverlay(key, overlay);
	}
	
	private void addOverlay(String key, OverlayItem overlay) 
	{
		synchronized (mOverlays)
		{
			setLastFocusedIndex(-1);
			if (keyToOverlay.containsKey(key))
			{
				// Removes the old item for this key so each key appears at most once in the list.
				mOverlays.remove(keyToOverlay.get(key));
			}
			keyToOverlay.put(key, overlay);
			mOverlays.add(overlay);
			// populate makes the framework rebuild its items through size and createItem.
			populate();
		}
	}

	@Override
	protected OverlayItem createItem(int i) 
	{
		synchronized (mOverlays)
		{
			return mOverlays.get(i);
		}
	}

	@Override
	public int size() {
		synchronized (mOverlays)
		{
			return mOverlays.size();
		}
	}
	
	@Override
	public void draw(Canvas canvas, 
                     com.google.android.maps.MapView mapView, 
                     boolean shadow)
	{
		synchronized(mOverlays)
		{
			// Shadow is always passed as false, so markers are drawn without shadows.
			super.draw(canvas, mapView, false);
		}
	}
    
	@Override
	protected boolean onTap(int i) {
		synchronized (mOverlays)
		{
			// Shows the tapped item's snippet briefly; returning true marks the tap as handled.
			Toast.makeText(mContext, mOverlays.get(i).getSnippet(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

    public static final String MY_LOC_KEY = "me";
}
