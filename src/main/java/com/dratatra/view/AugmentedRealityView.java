/*
 * Renders geo-located items with OpenGL ES 1.x and turns the scene with the phone's orientation,
 * acting as both the GL renderer and the sensor listener. Accelerometer and magnetometer readings
 * are averaged, turned into a rotation matrix, smoothed through a quaternion and remapped into
 * outR, which drawObjects loads as the modelview matrix. The same readings give yaw and pitch, and
 * every fourth update these refresh each item's bearing, distance and auto-selection for the radar
 * and draw views. Touches set a flag that makes the next frame run a colour-pick pass before the
 * normal draw. Scroll gestures fill counters that each frame uses up to rotate or move the
 * selected item. Item lists loaded on the GL thread reach the drawing code through geoItemsNew,
 * which is swapped in at the start of a frame.
 */
package com.dratatra.view;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.Surface;

import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.GlobalStore;
import com.dratatra.geo.LocationPeer;
import com.dratatra.maths.integrator.IntersectionUtils;
import com.dratatra.utils.DigitalSensorAverage;
import com.dratatra.utils.GeoUtils;
import com.dratatra.utils.OpenGLUtils;
import com.dratatra.utils.XYZ;
import com.dratatra.view.gl.GLTextures;
import com.dratatra.view.gl.GeoDrawable;
import com.dratatra.view.gl.ModelStore;
import com.dratatra.view.gl.OpenGLDrawable;
import com.dratatra.view.gl.PolygonObject;
import com.dratatra.view.gl.Projector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;

import org.gavaghan.geodesy.GlobalCoordinates;

public class AugmentedRealityView implements GLSurfaceView.Renderer, SensorEventListener {


	private static final String TAG = AugmentedRealityView.class.getName();


	private static final double PI = Math.PI;   
	private static final double TWOPI = 2.0 * PI;   
	private static final double PID2 = 0.5 * PI;

	int height;
	int width;

	float xDelta;
	float yDelta;
	float zDelta;

	/**
	 * Yaw and roll are degrees taken from the averaged orientation angles; pitch is set by
	 * setPitch from the averaged accelerometer vector.
	 */
	float mYaw = 0;
	float mPitch = 0;
	float mRoll = 0;

	/**
	 * Global ambient light, applied only in the visible pass of drawObjects.
	 */
	float[] lightGAmbient = { 0.5f, 0.5f, 0.5f, 1.0f };

	float[] lightAmbient = { 0.4f, 0.4f, 0.4f, 1.0f };

	float[] lightDiffuse = { 0.9f, 0.9f, 0.9f, 1.0f };

