/*
 * Stand-in for Google Maps v1's ItemizedOverlay: draws a marker for each item at its point and
 * calls onTap(index) when a tap lands on a marker.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	/** The items as the last populate read them. */
	private volatile List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable's bottom centre sits on the point it is drawn at. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through size and createItem; call it whenever they change. */
	protected final void populate() {
		int n = size();
		List<Item> read = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	/** The item that has the focus, -1 for none; this stand-in draws no focus. */
	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	/** Called when a tap lands on item i's marker; true if it was handled. */
	protected boolean onTap(int i) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** A tap (the touch going up) on a marker, the last drawn first, goes to onTap. */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (e.getActionMasked() != MotionEvent.ACTION_UP) {
			return false;
		}
		List<Item> current = items;
		for (int i = current.size() - 1; i >= 0; i--) {
			Item item = current.get(i);
			Point p = mapView.toPixels(item.getPoint());
			if (markerOf(item).getBounds().contains((int) e.getX() - p.x, (int) e.getY() - p.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}
}
