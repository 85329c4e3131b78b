/*
 * Draws a text label with a rectangular outline on a Canvas, rotating the drawing to suit the
 * current screen rotation.
 */
package com.dratatra.canvas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;

public class Button {

	Paint p = null;
	String text = null;
	int x;
	int y;
	Rect rect;
	static final int BORDER_SIZE = 5;
	public Button(String text, int size, int color, int x,int y) {
		this.text = text;
		this.p = new Paint();
		this.p.setColor(color);
		this.p.setAntiAlias(true);
		this.p.setTextSize(size);
		this.x = x;
		this.y = y;
		this.p.setStyle(Paint.Style.STROKE);
		this.rect = new Rect();
		// Measures the text once. The rect is relative to the baseline origin, so its top is
		// normally negative.
		this.p.getTextBounds(text, 0, text.length(), rect);
	}
	
	public void onDraw(Canvas canvas, int currentLayout) {
		float startAngle = 0;
		int xLoc = this.x;
		int yLoc = this.y;
		// ROTATION_0 or -1 swaps the coordinates. On a 480-wide canvas, a button at x=20, y=100 is
		// drawn at xLoc=380, yLoc=20 and turned -90 degrees.
		if(currentLayout == Surface.ROTATION_0 || currentLayout == -1 ) {
			 xLoc = canvas.getWidth() - this.y;
			 yLoc = this.x;
			 startAngle = -90;
		 } else if(currentLayout == Surface.ROTATION_180) {
			 startAngle = 90;
		 } else if(currentLayout == Surface.ROTATION_270) {
			 startAngle = -180;
		 }
		
		RectF border = new RectF(rect);
		// The border is the text bounds moved to the draw position and padded by BORDER_SIZE on
		// each side.
		border.bottom = (yLoc + border.bottom + BORDER_SIZE);
		border.top = yLoc + border.top - BORDER_SIZE;
		border.left = (xLoc + border.left - BORDER_SIZE);
		border.right = xLoc + border.right + BORDER_SIZE;
		Path bPath = new Path();
		
		bPath.addRect(border, Path.Direction.CW);
		// Rotates about the text's centre, draws, then rotates back by the same angle so later
		// drawing on the canvas is not rotated.
		canvas.rotate(startAngle, xLoc + rect.exactCenterX(), yLoc + rect.exactCenterY());
    	canvas.drawText(this.text, xLoc, yLoc, p);
    	canvas.drawPath(bPath, p);
		canvas.rotate(-startAngle, xLoc + rect.exactCenterX(), yLoc + rect.exactCenterY());
	}
}