	float[] lightSpecular = { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * A w of 0 makes LIGHT0 a directional light along +z rather than a point light.
	 */
	float[] lightPos = { 0.0f, 0.0f, 1.0f, 0.0f };

	/**
	 * Latest raw readings; each magnetometer event also sets isReady, which starts a
	 * recomputation.
	 */
	float[] mags = new float[3];
	float[] accels = new float[3];
	float[] orients = new float[3];

	/**
	 * Averaging for magnetometer, accelerometer and orientation angles before they feed the
	 * rotation matrix and heading.
	 */
	DigitalSensorAverage avgMags = new DigitalSensorAverage(3,10);
	DigitalSensorAverage avgAccels = new DigitalSensorAverage(3,10);
	DigitalSensorAverage avgValues = new DigitalSensorAverage(3,10);


	final int matrix_size = 16;
	/**
	 * rotMcurrent receives the unsmoothed matrix from SensorManager, rotM the smoothed one, and
	 * outR the remapped copy loaded into GL.
	 */
	float[] rotM = new float[matrix_size];
	float[] rotMcurrent = new float[matrix_size];

	float[] outR = new float[matrix_size];

	/**
	 * Smoothed orientation; it stays null until the first sensor fix, which seeds it in
	 * setDisplayRotation.
	 */
	Quat4f qDisp = null;

	float[] I = new float[matrix_size];

	float[] values = new float[3];
	float[] avalues = new float[3];

	/**
	 * Cleared once a reading is processed, so matrices are rebuilt once per magnetometer event,
	 * using whichever accelerometer values came last.
	 */
	boolean isReady = false;


	IntersectionUtils intersect = new IntersectionUtils();


	/**
	 * Counts heading updates rather than frames; getUnitVectorHeading refreshes item data when
	 * this is a multiple of 4.
	 */
	long frameCount = 0;
	boolean hit = false;
	Projector mProjector = new Projector();
	boolean created;
	/**
	 * Gesture state: scrollEvent fills the counters, drawObjects decays them by one per frame and
	 * zeroes both after 500 ms with no scroll.
	 */
	long lastScrollTime = 0;
	int scrollCounter = 0;
	int moveCounter = 0;


	/**
	 * Reused buffers for projecting an item's position to window coordinates.
	 */
	float[] win = new float[3];
	float[] obj = new float[4];

	int drawCount = 0;

	boolean debugMethods = false;

	/**
	 * Makes the lone-avatar placement in getUnitVectorHeading happen only once.
	 */
	private boolean dratatraAvatarMoved = false;

	private int sen_i=0;
	private final int SENSOR_RATE_ITERATIONS = 10;
	private boolean getSensorRate = true;
	private DigitalSensorAverage sensorRateAvg = new DigitalSensorAverage(1,SENSOR_RATE_ITERATIONS);
	private long sensorLastUpdate = 0;
	/**
	 * Scratch vector that setPitch rewrites on every call.
	 */
	float[] processedValues = new float[3];



	private boolean mTranslucentBackground;

	MyGLSurfaceView glSurfaceView;
	Handler ui_Handler;

	LocationPeer locPeer;
	ModelStore modelStore;
	java.util.ArrayList<GeoDrawable> geoItems;
	RadarView rv;
	DrawView dv;

	GLTextures textures;	



	/**
	 * Takes a shallow clone of the peer's item list, so the items are shared but later changes to
	 * the peer's list only appear after a reload in onDrawFrame.
	 */
	public AugmentedRealityView(MyGLSurfaceView glSurfaceView, RadarView  rv, DrawView dv, Handler ui_Handler, boolean useTranslucentBackground) {
		mTranslucentBackground = useTranslucentBackground;
		this.glSurfaceView = glSurfaceView;
		locPeer = GlobalStore.getInstance().getLocPeer();

		modelStore =  GlobalStore.getInstance().getModelStore();
		geoItems = (ArrayList<GeoDrawable>)GlobalStore.getInstance().getLocPeer().getGeoItems().clone();	
		// Clears any selection left from an earlier view.
		GeoDrawable.setSelected(null, false);
		this.dv = dv;
		this.rv = rv;
		this.ui_Handler = ui_Handler;

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		boolean useVBO = false;
		boolean supportsDrawTexture = false;


		// VBOs are used unless the renderer is PixelFlinger; for other renderers they need either
		// a version string without "1.0" or a vertex_buffer_object extension. For example, "OpenGL
		// ES-CM 1.0" without that extension gives no VBOs.
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		String version = gl.glGetString(GL10.GL_VERSION);
		String renderer = gl.glGetString(GL10.GL_RENDERER);

		boolean isEmulator = renderer.contains("PixelFlinger");
		boolean isPre2 = version.contains("1.0");
		supportsDrawTexture = extensions.contains("draw_texture");

		if(!isEmulator && (!isPre2 || extensions.contains("vertex_buffer_object"))) {
			useVBO = true;
		}
		else {
			useVBO = false;
		}

		// PolygonObject's flag is only set when VBOs are used; otherwise it is left as it was.
		if(useVBO){
			PolygonObject.setUseVBO(useVBO);
			GlobalStore.getInstance().getModelStore().initVBO(gl);
		}
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);

		// A zero alpha clear colour lets whatever lies behind the surface show through.
		if (mTranslucentBackground) {
			gl.glClearColor(0,0,0,0);
		} else {
			gl.glClearColor(1,1,1,1);
		}
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		textures = GlobalStore.getInstance().getModelStore().getTextures();

		// Only initialises the texture store; the textures are loaded later by the task queued
		// from onDrawFrame.
		textures.initialise();


	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The projector gets the same viewport and projection, so later GLUproject calls match
		// what is drawn.
		gl.glViewport(0, 0, width, height);

		mProjector.setCurrentView(0, 0, width, height);
		// make adjustments for screen ratio
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// 45° vertical field of view, with the aspect ratio taken from the new size.
		GLU.gluPerspective(gl, 45.0f, ((float) width)/height, 0.1f, 1000f);
		mProjector.getCurrentProjection(gl);
		this.width = width;
		this.height = height;
		// Forces onDrawFrame to reload textures and items after every size change.
		modelsLoaded = false;
	}

