/*
 * Bound service that owns a bounded job queue and a daemon worker thread running
 * ExternalUpdateTask, which drains that queue. Clients reach the instance through LocalBinder and
 * enqueue jobs with updateTask. onDestroy interrupts the worker.
 */
package com.dratatra.external;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.ArrayBlockingQueue;

public class ExternalUpdateService extends Service {

	Thread updateThread = null;
	/**
	 * Holds at most 250 jobs. ExternalUpdateTask reads this field directly.
	 */
	ArrayBlockingQueue<ExternalUpdateData> jobs = new ArrayBlockingQueue<ExternalUpdateData>(250);
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public void onCreate() {
		ExternalUpdateTask eut = new ExternalUpdateTask(this);
		updateThread = new Thread(eut);
		updateThread.setPriority(Thread.NORM_PRIORITY - 1);
		updateThread.setDaemon(true);
		updateThread.start();
		
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}



	@Override
	public void onDestroy() {
		updateThread.interrupt();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void updateTask(ExternalUpdateData eud) {
		// offer never blocks. When 250 jobs are already queued, this job is dropped and the
		// boolean result is not checked.
		jobs.offer(eud);
		
	}
	
	public class LocalBinder extends Binder {
        public ExternalUpdateService getService() {
            return ExternalUpdateService.this;
        }
    }



}
