/*
 * Hosts the camera screen, fixed in landscape, and returns the id of a found face to its caller.
 * Its handler is created on the UI thread, so messages posted from the face-finding thread run
 * here. On start it shows a progress dialog, and on failure it logs an event, shows a retry dialog
 * and restarts the preview. On success it returns the id with RESULT_OK and finishes. The create
 * button forwards to the camera view's click, and pause and resume are passed on to GlobalStore.
 */
package com.dratatra.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.view.SensorLayout;

public class CaptureFaceActivity extends Activity
{
	CameraView mCameraView;

	Handler m_Handler;
	
	ProgressDialog progress;
	
	private final static int FACE_CAPTURE_ERROR_DIALOG = 1;
	
	boolean paused = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.captureface);
		
		mCameraView = (CameraView)findViewById(R.id.cameraSurface);
		m_Handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				// handle special known messages here: 1 = search started, 2 = error, 0 = face found
				if (msg.what == FindFaceHandler.FACE_PROCESSING_STARTED)
				{
					progress = ProgressDialog.show(CaptureFaceActivity.this, "", 
                            getString(R.string.face_finding), true);
					
				}
				else if (msg.what == FindFaceHandler.FACE_PROCESSING_FAILED)
				{
					FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.FACE_CAPTURE_FAIL.name());
					// Dismissed even while paused, so it is gone when the screen comes back.
					if (progress != null)
					{
						progress.dismiss();
						progress = null;
					}
					showDialog(FACE_CAPTURE_ERROR_DIALOG);
					// Restarting the preview also clears the camera view's processing flag, so
					// another picture can be taken.
					mCameraView.startPreview();
					
				} 
				else if (msg.what == FindFaceHandler.FACE_FOUND)
				{
					FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.FACE_CAPTURE_SUCCESS.name());
					
					if (progress != null)
					{
						progress.dismiss();
						progress = null;
					}
					
					// Bundle.getLong gives 0 when the fid key is missing; the id goes back to the
					// caller under the extra faceid.
					Long key =msg.getData().getLong("fid");
					Intent intent = new Intent();
					intent.putExtra("faceid", key);
					setResult(Activity.RESULT_OK,intent);
					finish();
				}
				else
					super.handleMessage(msg);

			}
		};
		mCameraView.setHandler(m_Handler);
		
		ImageButton createButton = (ImageButton) findViewById(R.id.newb);
		createButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Takes the same path as a tap on the camera view itself, and the null view is not
				// read there.
				mCameraView.onClick(null);				
			}
		});

		ImageButton listButton = (ImageButton) findViewById(R.id.listbt);
		listButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{

			}
		});

		ImageButton helpButton = (ImageButton) findViewById(R.id.helpbt);
		helpButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{

			}
		});
		SensorLayout sensorLayout = (SensorLayout) findViewById(R.id.top_panel);
		sensorLayout.injectButton(createButton, listButton, helpButton, SensorLayout.USAGE_CAMERA);
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds this once per id and reuses it; ids other than the error dialog give
		// null.
		Dialog ad = null;
		switch (id) 
		{
		case FACE_CAPTURE_ERROR_DIALOG:
			ad = new AlertDialog.Builder(this)
			.setMessage(R.string.face_failure)
			.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() 
			{
			
				// The button only dismisses the dialog, because the preview was already restarted
				// when the failure arrived.
				public void onClick(DialogInterface dialog, int whichButton) 
				{

				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
	
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Leaves without setting a result, so the caller gets the default canceled
					// result.
					CaptureFaceActivity.this.finish();
				}
			})
			.create();
		break;
		}
		return ad;
	}
	@Override
	public boolean onSearchRequested()
	{
		// Returning false keeps the search key from opening search over the camera.
		return false;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
		GlobalStore.getInstance().onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		GlobalStore.getInstance().onResume();
	}
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, FlurryPeer.KEY);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy()
	{
		
		super.onDestroy();
	}
}
