/*
 * Stand-in for Google Maps v1's MyLocationOverlay, of which the app uses the compass only: while
 * enabled, a compass needle in the map's top left corner points north.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MyLocationOverlay extends Overlay implements SensorEventListener {
	private static final float RADIUS = 24;

	private final SensorManager sensorManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean compassEnabled = false;
	/** Degrees from north to the phone's heading, clockwise. */
	private float azimuth = 0;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void enableCompass() {
		compassEnabled = true;
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void disableCompass() {
		compassEnabled = false;
		sensorManager.unregisterListener(this);
		mapView.postInvalidate();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		azimuth = event.values[0];
		mapView.postInvalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!compassEnabled) {
			return;
		}
		float c = 2 * RADIUS;
		canvas.save();
		canvas.translate(c, c);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(0, 0, RADIUS, paint);
		canvas.rotate(-azimuth);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		canvas.drawLine(0, 0, 0, -RADIUS, paint);
		paint.setStrokeWidth(0);
		canvas.restore();
	}
}
