/*
 * Holds the app-wide objects that the activities share through the static getInstance. onCreate,
 * run once by the platform, records the instance, starts an orientation listener, creates the
 * model store and speech peer, binds the speech and external update services, opens the notes
 * database and builds the location and Haar peers on top of it. Raw orientation degrees are folded
 * into one of five layout codes, and registered listeners hear only about changes. onTerminate
 * stops and unbinds the bound services, lets the location peer finish with the database, then
 * closes it.
 */
package com.dratatra.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.view.OrientationEventListener;

import com.dratatra.db.NotesDbAdapter;
import com.dratatra.events.ModelLoadingListener;
import com.dratatra.events.OrientationChangedListener;
import com.dratatra.external.ExternalUpdateNotify;
import com.dratatra.external.ExternalUpdateService;
import com.dratatra.facecapture.HaarPeer;
import com.dratatra.geo.LocationPeer;
import com.dratatra.speech.RenderSpeechService;
import com.dratatra.speech.TTSPeer;
import com.dratatra.view.gl.ModelStore;

import java.util.ArrayList;
import java.util.List;

import org.acra.CrashReportingApplication;

import twitter4j.TwitterFactory;

/**
 * Extends the crash reporting application base, which asks for a form id through getFormId.
 */
public class GlobalStore extends CrashReportingApplication {

    TwitterFactory twitterFactory;

    /**
     * Assigned in onCreate; getInstance throws IllegalStateException before then.
     */
    private static GlobalStore instance = null;
    private ModelStore modelStore;
    private NotesDbAdapter db;
    private LocationPeer locPeer;

    private RenderSpeechService mRenderBoundService;
    /**
     * Binding is asynchronous, so these flags turn true only in onServiceConnected and the service
     * getters return null until then or after a disconnect.
     */
    private boolean mRenderIsBound = false;

    private ExternalUpdateService mExternalBoundService;
    private boolean mExternalIsBound = false;

    /**
     * LAYOUT_FLAT is -1, the same value OrientationEventListener reports when the device lies
     * flat.
     */
    public static final int LAYOUT_PORTRAIT_UP = 0;
    public static final int LAYOUT_LANDSCAPE_UP = 1;
    public static final int LAYOUT_PORTRAIT_DOWN = 2;
    public static final int LAYOUT_LANDSCAPE_DOWN = 3;
    public static final int LAYOUT_FLAT = -1;
    
    /**
     * Starts as portrait up, so a first reading in portrait fires no callback.
     */
    int currentLayout = LAYOUT_PORTRAIT_UP;
    
    List<OrientationChangedListener> oListeners = new ArrayList<OrientationChangedListener>();
    OrientationEventListener mListener;
    
    private HaarPeer haarPeer;
    private TTSPeer ttsPeer;
    
    boolean initalChecksDone = false;
    /** Is there connectivity (if not, don't make remote calls) */
    boolean connectivity = false;
    
    public RenderSpeechService getSpeechService() {
        return mRenderIsBound ? mRenderBoundService : null;
    }

    public ExternalUpdateService getExternalUpdateService() {
        return mExternalIsBound ? mExternalBoundService : null;
    }

    public LocationPeer getLocPeer() {
        return locPeer;
    }

    public static GlobalStore getInstance() {
        checkInstance();
        return instance;
    }

    private static void checkInstance() {
        if (instance == null)
            throw new IllegalStateException("Application not created yet!");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup so getInstance already works during the rest of onCreate.
        instance = this;
        
        mListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
            
            public void onOrientationChanged(int orientation) {
                handleOrientation(orientation);
            }
        };
        
        // Turned off and on again by this class's onPause and onResume.
        mListener.enable();
        
        modelStore = new ModelStore(this.getAssets(), this);

        ttsPeer = new TTSPeer();

        // bindService returns at once; the service object arrives later in the connection
        // callback.
        bindService(new Intent(this, RenderSpeechService.class), mRenderConnection, Context.BIND_AUTO_CREATE);

        bindService(new Intent(this, ExternalUpdateService.class), mExternalConnection, Context.BIND_AUTO_CREATE);

        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The database is opened before LocationPeer, which receives it.
        db = new NotesDbAdapter(this);
        db.open();

        locPeer = new LocationPeer(locManager, db);

        haarPeer = new HaarPeer(this);
        
