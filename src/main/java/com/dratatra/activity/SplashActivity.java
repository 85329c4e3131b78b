package com.dratatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.events.ModelLoadingListener;
import com.dratatra.external.ExternalUpdateNotify;
import com.dratatra.external.ExternalUpdateService;
import com.dratatra.facebook.FacebookUpdateData;
import com.dratatra.geo.GeoUpdater;
import com.dratatra.twitter.TwitterUpdateData;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * The splash screen is the initializing screen. Here we call out all the critical pieces needed to
 * startup Dratatra.
 */

public class SplashActivity extends Activity {

	public static final int LOC_RESULTS_DIALOG = 1;
	public static final int TTS_DATA_DIALOG = 2;
	/**
	 * Request code matched in onActivityResult to recognise the TTS data check.
	 */
	private int MY_DATA_CHECK_CODE = 1001;
	boolean startUpChecksComplete = false;
	boolean ttsChecksComplete = false;
	boolean doneStartup = false;
	boolean setupStarted = false;

	ProgressDialog progressDialog;
	TextView splashStatus;
	EditText locText;

	/** local var for geo coding feature **/
	List<Address> addresses;
	String[] locAddress;

	/**
	 * Choose which address is really the right one.
	 */
	int chosenAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		splashStatus = (TextView) findViewById(R.id.splash_status);
		splashStatus.setText(getString(R.string.loading_models));

