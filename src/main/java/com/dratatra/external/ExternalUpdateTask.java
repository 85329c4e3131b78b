/*
 * Worker loop that takes jobs from the service's queue in order and dispatches each by its type.
 * Control messages either end the loop or trigger a geo recalculation. Twitter and Facebook jobs
 * refresh the matching avatar's data.
 */
package com.dratatra.external;

import com.facebook.android.Facebook;
import com.dratatra.activity.GlobalStore;
import com.dratatra.facebook.FacebookPeer;
import com.dratatra.facebook.FacebookUpdate;
import com.dratatra.facebook.FacebookUpdateData;
import com.dratatra.facebook.SessionStore;
import com.dratatra.twitter.TwitterUpdate;
import com.dratatra.twitter.TwitterUpdateData;

public class ExternalUpdateTask implements Runnable {
	private ExternalUpdateService service;
	private Facebook fb;
	public ExternalUpdateTask(ExternalUpdateService service) {
		this.service = service;
		// One Facebook client, with any saved session restored, is reused for every Facebook job.
		fb = new Facebook(FacebookPeer.APP_ID);
		SessionStore.restore(fb, this.service);
	}
	@Override
	public void run() {
		
		try {
			while(true) {
				// take blocks until a job arrives. An interrupt from onDestroy ends the loop
				// through the catch below.
				ExternalUpdateData data = service.jobs.take();
				
				if(data instanceof ExternalUpdateNotify) {
					ExternalUpdateNotify eun = (ExternalUpdateNotify)data;
					switch(eun.getMsg()) {
					case ExternalUpdateNotify.STOP: {
						// Returning from run ends the worker thread; jobs still queued are not
						// processed.
						return;
					}
					case ExternalUpdateNotify.GEO_UPDATE: {
						GlobalStore.getInstance().getLocPeer().clearGeoitemsAndRecalulate();
						break;
					}
					default: {
						//unknown message, ignore it.
					}
					}	
				} else if(data instanceof TwitterUpdateData) {
					TwitterUpdateData tdata = (TwitterUpdateData)data;
					TwitterUpdate tu = new TwitterUpdate(tdata.getNoteId(), tdata.getScreenName());
					tu.updateStatus();
				} else if(data instanceof FacebookUpdateData) {
					FacebookUpdateData fdata = (FacebookUpdateData)data;
					FacebookUpdate fu = new FacebookUpdate(fdata.getNoteId(), fdata.getFid());
					fu.update(fb);
				}
			}
			
		} catch (InterruptedException e) {
			//do nothing
		}
	}

}
