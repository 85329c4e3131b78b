/*
 * Draws a radar of nearby items according to GlobalStore's orientation: a small disk in a screen
 * corner for the four rotations, or a centred disk filling the screen in flat mode. Each onDraw
 * turns every item's bearing and distance into a point inside the disk, and draws a 60-degree
 * wedge that marks the forward direction. setItems supplies the data and requests a redraw, while
 * setUpdating only changes the disk colour at the next draw.
 */
package com.dratatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import com.dratatra.activity.GlobalStore;

public class RadarView extends View {

	/**
	 * Items to plot; when null, only the disk, the wedge and the centre mark are drawn.
	 */
	GeoItemViewBean[] items;

	/**
	 * Distance units mapped onto the radius in corner mode; an item at distence 75 lands 75 / 150
	 * * 50 = 25 px from the centre.
	 */
	private static final float RADAR_RANGE_SMALL = 150;
	private static final float RADAR_RANGE_BIG = 1000;
	private static final float RADAR_RADIUS = 50;

	/**
	 * Greys the disk while true; it does not invalidate, so the change shows at the next draw.
	 */
	boolean updating = false;

	public RadarView(Context context) {
		super(context);
		init(context);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public void setItems(GeoItemViewBean[] items) {
		this.items = items;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int layout = GlobalStore.getInstance().getOrientation();

		float x, y; // 小雷达中心
		double start;

		// 绘制
		float radarRange = RADAR_RANGE_SMALL;
		float radarRadius = RADAR_RADIUS;
		boolean big = false;

		// start is the screen angle, in degrees, of straight ahead; with ROTATION_0..270 being
		// 0..3, it is -90, 0, 90 and -180 for the four rotations. Corner centres sit 60 px in, so
		// the 50 px disk fits with 10 px to spare.
		if (layout == Surface.ROTATION_0) {
			x = canvas.getWidth() - 60;
			y = canvas.getHeight() - 60;
			start = -Surface.ROTATION_90 * 90;
		} else if (layout == Surface.ROTATION_90) {
			x = 60;
			y = canvas.getHeight() - 60;
			start = -Surface.ROTATION_0 * 90;
		} else if (layout == Surface.ROTATION_180) {
			x = 60;
			y = 60;
			start = Surface.ROTATION_90 * 90;
		} else if (layout == Surface.ROTATION_270) {
			x = canvas.getWidth() - 60;
			y = 60;
			start = -Surface.ROTATION_180 * 90;
		} else if (layout == GlobalStore.LAYOUT_FLAT) {
			// 放大之后，分开处理
			if (GlobalStore.getInstance().isConnectivity()) {
				// 网络连接，不绘制
				return;
			}

			x = canvas.getWidth() / 2;
			y = canvas.getHeight() / 2;
			// The radius is half the shorter side, so the disk touches the nearer pair of edges.
			int w2h = x > y ? (int) y : (int) x;

			radarRange = RADAR_RANGE_BIG;
			radarRadius = w2h;
			start = -Surface.ROTATION_90 * 90;
			big = true;
		} else {
			return;
		}

		Paint paint = new Paint();
		if (updating) {
			paint.setColor(Color.GRAY);
		} else if(GlobalStore.getInstance().getLocPeer().isLocationFromDb()){
			//当前位置取自数据库
			paint.setColor(0xff91050f);
		}else {
			paint.setColor(Color.BLACK);
		}
		paint.setTextSize(10);
		canvas.drawCircle(x, y, radarRadius, paint);

		paint.setColor(Color.RED);
		canvas.drawRect(x - 1, y - 1, x + 1, y + 1, paint);

		if (big) {
			Paint paintb = new Paint();
			paintb.setColor(Color.RED);
			paintb.setStyle(Style.STROKE);
			canvas.drawCircle(x, y, radarRadius / 3, paintb);
			canvas.drawCircle(x, y, radarRadius / 3 * 2, paintb);
		}

		// 绘制前方向夹角
		float startX = (float) -(radarRadius * Math.sin(Math.toRadians(30
				+ start)));
		float startY = (float) (radarRadius * Math.cos(Math.toRadians(30
				+ start)));

		// A point at angle a and distance r lands at (x + r·sin a, y − r·cos a), so 0 degrees
		// points up and angles grow clockwise; these two lines sit 30 degrees either side of
		// start.
		canvas.drawLine(x, y, x - startX, y - startY, paint);

		startX = (float) -(radarRadius * Math.sin(Math.toRadians((-30)
				+ start)));
		startY = (float) (radarRadius * Math.cos(Math.toRadians((-30)
				+ start)));

		canvas.drawLine(x, y, x - startX, y - startY, paint);

		 GeoItemViewBean following = null;
		 
		if (items != null) {
			for (GeoItemViewBean item : items) {

				if (!item.following) {
					double angle = item.bearing;

					// Java's % keeps the sign, so the angle may be negative, which sin and cos
					// accept.
					angle = (angle + start) % 360;

					double dis = item.distence / radarRange * radarRadius;

					// Items at or beyond the rim are skipped, not clamped to it.
					if (dis < radarRadius) {
						startX = (float) -(Math.sin(Math.toRadians(angle)) * dis);
						startY = (float) (Math.cos(Math.toRadians(angle)) * dis);

						float px = x - startX;
						float py = y - startY;
						Paint paint2 = new Paint();
						paint2.setColor(Color.WHITE);
						canvas.drawRect(px - 2, py - 2, px + 2, py + 2, paint2);

						if (big) {
							// Rotating by start around the point, then back afterwards, lines the
							// label up with the forward direction and leaves the canvas unchanged
							// for later items.
							canvas.rotate((float) start, px, py);
							String text = item.text;
							// Labels longer than 20 characters are cut to 20 and followed by
							// "...".
							if (text.length() > 20) {
								text = text.substring(0, 20);
								text += "...";
							}

							canvas.drawText(text, px - 2, py - 4, paint2);

							canvas.rotate((float) -start, px, py);
						}
					}

				} else {
					// Followed items are not plotted; only the last one found is kept, and it
					// turns the centre mark green.
					following = item;
				}
			}
			
			if(following != null){
				Paint paintb = new Paint();
				paintb.setColor(Color.GREEN);
				canvas.drawRect(x - 2, y - 2, x + 2, y + 2,
							paintb);
			}
		}

	}

}
