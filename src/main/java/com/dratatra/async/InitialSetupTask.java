/*
 * Runs the app's startup checks on a background thread and reports back to a StartupCheckHandler
 * on the UI thread. doInBackground records connectivity, loads models, prepares face and location
 * data, and queues refresh jobs on the ExternalUpdateService for Twitter and Facebook avatars
 * whose notes are over an hour old. The static lock together with GlobalStore's done flag makes
 * the checks run at most once, even when several tasks start. onPostExecute then asks for a
 * location if none is set and signals completion.
 */
package com.dratatra.async;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.dratatra.Constants;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.events.ModelLoadingListener;
import com.dratatra.external.ExternalUpdateNotify;
import com.dratatra.external.ExternalUpdateService;
import com.dratatra.facebook.FacebookUpdateData;
import com.dratatra.geo.GeoUpdater;
import com.dratatra.twitter.TwitterUpdateData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class InitialSetupTask extends AsyncTask<Void, String, Void>  implements ModelLoadingListener {

	/**
	 * Static, so every instance synchronizes on the same monitor and the check-then-set of the
	 * done flag cannot interleave.
	 */
	private static String lock = "lock";
	StartupCheckHandler handler = null;
	public InitialSetupTask(StartupCheckHandler handler) {
		this.handler = handler;
	}
	@Override
	protected Void doInBackground(Void... params) {
		synchronized(lock) {
			if(!GlobalStore.getInstance().isInitalChecksDone()) {
				
				ConnectivityManager cm = (ConnectivityManager)GlobalStore.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// devices without a mobile or wifi radio return null for that type
				GlobalStore.getInstance().setConnectivity((mobileInfo != null && mobileInfo.isAvailable())
						|| (wifiInfo != null && wifiInfo.isAvailable()));
				
				// Registers this task as the ModelLoadingListener, so model names can reach
				// modelLoading.
				GlobalStore.getInstance().loadModels(this);		
				
				GlobalStore.getInstance().getHaarPeer().storeHaarFiles();
				GlobalStore.getInstance().getHaarPeer().createDefaultFaces();
				
				GeoUpdater geoUpdater = new GeoUpdater();
				geoUpdater.updateGeo();
				
				GlobalStore.getInstance().getLocPeer().allowRecalulations();
				// The flag is set under the lock before the refresh work below, so any task that
				// starts later skips the whole block.
				GlobalStore.getInstance().setInitalChecksDone(true);
				
				NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
				
				ExternalUpdateService eus = GlobalStore.getInstance().getExternalUpdateService();
				// When GlobalStore holds no service, no avatar refresh jobs are queued at all.
				if(eus != null) {
					Cursor c = db.fetchAllTwitterAvatars();
					
					// Parses cdate strings shaped like year-month-day hour:minute:second,
					// interpreted in the default time zone.
					DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Calendar cal = Calendar.getInstance();
					// Threshold: only notes whose cdate is more than one hour before now are
					// refreshed.
					cal.add(Calendar.HOUR, -1);
                    Date anHourAgo = cal.getTime();
                    // Set when any refresh job is queued, so that a single GEO_UPDATE follows all
                    // of them.
                    boolean startGeo = false;
					while(c.moveToNext()) {
						long noteId = c.getLong(c.getColumnIndexOrThrow("note_id"));
						// fetchNote may return null; that avatar is then skipped.
						Cursor ncursor = db.fetchNote(noteId);
						if(ncursor != null) {
							try {
								String cdate = ncursor.getString(ncursor.getColumnIndexOrThrow("cdate"));
								
								Date date = iso8601.parse(cdate);
								long dtime =date.getTime();
								// Adds the default zone's offset back to the parsed time. With the
								// default zone at UTC+2, a cdate reading 10:00:00 parses to 08:00
								// UTC, and adding 2 hours gives 10:00 UTC, so the net effect is
								// reading cdate as UTC.
								Date localTime = new Date(dtime + TimeZone.getDefault().getOffset(dtime));
                                if(localTime.before(anHourAgo)) {
                                	startGeo = true;
                                	String screenName = c.getString(c.getColumnIndexOrThrow("screenname"));
        							eus.updateTask(new TwitterUpdateData(noteId, screenName));
        							Log.i(Constants.LogTags.ExternalUpdate.name(), "started twitter update for " + screenName);
                                }
							} catch (ParseException e) {
								//for now, just ignore.
							}
							ncursor.close();
						}
					}
					c.close();
					
					// Same age check for Facebook avatars; the job is keyed by the fid column
					// instead of a screen name.
					c = db.fetchAllFacebookAvatars();
					while(c.moveToNext()) {
						long noteId = c.getLong(c.getColumnIndexOrThrow("note_id"));
						Cursor ncursor = db.fetchNote(noteId);
						if(ncursor != null) {
							try {
								String cdate = ncursor.getString(ncursor.getColumnIndexOrThrow("cdate"));
								
								Date date = iso8601.parse(cdate);
								long dtime =date.getTime();
								Date localTime = new Date(dtime + TimeZone.getDefault().getOffset(dtime));
                                if(localTime.before(anHourAgo)) {
                                	startGeo = true;
                                	long fid = c.getLong(c.getColumnIndexOrThrow("fid"));
        							eus.updateTask(new FacebookUpdateData(noteId, fid));
        							Log.i(Constants.LogTags.ExternalUpdate.name(), "started facebook update for " + fid);
                                }
							} catch (ParseException e) {
								//for now, just ignore.
							}
							ncursor.close();
						}
					}
					c.close();
					if(startGeo) {
						// Queued after every refresh job, and the single worker takes jobs in FIFO
						// order, so the geo recalculation runs after those refreshes.
						eus.updateTask(new ExternalUpdateNotify(ExternalUpdateNotify.GEO_UPDATE));
					}
				}
				
				// No TTS engine exists yet, so the handler is asked to check for one. This call is
				// made from the background thread.
				if(GlobalStore.getInstance().getTtsPeer().getTts() == null) {
					handler.checkTTSAvailable();
				}
			}
		}		
		return null;
	}
	
	/**
	 * Progress strings published by modelLoading arrive here on the UI thread and are discarded.
	 */
	@Override
    protected void onProgressUpdate(String... progress) {
     }
	
	@Override
    protected void onPostExecute(Void result) {
		 // Runs on the UI thread for every task instance, including those whose checks were
		 // already done by an earlier task.
		 if(!GlobalStore.getInstance().getLocPeer().isLocationSet()) {
			 handler.askForLocation();
		 }
		 handler.startupComplete();
     }
	
	/**
	 * Receives model names through the listener registered at loadModels; publishProgress passes
	 * each one to onProgressUpdate on the UI thread.
	 */
	public void modelLoading(String modelName) {
		this.publishProgress(modelName);
	}

}
