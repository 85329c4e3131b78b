/*
 * Runs the main augmented-reality screen: a camera preview, a translucent OpenGL layer, draw and
 * radar views, and a map when there is connectivity. The buttons act on the note chosen through
 * GeoDrawable's static state: chain or free it, gather nearby notes around the user, view it, or
 * speak it. Speech plays a recorded or synthesized audio file through a MediaPlayer, or falls back
 * to the TextToSpeech engine. Notes, location and the TTS engine are shared through the
 * GlobalStore singleton. InitialSetupTask reports back through the StartupCheckHandler callbacks,
 * and startupComplete builds the GL layer if onCreate could not. A GeoCodingTask turns typed place
 * names into a list of addresses the user can pick from.
 */
package com.dratatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.async.InitialSetupTask;
import com.dratatra.async.StartupCheckHandler;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.maps.MapView;
import com.dratatra.maps.MapViewPeer;
import com.dratatra.speech.RenderSpeechTask;
import com.dratatra.utils.GeoUtils;
import com.dratatra.utils.XYZ;
import com.dratatra.view.AvatarControlLayout;
import com.dratatra.facecapture.CameraView;
import com.dratatra.view.DrawView;
import com.dratatra.view.MyGLSurfaceView;
import com.dratatra.view.RadarView;
import com.dratatra.view.SensorLayout;
import com.dratatra.view.gl.GeoDrawable;
import com.dratatra.view.gl.GeoFaceDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.gavaghan.geodesy.GlobalCoordinates;