		/** Setup the handler for the location dialog **/
		locText = (EditText) findViewById(R.id.location);
		Button locButton = (Button) findViewById(R.id.locFindBut);
		locButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new GeoCodingTask().execute((Void[]) null);
				// progressDialog is assigned before onPostExecute can dismiss it. That callback
				// runs on this same UI thread, only after this handler returns.
				progressDialog = ProgressDialog.show(SplashActivity.this, "", getString(R.string.searching_wait),
						true);

			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog ad;
		switch (id) {
		case LOC_RESULTS_DIALOG:
			ad = new AlertDialog.Builder(this).setTitle(R.string.note_type).setSingleChoiceItems(locAddress, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							chosenAddress = whichButton;
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// chosenAddress is the index last tapped, or 0 as preselected. It matches the
					// order of both addresses and locAddress.
					Address ad = addresses.get(chosenAddress);
					GlobalStore.getInstance().getLocPeer().setLocation(ad.getLatitude(), ad.getLongitude());
					startUpChecksComplete = true;
					startAugReality();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast msg = Toast.makeText(SplashActivity.this, R.string.try_again, Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
			}).create();
			dialog = ad;
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
				}
			});
			break;
		case TTS_DATA_DIALOG:
			ad = new AlertDialog.Builder(this).setTitle(R.string.tts_data).setMessage(R.string.tts_data_needed)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// launch intent TO INSTALL!
							Intent installIntent = new Intent();
							installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(installIntent);

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// just start up, no tts for u!
							ttsChecksComplete = true;
							startAugReality();
						}
					}).create();
			dialog = ad;

			// Dismissal by any button, including OK after launching the installer, marks the TTS
			// check done. The guard in startAugReality absorbs the repeat call from the cancel
			// path.
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ttsChecksComplete = true;
					startAugReality();
				}
			});
			break;
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Refresh all the location update listeners. Kick off a Async task to make sure all our sensor
	 * data has been loaded up and ready to go.
	 */
	@Override
	protected void onResume() {
		// The setup task is started on the first resume only: coming back from the TTS check or
		// the installer must not queue the updates and the check again.
		if (!setupStarted) {
			setupStarted = true;
			new InitialSetupTask().execute((Void[]) null);
		}
		GlobalStore.getInstance().onResume();
		super.onResume();
	}

	/**
	 * Turned off all the sensors, since they eat a lot of battery if left on.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GlobalStore.getInstance().onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FlurryPeer.KEY);
		FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.APP_START.name());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Called from several threads, we need to make sure we only call this once.
	 */
	private synchronized void startAugReality() {
		// Both flags must be set. Location and TTS finish in either order, so whichever completes
		// second triggers the launch. doneStartup stops any later caller from launching again.
		if (startUpChecksComplete && ttsChecksComplete && !doneStartup) {
			doneStartup = true;
			GlobalStore.getInstance().getLocPeer().allowRecalulations();
			splashStatus.setText(getString(R.string.staring_dratatra));
			GlobalStore.getInstance().setInitalChecksDone(true);
			startActivity(new Intent(this, AugRealityActivity.class));
			finish();
		}
	}

	/** only called for tts activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {

			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				ttsChecksComplete = true;
				startAugReality();
			} else {
				// fail!
				showDialog(TTS_DATA_DIALOG);
			}
		}
	}

	/**
	 * Does last minute setup of needed resources and verifications of remote data sources.
	 */
	private class InitialSetupTask extends AsyncTask<Void, String, Void> implements ModelLoadingListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// update all of our connectivity states
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// devices without a given radio report no network info for it
			GlobalStore.getInstance().setConnectivity((mobileInfo != null && mobileInfo.isAvailable())
					|| (wifiInfo != null && wifiInfo.isAvailable()));

			GlobalStore.getInstance().loadModels(this);

			// store the HAAR files
			GlobalStore.getInstance().getHaarPeer().storeHaarFiles();
			GlobalStore.getInstance().getHaarPeer().createDefaultFaces();

			GeoUpdater geoUpdater = new GeoUpdater();
			geoUpdater.updateGeo();
			NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
			ExternalUpdateService eus = GlobalStore.getInstance().getExternalUpdateService();
			Cursor twitterCursor = db.fetchAllTwitterAvatars();
			DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			// The cutoff is one hour before now. Only avatars whose note date is earlier than it
			// are refreshed.
			cal.add(Calendar.HOUR, -1);
			Date cutoff = cal.getTime();
			boolean tasksQueued = false;
			while (twitterCursor.moveToNext()) {
				long noteId = twitterCursor.getLong(twitterCursor.getColumnIndexOrThrow("note_id"));
				Cursor ncursor = db.fetchNote(noteId);
				// A note that can't be fetched is skipped. An unparsable cdate skips only that
				// avatar, and ncursor is still closed.
				if (null != ncursor) {
					try {
						String dateStr = ncursor.getString(ncursor.getColumnIndexOrThrow("cdate"));
						long when = iso8601Format.parse(dateStr).getTime();
						// cdate is parsed in the default time zone and then shifted by that zone's
						// offset at that instant. In a +2 h zone a stored 10:00:00 is compared as
						// 12:00 local.
						Date requested = new Date(when + TimeZone.getDefault().getOffset(when));
						if (requested.before(cutoff)) {
							tasksQueued = true;
							String twitterScreenName = twitterCursor.getString(twitterCursor
									.getColumnIndexOrThrow("screenname"));
							eus.updateTask(new TwitterUpdateData(noteId, twitterScreenName));
							Log.i(Constants.LogTags.ExternalUpdate.name(), "started twitter update for " + twitterScreenName);
						}
					} catch (ParseException e) {
						// intional fall through if we cant parse the date, we do nothing
					}
					ncursor.close();
				}
			}
			twitterCursor.close();

			Cursor facebookCursor = db.fetchAllFacebookAvatars();
			while (facebookCursor.moveToNext()) {
				long noteId = facebookCursor.getLong(facebookCursor.getColumnIndexOrThrow("note_id"));
				Cursor ncursor = db.fetchNote(noteId);
				if (null != ncursor) {
					try {
						String dateStr = ncursor.getString(ncursor.getColumnIndexOrThrow("cdate"));
						long when = iso8601Format.parse(dateStr).getTime();
						Date requested = new Date(when + TimeZone.getDefault().getOffset(when));
						if (requested.before(cutoff)) {
							tasksQueued = true;
							long fid = facebookCursor.getLong(facebookCursor.getColumnIndexOrThrow("fid"));
							eus.updateTask(new FacebookUpdateData(noteId, fid));
							Log.i(Constants.LogTags.ExternalUpdate.name(), "started facebook update for " + fid);
						}
					} catch (ParseException e) {
						// intional fall through if we cant parse the date, we do nothing
					}
					ncursor.close();
				}
			}
			facebookCursor.close();

			// One ExternalUpdateNotify is queued after the update tasks, and only if at least one
			// update was queued.
			if (tasksQueued) {
				eus.updateTask(new ExternalUpdateNotify(ExternalUpdateNotify.GEO_UPDATE));
			}

			// if we have no TTS setup, fire off the intent, otherwise just lets start up!
			if (GlobalStore.getInstance().getTtsPeer().getTts() == null) {
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			} else {
				ttsChecksComplete = true;
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			// progress[0] is the model location handed to modelLoading.
			splashStatus.setText(getString(R.string.loading_model) + " " + progress[0] + "...");
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no location known, startup waits until the user picks a geocoded address. The
			// OK button then sets startUpChecksComplete.
			if (!GlobalStore.getInstance().getLocPeer().isLocationSet()) {
				// this will allow us to set location
				((LinearLayout) findViewById(R.id.locationArea)).setVisibility(LinearLayout.VISIBLE);
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY.name());
			} else {
				startUpChecksComplete = true;
				startAugReality();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.dratatra.events.ModelLoadingListener#modelLoading(java.lang.String)
		 */
		public void modelLoading(String modelLoc) {
			publishProgress(modelLoc);
		}
	}

	/**
	 * Async task to handle address lookups
	 * 
	 */
	private class GeoCodingTask extends AsyncTask<Void, Void, Void> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Geocoder geo = new Geocoder(SplashActivity.this, Locale.getDefault());
			try {
				// At most 5 candidate addresses are requested.
				addresses = geo.getFromLocationName(locText.getText().toString(), 5);
				if (null != addresses && addresses.size() > 0) {
					locAddress = new String[addresses.size()];

					int index = 0;
					for (Address address : addresses) {
						String text = "";
						int max = address.getMaxAddressLineIndex();
						for (int i = 0; i <= max; i++) {
							text += address.getAddressLine(i) + ((i < max) ? ", " : "");
						}
						locAddress[index++] = text;
					}
				}
			} catch (IOException e) {
				// silent fall through; an earlier search's addresses are no answer to this one
				addresses = null;
			}
			if (null != addresses && addresses.size() > 0) {
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY_SUCCESS.name());
			} else {
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.LOCATION_QUERY_FAIL.name());
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (null != addresses && addresses.size() > 0) {
				// onCreateDialog runs once per id and fixes the item list at creation. Removing
				// the dialog first makes a later search show its own addresses.
				removeDialog(LOC_RESULTS_DIALOG);
				chosenAddress = 0;
				showDialog(LOC_RESULTS_DIALOG);
			} else {
				Toast msg = Toast.makeText(SplashActivity.this, R.string.location_query_failed, Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
				msg.show();
			}
		}

	}
}