        twitterFactory = new TwitterFactory();


    }

    @Override
    public void onTerminate() {
        if (mRenderIsBound) {
            // Sends -1 to renderSpeech and then unbinds; the flag is cleared so the getter returns
            // null.
            mRenderBoundService.renderSpeech(-1L);
            unbindService(mRenderConnection);
            mRenderIsBound = false;
        }

        if (mExternalIsBound) {
            mExternalBoundService.updateTask(new ExternalUpdateNotify(ExternalUpdateNotify.STOP));
            unbindService(mExternalConnection);
            mExternalIsBound = false;
        }

        
        // The location peer gets the database before it is closed and nulled.
        locPeer.onTerminate(db);
        
        db.close();
        db = null;

        super.onTerminate();
    }

    public TwitterFactory getTwitterFactory() {
        return twitterFactory;
    }

    public HaarPeer getHaarPeer() {
        return haarPeer;
    }

    public NotesDbAdapter getNotesDb() {
        return this.db;
    }

    public TTSPeer getTtsPeer() {
        return ttsPeer;
    }

    /**
     * Loads only once; calls after the models are loaded do nothing.
     */
    public void loadModels(ModelLoadingListener listener) {
        if (!modelStore.isModelsLoaded()) {
            modelStore.loadModels(listener);
        }
    }

    public ModelStore getModelStore() {
        return modelStore;
    }

    public void addOrientationChangedListener(OrientationChangedListener listener){
        oListeners.add(listener);
    }

    /** Listeners leave when their view or screen goes. */
    public void removeOrientationChangedListener(OrientationChangedListener listener){
        oListeners.remove(listener);
    }
    
    /**
     * Maps degrees to a layout: 0 to 44 and 316 to 359 give portrait up, 226 to 315 landscape up,
     * 136 to 225 portrait down, -1 flat, and the rest (45 to 135) landscape down; for example 30
     * gives portrait up and 90 landscape down.
     */
    private void handleOrientation(int orientation){
        
        int newLayout = currentLayout;
        
        // The non-short-circuit | and & give the same result as || and && for these booleans.
        if ((orientation > 315) | (orientation >= 0 & orientation < 45))     // PORTRAIT NORMAL HOLD
        {                                       
            newLayout = LAYOUT_PORTRAIT_UP;
        } 
        else if((orientation <= 315 & orientation > 225))                   // LANDSCAPE UP
        {                             
            newLayout = LAYOUT_LANDSCAPE_UP;
        }
        else if((orientation <= 225 & orientation > 135))                   // PORTRAIT INVERTED
        {                   
            newLayout = LAYOUT_PORTRAIT_DOWN;
        }
        else if(orientation == -1)                                          // FLAT ON TABLE
        {                  
            newLayout = LAYOUT_FLAT;
        }
        else                                                                // LANDSCAPE DOWN
        {                    
            newLayout = LAYOUT_LANDSCAPE_DOWN;
        }  
        
        // Listeners are told only when the layout changes, so readings of 10 then 20 degrees
        // notify at most once.
        if (currentLayout != newLayout){
            currentLayout = newLayout;
            for (OrientationChangedListener listener : oListeners) {
                listener.orientation(currentLayout);
            }
        }
    }
    
    public int getOrientation(){
        return currentLayout;
    }
    
    /**
     * Stops the orientation listener and pauses the location peer; onResume restarts both.
     */
    public void onPause() {
        mListener.disable();
        locPeer.onPause();
    }
    
    public void onResume() {
        mListener.enable();
        locPeer.onResume();
    }

    
    public boolean isConnectivity() {
        return connectivity;
    }

    public void setConnectivity(boolean connectivity) {
        this.connectivity = connectivity;
    }

    @Override
    public String getFormId() {
        // Supplies the form identifier the crash reporting base class asks for.
        return "dC1SUF9uV2NEUlhHRnN3UEdaWEFqR2c6MQ";
    }

    public boolean isInitalChecksDone() {
        return initalChecksDone;
    }

    public void setInitalChecksDone(boolean initalChecksDone) {
        this.initalChecksDone = initalChecksDone;
    }
    
    /**
     * Records the speech service when bound and clears it on disconnect, driving getSpeechService.
     */
    private ServiceConnection mRenderConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mRenderBoundService = ((RenderSpeechService.LocalBinder) service).getService();
            mRenderIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mRenderBoundService = null;
            mRenderIsBound = false;
        }

    };

    /**
     * Same pattern for the external update service behind getExternalUpdateService.
     */
    private ServiceConnection mExternalConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mExternalBoundService = ((ExternalUpdateService.LocalBinder) service).getService();
            mExternalIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mExternalBoundService = null;
            mExternalIsBound = false;
        }

    };
}
