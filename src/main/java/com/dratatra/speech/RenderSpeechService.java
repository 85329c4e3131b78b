package com.dratatra.speech;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.ArrayBlockingQueue;

/*
 * This "Service" is actually just TTS functionality.
 */
public class RenderSpeechService extends Service 
implements TextToSpeech.OnInitListener {
	
	TextToSpeech tts;
	boolean ttsReady = false;
	
	/**
	 * At most 10 pending jobs; renderSpeech uses offer, so a job added while the queue is full is
	 * dropped without blocking the caller.
	 */
	ArrayBlockingQueue<RenderSpeechData> jobs = new ArrayBlockingQueue<RenderSpeechData>(10);

	Thread renderThread;
	
	RenderSpeechTask renderTask;
	
	@Override
	public void onCreate () {
		tts = new TextToSpeech(getApplicationContext(), this);
		renderTask = new RenderSpeechTask(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// If the system kills the service, it is not recreated just to resume pending speech.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy () {
		if (ttsReady) {
			ttsReady = false;
			tts.shutdown();
		}
		// Ends the render thread, whether it waits for a job or for the engine.
		if (renderThread != null)
			renderThread.interrupt();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Client and service share a process, so callers hold the service object itself.
    	 */
    	public RenderSpeechService getService() {
    		return RenderSpeechService.this;
    	}
    }
    
    TextToSpeech getTTS() {
    	return tts;
    }
    
    /**
     * Add a job to the queue to speak the specified note
     * @param noteid
     */
    public void renderSpeech(long noteid) {
    	jobs.offer(new RenderSpeechData(noteid));
    }

	@Override
	public void onInit(int status) {
		// The render thread starts even when init failed; ttsReady then stays false and the thread
		// exits on its first job.
		if (status == TextToSpeech.SUCCESS) {
			ttsReady = true;
		}
		
		// Now the TTS is ready, set up the thread to act on it
		renderThread = new Thread(renderTask);
		renderThread.setPriority(Thread.NORM_PRIORITY - 1);
		// Daemon so this thread alone does not keep the process alive.
		renderThread.setDaemon(true);
		renderThread.start();
	}

}
