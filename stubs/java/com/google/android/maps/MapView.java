/*
 * Stand-in for Google Maps v1's MapView: no tiles (there is no map server here), a plain
 * background with the overlays drawn over it in a Web Mercator projection of 256-pixel tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends android.view.ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls = null;
	int zoom = MIN_ZOOM;
	GeoPoint center = new GeoPoint(0, 0);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Drawn in order over the background, the last on top; the last takes touches first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * Called after the centre, the zoom or the view's size changed, i.e. what the map shows;
	 * subclasses that watch the map override it and call super, which redraws.
	 */
	protected void onAreaChanged() {
		postInvalidate();
	}

	/** The world's width (and height) in pixels at the current zoom. */
	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	/** Mercator y of a latitude, 0 at the top of the world and 1 at its bottom. */
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitudeOf(double mercatorY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
	}

	/** Longitude shown across the view's width, E6. */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360.0 / worldSize() * 1E6);
	}

	/** Latitude shown across the view's height around the centre, E6. */
	public int getLatitudeSpan() {
		double y = mercatorY(center.getLatitudeE6() / 1E6);
		double half = getHeight() / 2.0 / worldSize();
		return (int) ((latitudeOf(y - half) - latitudeOf(y + half)) * 1E6);
	}

	/** Where point lies in the view, in pixels. */
	Point toPixels(GeoPoint point) {
		double world = worldSize();
		double dx = (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / 360.0 * world;
		double dy = (mercatorY(point.getLatitudeE6() / 1E6)
				- mercatorY(center.getLatitudeE6() / 1E6)) * world;
		return new Point((int) Math.round(getWidth() / 2.0 + dx),
				(int) Math.round(getHeight() / 2.0 + dy));
	}

	/** Shows or hides + and - buttons at the bottom centre, each changing the zoom by one. */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
			addView(zoomControls);
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (zoomControls != null) {
			int w = zoomControls.getMeasuredWidth();
			int h = zoomControls.getMeasuredHeight();
			int left = (r - l - w) / 2;
			zoomControls.layout(left, b - t - h, left + w, b - t);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		onAreaChanged();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/** Offers the touch to the overlays, the top one first; the map keeps every touch. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				break;
			}
		}
		return true;
	}
}
