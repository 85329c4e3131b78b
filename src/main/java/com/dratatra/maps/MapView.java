package com.dratatra.maps;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The map of the AR screen. Whenever the area it shows changes (centre, zoom or size) it tells
 * the MapViewPeer, which reloads the note markers inside the new area.
 */
public class MapView extends com.google.android.maps.MapView
{
	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onAreaChanged()
	{
		super.onAreaChanged();
		// No peer yet while MapViewPeer.create is still placing the map on the first fix; the
		// peer's first load comes with the map's first layout.
		MapViewPeer peer = MapViewPeer.getInstance();
		if (peer != null)
		{
			peer.onMapChanged();
		}
	}
}
