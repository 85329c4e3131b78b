/*
 * Draws a red outline guide for where a face should sit, an oval with two dots and a line, laid
 * out for the orientation GlobalStore reports. It registers with GlobalStore when constructed and
 * redraws whenever the orientation changes. Orientations other than the two layout constants draw
 * nothing.
 */
package com.dratatra.facecapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dratatra.activity.GlobalStore;
import com.dratatra.events.OrientationChangedListener;

public class DrawView extends View implements OrientationChangedListener{
	Paint paint = new Paint();

	public DrawView(Context context) {
		super(context);
		init();
		
	} 

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	} 

	private void init(){
		paint.setColor(Color.RED);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);
		GlobalStore.getInstance().addOrientationChangedListener(this);
	}
	
	public void onDraw(Canvas canvas) { 
		// Each branch switches to FILL for the dots, so every draw starts back in STROKE.
		paint.setStyle(Style.STROKE);
		int currentLayout = GlobalStore.getInstance().getOrientation();
		int radius = 0;
		if (canvas.getWidth() > canvas.getHeight()){
			radius = canvas.getHeight();
		} else {
			radius = canvas.getWidth();
		}
		int i = radius / 2;
		
		int centerX = canvas.getWidth()/2;
		int centerY = canvas.getHeight()/2;
		if (currentLayout == GlobalStore.LAYOUT_PORTRAIT_UP){
		// Example on an 800x480 canvas: incrX 100 and incrY 60 give an oval from (100,60) to
		// (700,420), dots at x 300 with y 360 and 120, and a line at x 600 from y 160 to 320.
		int incrX = canvas.getWidth()/8;
		int incrY = canvas.getHeight()/8;
		RectF r = new RectF(incrX, 
							incrY, 
							canvas.getWidth() - incrX, 
							canvas.getHeight() - incrY);
		canvas.drawOval(r, paint);
		
		paint.setStyle(Style.FILL);
		canvas.drawCircle(centerX - incrX, (canvas.getHeight() / 4)+centerY, 10, paint);
		canvas.drawCircle(centerX - incrX, centerY-(canvas.getHeight() / 4), 10, paint);
		paint.setStyle(Style.STROKE);
		canvas.drawLine(centerX+(2*incrX), centerY-(canvas.getHeight() / 6), 
						centerX+(2*incrX), centerY+(canvas.getHeight() / 6), paint);
		
		} else if (currentLayout == GlobalStore.LAYOUT_LANDSCAPE_UP){
		// Example on an 800x480 canvas: centerX 400 gives an oval from x 240 to 560 over the full
		// height, dots at x 300 and 500 with y 144, and a line at y 336 from x 300 to 500.
		float left = centerX - centerX/2.5f;
		float top = 0.0f;
		float right = centerX + centerX/2.5f;
		float bottom = canvas.getHeight();
		RectF r = new RectF(left, top, right, bottom);
		canvas.drawOval(r, paint);
		int incrX = canvas.getWidth()/8;
		int incrY = canvas.getHeight()/4;
		paint.setStyle(Style.FILL);		
		canvas.drawCircle(centerX - incrX, (centerY - canvas.getHeight()/5), 10, paint);
		canvas.drawCircle(centerX + incrX, (centerY - canvas.getHeight()/5), 10, paint);
		paint.setStyle(Style.STROKE);
		canvas.drawLine(centerX - incrX, (centerY + canvas.getHeight()/5), centerX + incrX, (centerY + canvas.getHeight()/5), paint);
		}
	} 

	public void orientation(int o) 
	{
		// postInvalidate may be called off the UI thread; onDraw reads the orientation again, so o
		// is not kept.
		postInvalidate();
	}
	

	
}
