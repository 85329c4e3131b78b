package com.dratatra.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * The translucent GL layer of the AR screen, drawn by an AugmentedRealityView over the camera
 * preview. The activity makes the holder's format translucent; this view asks for an alpha channel
 * and a depth buffer and sits above the camera's surface.
 */
public class MyGLSurfaceView extends GLSurfaceView {

	AugmentedRealityView renderer;

	/**
	 * The media overlay order has to be set before the view is attached to its window.
	 */
	public MyGLSurfaceView(Context context) {
		super(context);
		setZOrderMediaOverlay(true);
	}

	/**
	 * Makes the renderer, which also listens to the sensors, and starts rendering with it. Call
	 * once.
	 */
	public void init(DrawView dv, RadarView rv, Handler ui_Handler) {
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		renderer = new AugmentedRealityView(this, rv, dv, ui_Handler, true);
		setRenderer(renderer);
	}

	public AugmentedRealityView getRenderer() {
		return renderer;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderer.onSurfaceDestroyed();
		super.surfaceDestroyed(holder);
	}
}