public class AugRealityActivity extends MapActivity implements MediaPlayer.OnCompletionListener, TextToSpeech.OnInitListener, 
	TextToSpeech.OnUtteranceCompletedListener, StartupCheckHandler {
	
    /**
     * Dialog id handled by onCreateDialog; GeoCodingTask removes and shows this id so every search
     * builds a fresh list.
     */
    public static final int LOC_RESULTS_DIALOG = 1;
    
    private static final int ACTIVITY_CREATE=0;
    private static final int LIST_ID = Menu.CATEGORY_SECONDARY;
    private static final int INSERT_ID = Menu.FIRST;

    private NotesDbAdapter mDbHelper;
    private int stateId;
    DrawView dv;
    RadarView rv;
    MyGLSurfaceView mGLSurfaceView = null;
    private SensorManager mSensorManager;
    AvatarControlLayout acLayout;
    Handler ui_Handler;
    /**
     * The only message code ui_Handler acts on; it refreshes the avatar controls and the map
     * overlay on the UI thread.
     */
    public static final int MSG_SHOW_AVATAR_CONTROLS = 1;
    
	/** views holding the camera */
	CameraView cameraView;
	FrameLayout topFrame;
	
	/**
	 * Stays null when onCreate finds no connectivity, so every use below checks for null first.
	 */
	MapViewPeer mapPeer;
	
	/** Handling of Text to speech */ 
	MediaPlayer mediaPlayer;
	/**
	 * Open only while a speech file plays; onCompletion and onStop close it and reset it to null.
	 */
	FileInputStream speechFileIStream = null;
	/**
	 * Non-null only after onActivityResult created the engine here; onStop and onRestart use that
	 * to decide whether to shut it down or rebuild it.
	 */
	private TextToSpeech mTts;
    /**
     * Request code that onActivityResult matches to spot the result of the TTS data check.
     */
    private int MY_DATA_CHECK_CODE = 1001;
    public static final int TTS_DATA_DIALOG = 2;
    
    /**
     * Initialization of parts of the application which require data to be loaded from
     * assets or from the internet. Loading is performed asynchronously
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connectivity is worked out first because the map peer further down is only built when it
        // is true.
        ConnectivityManager connectivity = (ConnectivityManager) GlobalStore.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // devices without a mobile or wifi interface report null for it
        GlobalStore.getInstance().setConnectivity((mobInfo != null && mobInfo.isAvailable()) || (wifiInfo != null && wifiInfo.isAvailable()));
        
        // 255 is the top of the system brightness range, so the camera view shows as brightly as
        // it can.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);

        mDbHelper = GlobalStore.getInstance().getNotesDb();
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        dv = (DrawView) findViewById(R.id.drawSurface);
        rv = (RadarView) findViewById(R.id.radarSurface);
        acLayout = (AvatarControlLayout) findViewById(R.id.acontrol_panel);
        
        /** Pass messages between background and UI threads */
        ui_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// ui_Handler is built on the UI thread in onCreate, so this runs there even when
				// the message was sent from a TTS or GL thread.
				if (msg.what == MSG_SHOW_AVATAR_CONTROLS) {
					if (acLayout != null) {
						acLayout.updateLayout(GlobalStore.getInstance().getOrientation());
					} 
					if (mapPeer != null) {
						mapPeer.updateMyOverlay();
					}
				}
			}
        };
        
		topFrame = (FrameLayout) findViewById(R.id.topFrame);
        
		/** Add the camera permanently to the scene */
        cameraView = new CameraView(this);
        // Index 0 puts the camera at the bottom of the frame, under the GL view added at index 1.
        topFrame.addView(cameraView, 0);
		
        // When the models are not loaded yet, the GL view is built later in startupComplete, and
        // until then mGLSurfaceView stays null.
        if (GlobalStore.getInstance().getModelStore().isModelsLoaded()) {
            mGLSurfaceView = new MyGLSurfaceView(this);
            // A translucent surface lets the camera preview below show through the rendered notes.
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            topFrame.addView(mGLSurfaceView, 1);

            mGLSurfaceView.init(
	    			dv,
	    			rv,
	    			ui_Handler);
        
            // DrawView gets the renderer so its 2D overlay can follow the 3D scene.
            dv.setAR(mGLSurfaceView.getRenderer());
        }

        // Clears any speaking face left in the static state from an earlier run of the screen.
        GeoDrawable.setSpeakingFace(null);
        
        /** Register for sensor events */
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        ImageButton newButton = (ImageButton)findViewById(R.id.newb);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createNote();
            }
        });
        
        ImageButton listButton = (ImageButton)findViewById(R.id.listbt);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listNotes();
            }
        });

        ImageButton helpButton = (ImageButton)findViewById(R.id.helpbt);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent i = new Intent(AugRealityActivity.this, HelpActivity.class);
            	startActivity(i);
            }
        });
        
    	/* Pass buttons to SensorLayout for correct enabling/disabling according to mode */
        SensorLayout sl = (SensorLayout) findViewById(R.id.top_panel);
        // SensorLayout enables or disables these three buttons to suit the current mode.
        sl.injectButton(newButton, listButton, helpButton, SensorLayout.USAGE_AUG);
        
        ImageButton speakButton = (ImageButton)findViewById(R.id.speakbt);
        ImageButton viewButton = (ImageButton)findViewById(R.id.viewbt);
        ImageButton chainButton = (ImageButton)findViewById(R.id.chainbt);
        ImageButton gatherButton = (ImageButton)findViewById(R.id.gatherbt);
        
        // inject them to the avatar control layout for correct enabling/disabling by updateLayout()
        acLayout.injectButton(gatherButton, speakButton, viewButton, chainButton);

    	/* Check if TTS data has been installed */
    	Intent checkIntent = new Intent();
    	checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	// The answer comes back in onActivityResult, which creates the engine or asks to install
    	// the voice data.
    	startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
    	
    	/* Chain/Free the Note */
        chainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	GeoDrawable selected = GeoDrawable.getSelected();
            	// With nothing chosen nothing is toggled, but the map overlay is still refreshed
            	// below.
            	if (selected != null) {
                	FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.CHAIN.name());

                	if (selected.isFollowing()) {
            			Location l = GlobalStore.getInstance().getLocPeer().getLocation();
            			// A following note keeps only its bearing and distance from the user.
            			// Before it is freed, its fixed position is rebuilt from the current
            			// location so it stays where it was last seen, and marked for the next save.
            			GlobalCoordinates gc2 = GeoUtils.moveBearingDist(l.getLatitude(), l.getLongitude(), selected.getBearing(), selected.getDistence());
            			selected.setLocation(gc2.getLatitude(), gc2.getLongitude());
            			selected.setPositionChanged(true);
            			
            			// The follow row is removed before the flag is cleared, so the database
            			// and the note agree once the click ends.
            			mDbHelper.deleteFollow(selected.getKey());
            			selected.setFollowing(false);

            		} else {
            			// The current distance and bearing are saved so the note can be kept at
            			// the same offset from the user.
            			mDbHelper.createFollow(selected.getKey(), selected.getDistence(), selected.getBearing());
            			selected.setFollowing(true);
            		}
            		acLayout.updateLayout(GlobalStore.getInstance().getOrientation());
            	}
            	if (mapPeer != null) {
            		mapPeer.updateMyOverlay();
            	}
            }
        });
        
    	/* Gather all the notes on the map */
        gatherButton.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View view) {

            	/* If gathered, put the notes back; otherwise arrange the nearby ones in a loop around me */
        		if (GeoDrawable.isGeoGathered()) {
        			// Ungathering puts notes back where they were; a following note is placed
        			// again from the current location.
        			Location l = GlobalStore.getInstance().getLocPeer().getLocation();
        			
                	for (GeoDrawable d : GlobalStore.getInstance().getLocPeer().getGeoItems()) {
                		d.ungather();
            			
            			if (d.isFollowing()) {
            				// A following note is placed at its stored bearing and distance from
            				// where the user is now, then turned into scene coordinates.
            				GlobalCoordinates gc = GeoUtils.moveBearingDist(l.getLatitude(), l.getLongitude(), d.getBearing(), d.getDistence());
            				XYZ newxyz = GeoUtils.getCoordinates(l.getLatitude(), l.getLongitude(), gc.getLatitude(), gc.getLongitude());
            				d.setXYZ(newxyz);
            				// The offset of the note from the last yaw the sensors reported, kept
            				// within ±360 by the modulo.
            				d.setBearingDifference((d.getBearing() - GeoDrawable.getLastYaw())%360.0);
            			}
                	}
              		// no notes are gathered now
                	GeoDrawable.setGeoGathered(false);
                	if (mapPeer != null) {
                		mapPeer.updateMyOverlay();
                	}
            		
        		} else {
        			FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.GATHER.name());

        			// Counts only the notes that are placed, so the slots of the loop stay packed
        			// with no gaps.
        			int i = 0;
        			Location l = GlobalStore.getInstance().getLocPeer().getLocation();
        			float lastYaw = GeoDrawable.getLastYaw();
                	for (GeoDrawable d : GlobalStore.getInstance().getLocPeer().getGeoItems()) {
                		// Only notes closer than 250, in the units getDistence uses, join the
                		// gathering; the others keep their place.
                		if (d.getDistence() < 250.0) {
                			
                			// set bearing and distance between items to create a big loop
                			float newBearing = ((i * 30) + lastYaw + ((i * 30) / 360) * 20) % 360.0f;
                			// Each ring holds 12 notes 30 degrees apart, and the integer division
                			// picks the ring. With yaw 0: i=0 gives bearing 0 at distance 5, i=11
                			// gives 330 at 5, and i=12 gives (360+20)%360=20 at distance 10, so
                			// each outer ring is 5 further away and turned 20 degrees.
                			int newDistance = (((i * 30) / 360) + 1) * 5;
                			
                			// The ring slot is changed to a latitude and longitude next to the
                			// user, which gather() takes as the note's gathered position.
                			GlobalCoordinates gc = GeoUtils.moveBearingDist(l.getLatitude(), l.getLongitude(), newBearing, newDistance);
                			d.gather(gc.getLatitude(), gc.getLongitude());
                			XYZ newxyz = GeoUtils.getCoordinates(l.getLatitude(), l.getLongitude(), d.getLat(), d.getLng());
                			d.setXYZ(newxyz);
                			d.setBearing(newBearing);
                			d.setDistence(newDistance);
                			d.setBearingDifference((newBearing - GeoDrawable.getLastYaw())%360.0f);
                			d.setRotation((float) d.getBearing());
                			// The cast applies before the modulo, so a bearing of 45.7 gives -45.
                			d.setScrollRotation((int)-d.getBearing()%360);
                			
                			i++;
                		}
                	}
                	// The flag is set even when no note was close enough, so the next press runs
                	// the ungather branch.
                	GeoDrawable.setGeoGathered(true);
                	if (mapPeer != null) {
                		mapPeer.updateMyOverlay();
                	}
        		}
        		
        		// Refreshes the controls so the gather button shows the new state.
        		acLayout.updateLayout(GlobalStore.getInstance().getOrientation());
            }
        });
        
    	/* View the note */
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	displayNote();
            }
        });

        /* Speak the note */
        speakButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	GeoDrawable selected = GeoDrawable.getSelected();
            	if (selected != null) {
            		// A second press while something is speaking does nothing.
            		if (!GeoDrawable.isIsspeaking()) {
            			FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.SPEAK.name());
            			boolean speaking = false;
            			String filePath = null;
            			// A voice recording comes first; the synthesized file is tried only when
            			// there is no recording and the SYNTH flag bit is set.
            			if (selected.getVoiceRecording() != null && !"".equals(selected.getVoiceRecording())) {
            				filePath = selected.getVoiceRecording();
            			} else if ((selected.getFlags()&NotesDbAdapter.NOTE_FLAG_SYNTH) > 0) {
            				// Synthesized files are named from the note key, so key 7 gives
            				// "audio7.wav" inside SPEECH_DIR.
            				filePath = RenderSpeechTask.SPEECH_DIR + "audio" + selected.getKey() + ".wav";
            			}
            			
        				if (filePath != null) { // a recording or synthesized file is expected
        	    			// The stream is kept in a field because the player reads from its
        	    			// descriptor until playback completes. onCompletion or onStop closes
        	    			// it; a clip that fails to play ends as a finished one does.
        	    			mediaPlayer = new MediaPlayer(); 
        	    			try {
    	    					// Puts the new player into its idle state before the data source
    	    					// is set.
    	    					mediaPlayer.reset();
	    						File filetoplay = new File(filePath);
	    						// A missing file falls to the else branch, which leaves speaking
	    						// false so the TTS fallback below runs.
	    						if (filetoplay.exists()) {
	    							speechFileIStream = new FileInputStream(filetoplay);
	    							mediaPlayer.setDataSource(speechFileIStream.getFD());
        	    				    mediaPlayer.setOnCompletionListener(AugRealityActivity.this);
        	    				    mediaPlayer.setVolume(1.0f, 1.0f);
        	    				    // prepare() blocks until the file is ready, so start() can be
        	    				    // called straight after it.
        	    				    mediaPlayer.prepare();
        	    				    mediaPlayer.start();
        	    				    
        	        				// Only face notes are animated while they speak; a plain note
        	        				// just plays its audio.
        	        				if (selected instanceof GeoFaceDrawable) {
        	        					GeoDrawable.setSpeakingFace((GeoFaceDrawable)selected);
        	        					GeoDrawable.getSpeakingFace().startSpeaking();
        	        				}
        	        				acLayout.updateLayout(GlobalStore.getInstance().getOrientation());
        	    				    
        	    				    speaking = true;
	    
	    						} else {
	    							Log.e(Constants.LogTags.TTS.name(), "The file " + filePath + " does not exist");
	    							// Clearing the SYNTH bit in the database means the next press
	    							// does not look for this file again.
	    							mDbHelper.updateNoteFlags(selected.getKey(), selected.getFlags() & ~NotesDbAdapter.NOTE_FLAG_SYNTH);
	    							mediaPlayer.release();
	    							mediaPlayer = null;
	    						}
	    				} catch (IllegalArgumentException e) {
	    					e.printStackTrace();
	    					// A failure is handled as a finished clip: the stream is closed, the
	    					// player released, and speaking stays false so the TTS fallback is
	    					// tried.
	    					onCompletion(mediaPlayer);
	    				} catch (IllegalStateException e) {
	    					e.printStackTrace();
	    					onCompletion(mediaPlayer);
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    					onCompletion(mediaPlayer);
	    				}
        				} else {
                    		// With no file to play, speaking stays false and the engine or note
                    		// view takes over below.
                    		Log.i(Constants.LogTags.TTS.name(), "text has not been synthed to file");
        				}

        				// if there is no locale either then can't play audio
    					if (!speaking) {
    						// Null when the engine has not been handed to the TTS peer yet.
    						TextToSpeech textToSpeech = GlobalStore.getInstance().getTtsPeer().getTts();
    						
    						// Speaking needs both an engine and a note locale; without them the
    						// note is opened for reading instead.
    						if (textToSpeech != null && selected.getLocale() != null) {
    							if (selected instanceof GeoFaceDrawable) {
                					// The listener is set only for faces, because only a face
                					// needs stopping when the utterance ends.
                					if (!GeoDrawable.isIsspeaking()) {
                						// set a listener up to detect when the speech has completed or stopped
                				        textToSpeech.setOnUtteranceCompletedListener(AugRealityActivity.this);
                						GeoDrawable.setSpeakingFace((GeoFaceDrawable)selected);
                						GeoDrawable.getSpeakingFace().startSpeaking();
                					}
        						}
        						
            						HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            		                // The engine calls onUtteranceCompleted only for utterances
            		                // that carry an utterance id.
            		                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speaking");

        						textToSpeech.setLanguage(selected.getLocale());
        			        	// QUEUE_FLUSH drops any speech still queued, so only the chosen
        			        	// note is heard.
        			        	textToSpeech.speak(selected.getTTSText(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        			        	acLayout.updateLayout(GlobalStore.getInstance().getOrientation());
        	            	} else {
								// The last fallback opens the note so its text can be read
								// instead.
								Intent i = new Intent();
								i.setClass(AugRealityActivity.this, DisplayAction.class);
								i.putExtra("_id", selected.getKey());
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
        	            	}
    					}
            		} 
            	}
           }
        });
        
        /**
         * Map view, only when there is connectivity. 
         */
        if (GlobalStore.getInstance().isConnectivity()) {
        	// Built only with connectivity; without it mapPeer stays null.
        	mapPeer = MapViewPeer.create(this, (MapView) findViewById(R.id.mapview));
        }

        /** Enter Location */
        locText = (EditText) findViewById(R.id.location);
        
        Button locButton = (Button) findViewById(R.id.locFindBut);
        locButton.setOnClickListener(new View.OnClickListener() {
        	
        	/* start location querying */
        	public void onClick(View v) {
				// onPostExecute runs on the UI thread after this handler returns, so the
				// progressDialog field below is set before it is dismissed there.
				new GeoCodingTask().execute((Void[]) null);
				
				progressDialog = ProgressDialog.show(AugRealityActivity.this, "", getString(R.string.searching_wait), true);
        	}
        });
        
        /** Set up paths etc... */
        new InitialSetupTask(this).execute((Void[]) null);
    }

    /**
     * Sensor listeners are added here and removed in onPause, so they run only while the screen is
     * in the foreground.
     */
    @Override
    protected void onResume() {
        /*
         * Ask the GL view's renderer to listen to the accelerometer, magnetic
         * and proximity sensors while the activity is in the foreground.
         */
        super.onResume();

        // Skipped until the GL view exists; startupComplete registers the same listeners itself if
        // it builds the view later.
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();

            // The renderer gets accelerometer and magnetic readings for orientation, and proximity
            // readings, all at game rate.
            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(), 
                         mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                         SensorManager.SENSOR_DELAY_GAME);

            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(),
                         mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                         SensorManager.SENSOR_DELAY_GAME);

            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(),
                         mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                         SensorManager.SENSOR_DELAY_GAME);

        }

        // GlobalStore is resumed and paused together with this activity.
        GlobalStore.getInstance().onResume();

        if (mapPeer != null) {
        	mapPeer.onResume();
        }
        
    }

    /**
     * Returning false keeps the search key from opening a search.
     */
    public boolean onSearchRequested() {
        return false;
    }
    
    /**
     * MapActivity requires this; no route is shown on this map.
     */
    @Override
    protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
        /*
         * Tell the GL view's renderer to stop listening to the sensors.
         */
		super.onPause();
		// One unregister call removes the renderer from all three sensors.
		if (mGLSurfaceView != null) {
			mSensorManager.unregisterListener(mGLSurfaceView.getRenderer());
			mGLSurfaceView.onPause();
		}
         		
		// The pause flag stops a speaking face without posting a refresh to a screen that is going
		// away.
		onSpeakingFinished(true);
		
		if (mapPeer !=null) {
			mapPeer.onPause();
		}
		
		GlobalStore.getInstance().onPause();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with onEndSession in onStop.
	    FlurryAgent.onStartSession(this, FlurryPeer.KEY);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The engine onStop shut down is made again; onInit hands it to the TTS peer.
		if (mTts != null) {
			mTts = new TextToSpeech(this, this);
		}
	}

	@Override
	protected void onStop() {
		// The engine is shut down only when this activity created it in onActivityResult; onRestart
		// makes it again.
		if (mTts != null) {
			// The engine is shut down through the peer that holds it; onRestart makes it again.
			GlobalStore.getInstance().getTtsPeer().shutdown();
		}
		
		// Closes the speech stream if playback was cut off before onCompletion could close it.
		if (speechFileIStream != null) {
			try {
				speechFileIStream.close();
				speechFileIStream = null;
			} catch (IOException e) {
				e.printStackTrace();
				speechFileIStream = null;
			}
		}
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map's orientation listener goes with this screen; the layouts remove theirs.
		if (mapPeer != null) {
			GlobalStore.getInstance().removeOrientationChangedListener(mapPeer);
		}
		// Clears the static tile cache of the maps library by reflection; if the class or field is
		// missing, the exception is printed and the rest is skipped.
		try {
			// clear the maps library's static tile cache
			final String tileClassName = "com.google.googlenav.map.Tile";
			Class<?> klazz = Class.forName(tileClassName);
			if (klazz != null) {
				Field fTileCache = klazz.getDeclaredField("tileObjectCache");
				
				if (fTileCache != null) {
					fTileCache.setAccessible(true);
					// The field is static, so it is read with a null instance.
					Object[] tileObjectCache = (Object[])fTileCache.get(null);
					if (tileObjectCache != null) {
						for (int i = 0; i < tileObjectCache.length; i++) {
							tileObjectCache[i] = null;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the cache could be cleared.
			System.gc();
		}
	}
	
	/* called when the screen is rotated */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change on; no view is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}

	private void createNote() {
		Intent i = new Intent(AugRealityActivity.this, CreateActivity.class);
		startActivity(i);
	}
	
	private void listNotes() {
		Intent i = new Intent(this, ListNotes.class);
		startActivity(i);
	}

	/**
	 * Does nothing when no note is chosen.
	 */
	private void displayNote() {
		GeoDrawable selected = GeoDrawable.getSelected();
		if (selected != null) {
			Intent i = new Intent();
			i.setClass(AugRealityActivity.this, DisplayAction.class);
			i.putExtra("_id", selected.getKey());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == MY_DATA_CHECK_CODE) {
	        // A passing check creates the engine, and onInit hands it to the TTS peer; any other
	        // result offers to install the voice data.
	        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	            // success, create the TTS instance
	            mTts = new TextToSpeech(this, this);
	        } else {
	            // missing data, install it
	        	showDialog(TTS_DATA_DIALOG);
	        }
	    }
	}

	@Override
	public void onInit(int status) {
		// On failure the peer keeps no engine, so the speak button falls back to opening the note.
		if (status == TextToSpeech.SUCCESS) {
			GlobalStore.getInstance().getTtsPeer().setTts(mTts, getResources());
		}
	}

	/**
	 * Stops the speaking face and clears the static slot; with pause false it also posts a UI
	 * refresh, since callers may run off the UI thread.
	 */
	private void onSpeakingFinished(boolean pause) {
		GeoFaceDrawable speaking = GeoDrawable.getSpeakingFace();

		if(speaking != null) {
			speaking.stopSpeaking();
			GeoDrawable.setSpeakingFace(null);
			if (!pause) {
				ui_Handler.sendMessage(ui_Handler.obtainMessage(MSG_SHOW_AVATAR_CONTROLS));
			}
		}
	}
	
	/**
	 * onUtteranceCompleted()
	 * Called by the TTS engine when it completes a spoken utterance.
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// May arrive off the UI thread, so the controls are refreshed through ui_Handler inside
		// onSpeakingFinished.
		onSpeakingFinished(false);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Also called directly from the speak button's catch blocks, where it releases the player
		// that failed.
		if (speechFileIStream != null) {
			try {
				speechFileIStream.close();
				speechFileIStream = null;
			} catch (IOException e) {
				e.printStackTrace();
				speechFileIStream = null;
			}
		}
		mediaPlayer.release();
		mediaPlayer = null;
		onSpeakingFinished(false);
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    protected Dialog onCreateDialog(int id) {
    	AlertDialog ad = null;
    	// Any other id falls through and null is returned.
    	switch (id) {
   		case LOC_RESULTS_DIALOG:
        	ad =
        		new AlertDialog.Builder(this)
        			.setTitle(R.string.note_type)
        			.setSingleChoiceItems(
        					locAddress,
        					0,
        					new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int whichButton) {
        							// Only stores the pick; it is applied when OK is pressed.
        							chosenAddress = whichButton;
        						}
        					}
        			)
        			.setPositiveButton(
        					R.string.ok,
							new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
									// chosenAddress is reset to 0 before the dialog is shown,
									// which matches the item checked at first.
									Address ad = addresses.get(chosenAddress);
									GlobalStore.getInstance().getLocPeer().setLocation(ad.getLatitude(), ad.getLongitude());
					            }
					        }
        			)
        			.setNegativeButton(
        					R.string.cancel,
        					new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	Toast msg = Toast.makeText(AugRealityActivity.this, R.string.try_again, Toast.LENGTH_SHORT);
					            	// Halving the default offsets moves the toast nearer the
					            	// center.
					            	msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
					            	msg.show();
					            }
        					}
        			)
        			.create();
        	
        	ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
				}
        	});
        	break;
    		
       	case TTS_DATA_DIALOG: // no data to speak
    		// Shown when the voice data check fails; OK opens the platform installer for the voice
    		// data.
    		ad = new AlertDialog.Builder(this)
				.setTitle(R.string.tts_data)
				.setMessage(R.string.tts_data_needed)
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	Intent installIntent = new Intent(); 
				            	installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA); 
				            	startActivity(installIntent); 
				            }
						}
				)
    			.setNegativeButton(
    					R.string.cancel,
    					new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	// ignore
				            }
    					}
    			)
    			.create();
	    	
	    	ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
				}
	    	});
    	}
    	
    	// Null for any id this switch does not handle.
    	return ad;
    }
    

    /************************************************
     * Methods to allow the map to be queried
     ************************************************
     */
	List<Address> addresses;
	/**
	 * Index into addresses and locAddress of the address picked in the results dialog.
	 */
	int chosenAddress;
	/**
	 * Display strings for the results dialog, in the same order as addresses.
	 */
	String[] locAddress;
	ProgressDialog progressDialog;
	EditText locText;

	/**
	 * Runs the geocoding lookup off the UI thread and shows the results or a failure toast when
	 * done.
	 */
	private class GeoCodingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
            Geocoder geocoder = new Geocoder(AugRealityActivity.this, Locale.getDefault());
        	try {
				// Asks for at most 5 matches for the typed text.
				addresses = 
					geocoder.getFromLocationName(
							locText.getText().toString(),
							5
					);
				
				// locAddress is rebuilt only when there are results, so onPostExecute shows the
				// dialog only in that case.
				if (addresses != null && addresses.size()>0) {
					locAddress = new String[addresses.size()];
					int i = 0;
					for (Address ad : addresses) {
						String loc = "";
						
						int n = ad.getMaxAddressLineIndex();
						for (int j=0; j<=n; j++) {
							// Lines are joined with ", " and no separator after the last; "1 Main
							// St" and "Springfield" give "1 Main St, Springfield".
							loc += ad.getAddressLine(j)+(j<n?", ":"");
						}
						
						locAddress[i++] = loc;
					}
				}
			
			} catch (IOException ex) {
				// an earlier search's addresses are no answer to this one
				addresses = null;
			}
				
			// Records a success or failure event for every search.
			if (addresses != null && addresses.size() > 0) {
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY_SUCCESS.name());
			} else {
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY_FAIL.name());
			}
				
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismisses the progress dialog the click handler showed when it started this task.
			progressDialog.dismiss();
	        if (addresses != null && addresses.size() > 0) {
	        	// Removing the cached dialog makes onCreateDialog build it again from the new
	        	// locAddress.
	        	removeDialog(LOC_RESULTS_DIALOG);
	        	chosenAddress = 0;
	        	showDialog(LOC_RESULTS_DIALOG);
	        } else {
            	Toast msg = Toast.makeText(AugRealityActivity.this, R.string.location_query_failed, Toast.LENGTH_SHORT);
            	msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
            	msg.show();
	        }
		}
	}

	@Override
	public void askForLocation() {
		// Startup callback: shows the place-name entry area so the user can type a location.
		final LinearLayout ll = (LinearLayout) findViewById(R.id.locationArea);
		ll.setVisibility(View.VISIBLE);
		FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY.name());
	}

	@Override
	public void checkTTSAvailable() {
    	// Runs the same voice data check as onCreate, with the result going to onActivityResult.
    	Intent checkIntent = new Intent();
    	checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	}

	/**
	 * Progress messages from startup are ignored.
	 */
	@Override
	public void postUpdate(String msg) {
	}

	@Override
	public void startupComplete() {
		// Builds the GL view only if onCreate could not; since onResume has already run, it
		// resumes the view and registers the sensors itself here.
		if (mGLSurfaceView == null) {
            mGLSurfaceView = new MyGLSurfaceView(this);
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            topFrame.addView(mGLSurfaceView, 1);

            mGLSurfaceView.init(
		    		dv,
	    			rv,
	    			ui_Handler
            );
        
            dv.setAR(mGLSurfaceView.getRenderer());

            mGLSurfaceView.onResume();

            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(), 
                         mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                         SensorManager.SENSOR_DELAY_GAME);

            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(),
                         mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                         SensorManager.SENSOR_DELAY_GAME);

            mSensorManager.registerListener(
                         mGLSurfaceView.getRenderer(),
                         mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                         SensorManager.SENSOR_DELAY_GAME);
		}
	}
}