	public void onSurfaceDestroyed() {
		created = false;
	}


	boolean modelsLoaded = false;
	ArrayList<GeoDrawable> geoItemsNew = null;

	
	float touchX;
	float touchY;
	
	boolean initialised = false;

	/**
	 * Does nothing until modelsLoaded is true. A true selectTest gives a flat pass with no texture
	 * or lighting, so each item's pixels keep its selection test colour for readback.
	 */
	private void drawObjects(GL10 gl, boolean selectTest){
		if(modelsLoaded){
			if(!selectTest){
				gl.glEnable(GL10.GL_TEXTURE_2D);
			}else{
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}


			if(!selectTest){
				//Enable the lighting
				gl.glEnable(GL10.GL_LIGHTING);

				//Set Global ambient lighting.
				gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, lightGAmbient, 0);

				//set the light0 properties
				gl.glEnable(GL10.GL_LIGHT0);
				gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
				gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
				gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
				gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPos, 0);

			}else{
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glDisable(GL10.GL_LIGHT0);
			}

			gl.glDisable(GL10.GL_DITHER);
			if(!selectTest){
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			}

			// Both passes clear colour and depth, so the pick pass's image is replaced by the
			// normal pass in the same frame.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Loading the device rotation as the modelview matrix keeps world-placed items fixed
			// while the phone turns.
			gl.glLoadMatrixf(outR, 0);


			int counter = 0;

			if(!selectTest){
				GeoDrawable selected = GeoDrawable.getSelected();
				long currentTime = System.currentTimeMillis();
				// After 500 ms with no scroll, any remaining movement is dropped at once.
				if((currentTime - lastScrollTime) > 500){
					scrollCounter = 0;
					moveCounter = 0;
				}

				// One step per frame toward zero: a scroll that left scrollCounter at 3 rotates
				// the selection on the next three frames.
				if(scrollCounter > 0){
					scrollCounter--;
				}else if(scrollCounter < 0){
					scrollCounter++;
				}

				boolean wasMoving = (selected != null && selected.isMoving());

				if(moveCounter > 0){
					moveCounter--;
				}else if(moveCounter < 0){
					moveCounter++;
				}

				// Each frame with a nonzero moveCounter moves the selection 1 unit forward or
				// back; for a following item the counter is dropped instead.
				if(moveCounter != 0 && selected != null){
					if(! selected.isFollowing()){
						if(moveCounter > 0){
							moveSelected(1.0f);
						}else{
							moveSelected(-1.0f);

						}
					}else{
						moveCounter = 0;
					}
				}else{
					// Clears the moving flag once the counter has run out.
					if(wasMoving){
						selected.setMoving(false);
					}
				}

			}
			
			Location location = locPeer.getLocation();
			XYZ xyz;



