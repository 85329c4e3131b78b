/*
 * Draws a rotated text label for the selected GeoItemViewBean and turns touch gestures into calls
 * on an AugmentedRealityView. Each onDraw reads the global orientation. In a non-flat orientation
 * it labels the selected item when it is close enough, within 70 degrees of bearing and pitch, and
 * no GeoDrawable is speaking. In the flat orientation it fills the view gray only while
 * GlobalStore reports no connectivity. Scroll distances and single-tap positions go to the view
 * given to setAR, with the tap's y flipped using the height cached on the first draw.
 */
package com.dratatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dratatra.activity.GlobalStore;
import com.dratatra.view.gl.GeoDrawable;

public class DrawView extends View implements GestureDetector.OnGestureListener {
	/**
	 * A label is drawn only when the distance is strictly below this value.
	 */
	public static final int MAX_TEXT_VIEWING_DIS = 100;
	private static final String TAG = "DrawView";
	GeoItemViewBean selected;
	GeoItemViewBean[] items;
	Paint paint = new Paint();
	Paint paintBG = new Paint();
	Paint paintBGSel = new Paint();
	AugmentedRealityView ar = null;
	private GestureDetector gestureScanner;
	/**
	 * These are captured from the first canvas seen by onDraw and stay 0 until then. A tap before
	 * the first draw therefore passes -y to touchEvent.
	 */
	int width = 0, height = 0;

	public DrawView(Context context, AttributeSet set) {
		super(context, set);
		init(context);
	}

	public DrawView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.LEFT);
		paintBG.setColor(Color.GRAY);
		paintBGSel.setColor(Color.RED);
		gestureScanner = new GestureDetector(context, this);
		gestureScanner.setIsLongpressEnabled(true);
	}

	/**
	 * Does not invalidate, so a new selection appears at the next redraw.
	 */
	public void setSelectedItem(GeoItemViewBean item) {
		selected = item;
	}

	public void setItems(GeoItemViewBean[] items) {
		this.items = items;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (width == 0) {
			width = canvas.getWidth();
			height = canvas.getHeight();
		}
		int orientation = GlobalStore.getInstance().getOrientation();
		if (orientation != GlobalStore.LAYOUT_FLAT) {
			if (!GeoDrawable.isIsspeaking() && selected != null) {
				double bear = selected.bearing;
				// Maps bearings above 180 into the negative range; for example, 350 becomes -10,
				// which falls inside the 70-degree window.
				if (bear > 180)
					bear = bear - 360;
				if (selected.distence < MAX_TEXT_VIEWING_DIS && bear > -70
						&& bear < 70 && selected.pitch > -70
						&& selected.pitch < 70) {
					// draw the text
					int offset = 80;
					// Nearer items get bigger text pushed farther from the point. For example,
					// distance 30 gives 16px text and a 40px offset, and distance 80 gives 12px
					// text and a 20px offset.
					if (selected.distence < 25) {
						paint.setTextSize(20);
						offset = 80;
					} else if (selected.distence < 50) {
						paint.setTextSize(16);
						offset = 40;
					} else {
						paint.setTextSize(12);
						offset = 20;
					}
					float x = selected.screenX;
					// screenY counts from the bottom while the canvas counts from the top. For
					// example, height 800 and screenY 200 give y 600.
					float y = canvas.getHeight() - selected.screenY;
					String text = selected.text;
					Rect textBounds = new Rect();
					paint.getTextBounds(text, 0, text.length(), textBounds);
					float angle = 0;
					if (orientation == GlobalStore.LAYOUT_PORTRAIT_UP || orientation == GlobalStore.LAYOUT_FLAT) {
						angle = -90;
						x += offset;
					} else if (orientation == GlobalStore.LAYOUT_LANDSCAPE_DOWN) {
						angle = -180;
						y -= offset;
					} else if (orientation == GlobalStore.LAYOUT_PORTRAIT_DOWN) {
						angle = 90;
						x -= offset;
					} else {
						angle = 0;
						y += offset;
					}
					// textBounds is measured relative to a baseline at the origin, so adding x and
					// y puts the pivot at the text's center on the canvas. The opposite rotation
					// about the same pivot after drawing restores the canvas.
					canvas.rotate(angle, textBounds.exactCenterX() + x,
							textBounds.exactCenterY() + y);
					// The background extends 5px past the text on each side and 5px below the
					// baseline, and its top sits one text height above y.
					RectF rect = new RectF(x - 5, y - textBounds.height(), x
							+ textBounds.width() + 5, y + 5);
					canvas.drawRoundRect(rect, 10, 10,
							selected.selected ? paintBGSel : paintBG);
					canvas.drawText(text, x, y, paint);
					canvas.rotate(-angle, textBounds.exactCenterX() + x,
							textBounds.exactCenterY() + y);
				}
			}
		} else {
			// draw the gray rect
			if (!GlobalStore.getInstance().isConnectivity())
				canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(),
						paintBG);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(event);

		Point mp = new Point();
		mp.x = event.getX();
		mp.y = event.getY();
		invalidate();
		return true;
	}

	public void setAR(AugmentedRealityView ar2) {
		this.ar = ar2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean result = false;
		if (isEnabled()) {
			// The event counts as handled when the gesture detector consumes it or when it is
			// ACTION_UP; otherwise View's default handling decides.
			if (gestureScanner.onTouchEvent(me) || me.getAction()==MotionEvent.ACTION_UP) {
				result = true;
			}
		}
		return result || super.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scroll distances are forwarded unchanged; returning false leaves the event unconsumed by
		// this callback.
		if (ar != null)
			ar.scrollEvent(distanceX, distanceY);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// height - y converts to a bottom-origin coordinate, the same convention used for screenY
		// in onDraw.
		if (ar != null)
			ar.touchEvent(e.getX(), height - e.getY());
		return false;
	}

}
