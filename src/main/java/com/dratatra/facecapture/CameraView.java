/*
 * Shows the camera preview on this surface and takes still pictures for face finding. The camera
 * is opened when the surface is created, sized when it changes, and released when it is destroyed.
 * A click takes a picture, and the orientation read at the shutter goes with the JPEG bytes to a
 * FindFaceHandler on a new thread, which reports back through the handler given to setHandler. The
 * processing flag is guarded by the camera's lock and allows one picture at a time until
 * startPreview clears it.
 */
package com.dratatra.facecapture;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;

import java.io.IOException;
import java.util.List;

import org.lantatro.opencv.OpenCV;

/**
 * A view container for the surface holder, and a convenience method
 * to initialize the camera.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener, Camera.ShutterCallback
{
	private static final String TAG = CameraView.class.getName();
	
	int[] image1; // rgb format

	/**
	 * Null while the camera is not open, and every method that uses it checks for null first.
	 */
	Camera mCamera;

	SurfaceHolder mHolder;

	int previewWidth;
	int previewHeight;
	int pictureWidth;
	int pictureHeight;

	int orientation;
	
	Handler handler;
	OpenCV openCV;

	int ysize;
	
	byte[] buffer1=null, buffer2=null;
	
	int imageFrameCounter=0;
	boolean gotFrame1=false, gotFrame2=false;
	
	/**
	 * Set when a picture is requested and cleared only by startPreview, so further clicks are
	 * ignored until the caller restarts the preview.
	 */
	boolean processing = false;
	/**
	 * Counts pictures taken and is passed to each FindFaceHandler.
	 */
	int snapSeq = 0;
	
	public CameraView(Context context) 
	{
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		init(context);
	}

	public CameraView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		init(context);
	}
	private void init(Context context)
	{
		openCV = new OpenCV();
	}

	public void setHandler(Handler h)
	{
		handler = h;
	}


	public void surfaceCreated(SurfaceHolder holder) 
	{
		if (mCamera == null)
		{
			try
			{
				// Camera.open throws RuntimeException when the camera is in use or unavailable;
				// the catch below leaves mCamera null and shows a toast.
				mCamera = Camera.open();
				try 
				{
					mCamera.setPreviewDisplay(holder);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			catch (RuntimeException e)
			{
				mCamera = null;
				// display error message here
				new CameraFailedTask(getContext()).execute();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder arg0)
	{
		// Releasing here lets the next surfaceCreated open the camera again.
		onPause();
	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) 
	{
		if (mCamera != null)
		{
			Camera.Parameters parameters = mCamera.getParameters();

			// first find the smallest picture size, preferring one between 200 and 512 wide
			
			List<Camera.Size> list1 = parameters.getSupportedPictureSizes();
			Camera.Size pictureSize1 = null, pictureSize2=null;
			// Example: widths 160, 320 and 640 give pictureSize1 160 and pictureSize2 320, so 320
			// is used; pictureSize2 is the first size in list order within the range, not the
			// smallest one.
			for (Camera.Size s : list1)
			{
				if (pictureSize1 == null || pictureSize1.width > s.width)
					pictureSize1 = s;
				if (pictureSize2 == null && s.width > 200 && s.width < 512)
					pictureSize2 = s;
			}
			
			if (pictureSize2 != null)
				pictureSize1 = pictureSize2;
			
			pictureWidth = pictureSize1.width;
			pictureHeight = pictureSize1.height;
			parameters.setPictureSize(pictureSize1.width, pictureSize1.height);
			
			// The preview takes the supported size nearest the surface's; an unsupported one would make
			// setParameters throw, and the picture size above would not be applied.
			Camera.Size previewSize = null;
			for (Camera.Size s : parameters.getSupportedPreviewSizes())
			{
				// Distance is the sum of the width and height differences, so for an 800x480
				// surface 720x480 (80) beats 640x480 (160); ties keep the earlier size.
				if (previewSize == null || Math.abs(s.width - w) + Math.abs(s.height - h) < Math.abs(previewSize.width - w) + Math.abs(previewSize.height - h))
					previewSize = s;
			}
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			previewWidth = previewSize.width; previewHeight= previewSize.height;
			
			// Pixel count of one preview frame, e.g. 720x480 gives 345600.
			ysize = previewWidth*previewHeight;

			try
			{
				mCamera.setParameters(parameters);
			}
			catch (RuntimeException ex)
			{
				Log.e(Constants.LogTags.Camera.name(), "failed to set camera parameters in facecapture", ex);
			}

	        // The preview starts even when setParameters failed, and the size fields above may
	        // then not match the camera.
	        mCamera.startPreview();
		}
	}

	public void startPreview()
	{
		if (mCamera != null)
		{
			synchronized (mCamera)
			{
				// The flag is cleared under the same lock onClick uses, so the next click can take
				// a picture.
				processing = false;
				mCamera.startPreview();
			}
		}
	}

	public void onClick(View arg0) 
	{
		if (mCamera != null)
		{
			synchronized (mCamera)
			{
				if (!processing)
				{
					processing = true;
					// takePicture stops the preview, and it stays stopped until startPreview is
					// called.
					mCamera.takePicture(this,
							null, 
					new Camera.PictureCallback() {

						public void onPictureTaken(byte[] image, Camera c) 
						{
							snapSeq++;
							// Face finding runs on its own thread so this camera callback returns
							// at once, and results come back through handler.
							FindFaceHandler ffh = new FindFaceHandler(handler, image, orientation, pictureWidth, snapSeq);
							Thread t = new Thread(ffh);
							t.start();
						}
					});
				}
			}
		}
	}

	public synchronized void onPause()
	{
		image1=null;
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	public void onShutter()
	{
		// Stored at the shutter moment so the later picture callback uses the orientation the shot
		// was taken in.
		orientation =GlobalStore.getInstance().getOrientation();
		Log.i(Constants.LogTags.FaceCapture.name(), "orientation at  shutter call back " + orientation);
	}
	private static class CameraFailedTask extends AsyncTask<Void,Void,Void>
	 {
		 Context context;
		 private CameraFailedTask(Context context)
		 {
			 this.context = context;
		 }
		 protected void onPreExecute()
		 {
			 
		 }
		 protected Void doInBackground(Void...params)
		 {
			 return null;
		 }
		 protected void onPostExecute(Void params)
		 {
     		// onPostExecute runs on the UI thread, where the toast can be shown.
     		Toast msg = Toast.makeText(context, R.string.camera_open_failed, Toast.LENGTH_SHORT);				
     		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
     		msg.show();
		 }
	 }
}