			for (GeoDrawable geoItem : geoItems) {

				gl.glPushMatrix();

				// Following items keep their stored XYZ, while the others are recomputed from the
				// current location every frame.
				if(geoItem.isFollowing()){
					xyz = geoItem.getXYZ();
				}else{
					xyz = GeoUtils.getCoordinates(location.getLatitude(), location.getLongitude(), geoItem.getLat(), geoItem.getLng());
					geoItem.setXYZ(xyz);

				}
				gl.glTranslatef((float) xyz.x, (float) xyz.y, (float) xyz.z);


				// Screen positions are only taken in the visible pass and are later passed to the
				// radar through GeoItemViewBean.
				if(!selectTest){
					// project the item's position to screen coordinates
					mProjector.getCurrentModelView(gl);
					obj[0] = (float) xyz.x;
					obj[1] = (float) xyz.y;
					obj[2] = (float) xyz.z;
					obj[3] = 1.0f;

					mProjector.GLUproject(obj, win, 0);
					geoItem.setScreenXYZ(Math.round(win[0]), Math.round(win[1]), Math.round(win[2]));
				}


				// The selected item's rotation is reset to its bearing each frame, then the
				// current scroll step is added.
				if(geoItem == GeoDrawable.getSelected()){

					geoItem.setRotation(((float)geoItem.getBearing()));
					geoItem.scrollRotation(scrollCounter);
				}

				geoItem.draw(gl, geoItem, textures, selectTest, true);

				gl.glPopMatrix();

				counter++;

			}

		}
	}
	

	@Override
	public void onDrawFrame(final GL10 gl) {
		// The swap happens at frame start on the GL thread, so one frame draws from a single list.
		if(geoItemsNew != null){
			geoItems = geoItemsNew;
			geoItemsNew = null;
		}
		drawCount++;

		if(modelsLoaded == false){
			rv.setUpdating(true);
		}

		// Reloads when models are not loaded or pending items exist, but only after five draws and
		// the initial checks. Until the queued task runs and sets modelsLoaded, each further frame
		// queues another one.
		if((modelsLoaded == false || locPeer.isPendingGeoItems()) && drawCount > 5 && GlobalStore.getInstance().isInitalChecksDone() == true){
		glSurfaceView.queueEvent(new Runnable() {
				public void run() {
					rv.setUpdating(true);
					textures.loadTextures(gl);
					for(OpenGLDrawable o : modelStore.getObjects()){
						o.modifyTextureCoordinates(gl, textures.getTextureDataKeys(), textures);
					}
					if(locPeer.isPendingGeoItems()){
						locPeer.makePendingLive();
					}
					// The new list is handed over through geoItemsNew and swapped in at the start
					// of the next frame.
					geoItemsNew = (ArrayList<GeoDrawable>)locPeer.getGeoItems().clone(); //this is on the GL thread so OK
					modelsLoaded = true;
					rv.setUpdating(false);
					ui_Handler.sendMessage(ui_Handler.obtainMessage(AugRealityActivity.MSG_SHOW_AVATAR_CONTROLS));
				}
		});
		}

		if (recalcSel) {

			// colour-pick selection: draw each item in a distinct grey and read back the touched pixel
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			// A 10×10 scissor box at the touch point limits the pick pass to the area that is read
			// back.
			gl.glScissor((int)touchX, (int)touchY, 10, 10);


			float values[] = new float[geoItems.size()];
			int rgb;
			// Gives item k (counting from 1) the grey k·(255/n)/255. For n = 4 that is 0.25, 0.5,
			// 0.75 and 1.0, read back as 63, 127, 191 and 255.
			float skip = 255.0f / geoItems.size();

			int counter = 1;

			for (GeoDrawable geoItem : geoItems) {
				values[counter-1] = counter * skip / 255.0f;
				if (values[counter-1] > 1) {
					values[counter-1] = 1;
				}
				geoItem.setSelectionTestColor(values[counter-1],values[counter-1],values[counter-1]);
				counter++;
			}

			drawObjects(gl, true);
			gl.glFinish();

			ByteBuffer PixelBuffer = ByteBuffer.allocateDirect(4);
			PixelBuffer.order(ByteOrder.nativeOrder());

			// Since the coordinates of the scissor box are in screen coordinates,
			// we directly use touchPoint as scissor box coordinate system and
			// don't need to convert here.
			// Pick the pixel(s) and directly read its color
			gl.glReadPixels((int)touchX, (int)touchY, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, PixelBuffer);

			byte b[] = new byte[4];
			PixelBuffer.get(b);

			// The colours are grey, so the red byte alone identifies the item.
			int cVal = b[0] & 0xff;

			for(int i=0; i < values.length; i++ ) {
				rgb = (int)(255.0f*values[i]);
				synchronized (this) {
					// A tolerance of ±1 absorbs rounding between the float grey and the stored
					// byte; the first match wins.
					if (rgb == cVal || rgb == (cVal + 1) || rgb == (cVal - 1)) {
						if(i < geoItems.size()){
							GeoDrawable chosenItem = geoItems.get(i);
							// Tapping the selected item again deselects it.
							if(GeoDrawable.getSelected() == chosenItem){
								GeoDrawable.setSelected(null, true);
							}else{
								GeoDrawable.setSelected(chosenItem, true);
							}
							ui_Handler.sendMessage(ui_Handler.obtainMessage(AugRealityActivity.MSG_SHOW_AVATAR_CONTROLS));
						}
						break;
					}
				}
			}

			selection = b[0] == 25;
			// Clearing the flag lets touchEvent accept the next touch, since touches are ignored
			// while a pick is pending.
			recalcSel = false;
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}


		drawObjects(gl, false);


	}

	boolean recalcSel = false;
	boolean selection = false;

	/**
	 * The coordinates go straight into glScissor and glReadPixels as window coordinates.
	 */
	public void touchEvent(float x, float y) {
		if(! recalcSel){
			touchX = x;
			touchY = y;
			recalcSel = true;
		}

	}

	public void scrollEvent(float disX, float disY){
		int currentLayout = GlobalStore.getInstance().getOrientation();

		// Angle of the drag from the x axis, from 0 to 90°. With disX = 0 the atan argument is
		// infinite and gives 90°.
		double angle = Math.toDegrees(Math.atan(Math.abs(disY) / Math.abs(disX)));

		// 1 is away
		// 2 is toward
		// 3 is left
		// 4 is right
		int movement = 0;

		// Maps the drag to movements 1–4 according to screen rotation. For example, ROTATION_0
		// with disX = -2, disY = 10 gives about 79°, which is above 45°, and disY > 0 gives 3.
		if(currentLayout == Surface.ROTATION_0){
			if(angle > 45){
				movement = disY > 0 ? 3 : 4;
			}else{
				movement = disX > 0 ? 1 : 2;
			}
		}else if(currentLayout == Surface.ROTATION_90){
			if(angle < 45){
				movement = disX > 0 ? 4 : 3;
			}else{
				movement = disY > 0 ? 1 : 2;
			}
		}else if(currentLayout == Surface.ROTATION_270){
			if(angle < 45){
				movement = disX > 0 ? 3 : 4;
			}else{
				movement = disY > 0 ? 2 : 1;
			}
		} else if(currentLayout == Surface.ROTATION_180){
			if(angle > 45){
				movement = disY > 0 ? 4 : 3;
			}else{
				movement = disX > 0 ? 2 : 1;
			}
		}


		// Movements 1 and 2 step moveCounter and 3 and 4 step scrollCounter, each zeroing the
		// other. A reversed direction resets to zero before stepping, and values stay within
		// ±SCROLL_BOUNDS.
		switch(movement){
		case 1:
			scrollCounter = 0;
			if(moveCounter < 0){
				moveCounter = 0;
			}
			if(moveCounter < SCROLL_BOUNDS){
				moveCounter++;
			}
			break;
		case 2:
			scrollCounter = 0;
			if(moveCounter > 0){
				moveCounter = 0;
			}
			if(moveCounter > -SCROLL_BOUNDS){
				moveCounter--;
			}
			break;
		case 3:
			moveCounter = 0;
			if(scrollCounter < 0){
				scrollCounter = 0;
			}
			if(scrollCounter < SCROLL_BOUNDS){
				scrollCounter = scrollCounter + SCROLL_INCR;
			}
			break;
		case 4:
			moveCounter = 0;
			if(scrollCounter > 0){
				scrollCounter = 0;
			}
			if(scrollCounter > -SCROLL_BOUNDS){
				scrollCounter = scrollCounter - SCROLL_INCR;
			}
			break;
		}



		// Starts the 500 ms window that drawObjects checks.
		lastScrollTime = System.currentTimeMillis();
	}

	static final int SCROLL_INCR = 1;
	static final int SCROLL_BOUNDS = 3;

	/**
	 * Moves the selection dis along bearing 360 minus its scroll rotation; a scroll rotation of 90
	 * moves it toward 270.
	 */
	private void moveSelected(float dis) {
		GeoDrawable selected = GeoDrawable.getSelected();
		if(selected != null){
			selected.setMoving(true);
			selected.setMovingDelta(dis);
			double dir = (360 - selected.getScrollRotation()); //bearing
			GlobalCoordinates dest = GeoUtils.moveBearingDist(selected.getLat(), selected.getLng(), dir, dis); //metres
			selected.setLocation(dest.getLatitude(), dest.getLongitude());
			selected.setPositionChanged(true);
		}

	}


	/**
	 * avalues hold radians from SensorManager.getOrientation, so the yaw is in the range -180 to
	 * 180 degrees.
	 */
	private void getUnitVectorHeading(){
		frameCount++;

		mYaw = (float) Math.toDegrees(avalues[0]);
		GeoDrawable.setLastYaw(mYaw);
		mRoll = (float) Math.toDegrees(avalues[2]);

		Location location = locPeer.getLocation();
		if(location != null && frameCount % 4 == 0){
			// This local hides the field, so a list the GL thread swaps in meanwhile is not read
			// against the size of this one.
			ArrayList<GeoDrawable> geoItems = this.geoItems;
			synchronized (geoItems) {

				GeoItemViewBean[] ritems = new GeoItemViewBean[geoItems.size()];

				// find closest
				int i = 0;
				GeoItemViewBean selected = null;
				GeoDrawable autoSelected = null;
				double closestBearing = 180d;

				for (GeoDrawable geoItem : geoItems) {
					double bearing = 0;
					double bd = 0;
					double distence = 0;

					// A lone item with key 1 is placed once, straight ahead along the current yaw
					// at its stored distance.
					if(!dratatraAvatarMoved && geoItem.getKey() == 1 && geoItems.size() == 1){
						// place the lone avatar straight ahead of the user
						GlobalCoordinates dest = GeoUtils.moveBearingDist(location.getLatitude(), location.getLongitude(), mYaw, geoItem.getDistence());
						geoItem.setLocation(dest.getLatitude(), dest.getLongitude());
						XYZ xyz = GeoUtils.getCoordinates(location.getLatitude(), location.getLongitude(), geoItem.getLat(), geoItem.getLng());
						geoItem.setXYZ(xyz);
						geoItem.setBearing(mYaw);
						geoItem.setBearingDifference(0);
						geoItem.setRotation(mYaw);
						geoItem.setScrollRotation((int)(-mYaw) % 360);
						dratatraAvatarMoved = true;
					}

					if(geoItem.isFollowing()){
						bearing = geoItem.getBearing();
					}else{
						bearing = GeoUtils.calcBearing(location.getLatitude(), location.getLongitude(), geoItem.getLat(), geoItem.getLng());
					}

					// bd lies in [-180, 180]. For example, bearing 260 with yaw -90 gives -10.
					bd = bearingDiff(bearing, mYaw);

					if(geoItem.isFollowing()){
						distence = geoItem.getDistence();
					}else{
						// The 'K' result is multiplied by 1000, so kilometres become metres.
						distence = 1000 * GeoUtils.distance(location.getLatitude(), location.getLongitude(), geoItem.getLat(), geoItem.getLng(), 'K');
					}

					double absDiffBearing = Math.abs(bd);
					// Picks the item nearest to the heading, among those within 45° on either
					// side.
					if(absDiffBearing < 45.0d){
						if(autoSelected == null || absDiffBearing < closestBearing){
							autoSelected = geoItem;
							closestBearing = absDiffBearing;
						}
					}

					GeoItemViewBean g = new GeoItemViewBean(geoItem.getTitle(), bd, distence, mPitch, geoItem.getScreenX(), geoItem.getScreenY(), geoItem.getScreenZ(), geoItem == GeoDrawable.getSelected(), geoItem.isFollowing());
					ritems[i++] = g;

					if(GeoDrawable.getSelected() == geoItem){
						selected = g;
					}

					geoItem.setBearing(bearing);
					geoItem.setBearingDifference(bd);
					geoItem.setDistence(distence);
				}
				rv.setItems(ritems);
				dv.setSelectedItem(selected);
				// The auto-pick replaces the selection unless the selection was manual and is
				// still present.
				if(GeoDrawable.isManualSelection() == false || GeoDrawable.getSelected() == null){
					GeoDrawable.setSelected(autoSelected, false);
					ui_Handler.sendMessage(ui_Handler.obtainMessage(AugRealityActivity.MSG_SHOW_AVATAR_CONTROLS));
				}

			}}
	}


	/**
	 * Wraps the difference into [-180, 180] with one correction, which is enough when |b1 - b2| ≤
	 * 540. For example, 10 - 350 = -340 becomes 20.
	 */
	private double bearingDiff(double b1 , double b2){
		double diff = b1 - b2;

		if (diff >180.0) diff-= 360.0;
		if (diff <-180.0) diff+=360.0;
		return diff;
	}

	/**
	 * Averages the interval between calls. The first call only records the time; after 200 counted
	 * calls, one more interval is averaged and getSensorRate is cleared.
	 */
	private void acquireSensorRate(){
		long now = System.currentTimeMillis();
		if(sen_i < (SENSOR_RATE_ITERATIONS * 20)){
			if(sensorLastUpdate > 0){
				sensorRateAvg.average(new float[]{now - sensorLastUpdate});
				sensorLastUpdate = now;
			}else{
				sensorLastUpdate = now;
			}
			sen_i++;
		}else{
			sensorRateAvg.average(new float[]{now - sensorLastUpdate});
			getSensorRate = false;
		}

	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent s_ev) {
		Sensor sensor = s_ev.sensor;
		long timestamp = s_ev.timestamp;
		switch(sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			accels[0] = s_ev.values[0];
			accels[1] = s_ev.values[1];
			accels[2] = s_ev.values[2];
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mags[0] = s_ev.values[0];
			mags[1] = s_ev.values[1];
			mags[2] = s_ev.values[2];
			isReady = true;
			break;
		case Sensor.TYPE_ORIENTATION:
			orients[0] = s_ev.values[0];
			orients[1] = s_ev.values[1];
			orients[2] = s_ev.values[2];
			break;
		}

		// Continues only after a fresh magnetometer reading.
		if(mags == null || accels == null || isReady == false){
		}else{
			float[] mAvg = avgMags.average(mags);
			float[] aAvg = avgAccels.average(accels);

			isReady = false;
			SensorManager.getRotationMatrix(rotMcurrent, I, aAvg, mAvg);
			setDisplayRotation();
			// This remap gives the matrix that drawObjects loads as the modelview.
			SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);

			int dvOrientation = GlobalStore.getInstance().getOrientation();

			setPitch(aAvg, dvOrientation);
			

			// When the display is not flat, remapping X and Z measures heading along the axis out
			// of the back of the screen instead of the one along its top edge.
			if(dvOrientation != GlobalStore.LAYOUT_FLAT){ // display orientation is known
				float[] outTmp = new float[matrix_size];
				SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_X, SensorManager.AXIS_Z, outTmp);
				SensorManager.getOrientation(outTmp, values);
			}else{
				SensorManager.getOrientation(rotM, values);

			}

			avalues = avgValues.average(values);
			getUnitVectorHeading();

		}
	}

	/**
	 * Each update slerps the shown orientation a quarter of the way toward the new one. A sudden
	 * 40° turn is therefore followed by 10°, then 7.5°, so the view turns smoothly.
	 */
	private void setDisplayRotation(){
		// smooth the displayed rotation by interpolating towards the current one
		if(qDisp != null){
			Matrix4f m = new Matrix4f(rotMcurrent);

			Quat4f q = new Quat4f();
			q.set(m);

			qDisp.interpolate(q, .25f);

			m.set(qDisp);
			OpenGLUtils.setFloatFromMatrixGL(rotM, m);
		}else{
			rotM = rotMcurrent;
			Matrix4f m = new Matrix4f(rotMcurrent);

			qDisp = new Quat4f();
			qDisp.set(m);

			m.set(qDisp);
			OpenGLUtils.setFloatFromMatrixGL(rotM, m);
		}

	}
	
	/**
	 * Values separated by spaces, with a trailing space.
	 */
	private String getFloats(float[] arr){
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < arr.length; i++){
			s.append(arr[i]).append(" ");
		}
		return s.toString();
		
	}

	private void setPitch(float[] aAvg, int orientation){
		// Landscape rotations swap the x and y axes before the elevation is computed.
		if (orientation == Surface.ROTATION_270 || orientation == Surface.ROTATION_90 ) { //non portrait mode

			processedValues[0] = -aAvg[1];
			processedValues[1] = aAvg[0];
			processedValues[2] = aAvg[2];

		}else{
			processedValues[0] = aAvg[0];
			processedValues[1] = aAvg[1];
			processedValues[2] = aAvg[2];
		}
		float xy = processedValues[0];
		float xz = processedValues[1];
		float yz = processedValues[2];

		float magnitude=(float)Math.sqrt(xy*xy+xz*xz+yz*yz);
		
		// elevation of the acceleration vector in degrees
		float alt;
		// A zero vector gives 0 instead of dividing by zero. Otherwise (0, 9.8, 0) gives 0° and
		// (0, 0, 9.8) gives 90°.
		if(magnitude == 0){
			alt = 0;
		}else{
			 alt=(float)Math.toDegrees( Math.asin(yz/magnitude));
		}
		mPitch = alt;

	}

}
