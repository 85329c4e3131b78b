/*
 * Lets the user create or edit a placed note with a title, a body, a face thumbnail or avatar, a
 * speech language and an optional voice recording, all stored through NotesDbAdapter. onCreate
 * wires the views and reads the row id and the return state from the saved bundle or the launching
 * intent, and onResume calls populateFields, which reloads the face list and fills in the stored
 * note while keeping values already chosen in this session. Save runs saveState and then
 * startNextIntent, while Cancel and Back skip saving. The recorder lives from onCreate to
 * onDestroy, and voicePath is shared by the record, play and delete handlers, REC_DIALOG and the
 * saved bundle.
 */
package com.dratatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.Constants.IntentKey;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facecapture.CaptureFaceActivity;
import com.dratatra.speech.RenderSpeechService;
import com.dratatra.utils.GeoUtils;
import com.dratatra.view.adapter.AvatarImageAdapter;
import com.dratatra.view.gl.GeoDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.gavaghan.geodesy.GlobalCoordinates;

public class NoteEdit extends Activity implements
		MediaPlayer.OnCompletionListener {

	/**
	 * Dialog ids and the activity request code below share the value 1, which works because
	 * showDialog ids and startActivityForResult request codes are matched separately.
	 */
	public static final int LANGUAGE_DIALOG = 1;
	/**
	 * Screen to return to, matched against Constants.State in startNextIntent; any value not
	 * matched there just finishes this screen.
	 */
	private int prevState = 0;
	private int checkedItem = 0;
	
	public static final int CAPTURE_FACE_ACTIVITY = 1;
	public static final int DEL_FACE_DIALOG = 2;
	public static final int REC_DIALOG = 3;
	
	/**
	 * Both start as FACE and are overwritten with the stored type when an existing note is loaded.
	 */
	private int noteTypeInitial = Constants.GLObjects.FACE;
	private int noteType = Constants.GLObjects.FACE;
	
	private Gallery gallery;
	private AvatarImageAdapter avatarAdapter;

	private EditText mBodyText, mTitleText;
	private Long mRowId;
	
	/**
	 * Id of the face currently shown; getFaceDrawable and the delete dialog expect it to be
	 * present in faceIDs.
	 */
	private Long faceid = null;
	// A face captured while this note is open; Cancel on a new note deletes it.
	private Long capturedFaceid = null;
	private LinearLayout face_choose_area;
	
	private String chosenAvatar = null;
	/**
	 * Parallel lists filled together in populateFields, so one index gives a face's thumbnail path
	 * and its row id.
	 */
	private ArrayList<String> facePaths;
	private ArrayList<Long> faceIDs;
	
	/**
	 * chosenLang indexes the language list shown in LANGUAGE_DIALOG; chosenLangTmp holds the radio
	 * selection until OK copies it over, so Cancel leaves the earlier choice in place.
	 */
	private int chosenLang = 0;
	private int chosenLangTmp = 0;
	private Locale chosenLocale = Locale.ENGLISH;
		
	private NotesDbAdapter mDbHelper;
	private ImageAdapter faceImageAdapter;

	/**
	 * voicePath is the current recording file; voicePathPrev keeps the earlier one so a cancelled
	 * or failed recording can restore it.
	 */
	private String voicePath = null;
	private String voicePathPrev;
	
	// Player and recorder for the voice note.
	private MediaPlayer mediaPlayer;
	private MediaRecorder recorder;
	private Button recButton;
	private Button playRecButton;
	private Button delRecButton;
	private static final String VOICE_PATH_KEY = "voicePath";

	/**
	 * Finds faceid's index in faceIDs and builds the drawable from the thumbnail path at the same
	 * index; returns null while the lists have not been loaded yet.
	 */
	private BitmapDrawable getFaceDrawable() {
		BitmapDrawable bm = null;
		if (faceIDs!= null) {
			int fidx = faceIDs.indexOf(faceid);
			bm = new BitmapDrawable(this.getResources(),
					facePaths.get(fidx));	
		}
		return bm;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog ad;
		switch(id) {
		case LANGUAGE_DIALOG:
			ad = new AlertDialog.Builder(this)
			.setTitle(R.string.note_type)
			.setSingleChoiceItems(GlobalStore.getInstance()
					.getTtsPeer().getLanguages().toArray(new CharSequence[0]), chosenLang, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					chosenLangTmp = whichButton;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					List<Locale> locales = GlobalStore.getInstance().getTtsPeer().getAvailableLocales();
					// Indices of the available locales pick a locale; the Other entry past them
					// leaves chosenLocale null, so the note is saved without a language and
					// renderSpeech does nothing for it.
					if (chosenLangTmp < locales.size()) {
						chosenLocale = GlobalStore.getInstance()
							.getTtsPeer().getAvailableLocales().get(chosenLangTmp);
					}else{
						chosenLocale = null;
					}
					// Copied only on OK; langButton resets chosenLangTmp to this value before each
					// show, so a dismissed dialog leaves no stale selection behind.
					chosenLang = chosenLangTmp;
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					;
				}
			}).create();
			
			ad.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					;
				}
			});
			dialog = ad;
			break;
		case DEL_FACE_DIALOG:
			// Stays null when the face lists have not been loaded.
			dialog = null;
			if (faceIDs!= null) {
				dialog = 
					new AlertDialog.Builder(NoteEdit.this)
					.setIcon(getFaceDrawable())
					.setTitle(R.string.deleting_face)
					.setMessage(R.string.deleting_face_warning)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// On success the captured-face marker is cleared, so a later Cancel
							// does not try to delete the same row again.
							boolean success = mDbHelper.deleteFace(faceid);
							if(success) {
								if (faceid.equals(capturedFaceid)) capturedFaceid = null;
								// Both parallel lists lose the same index so they stay aligned;
								// deletefaceButton only opens this dialog with more than one face,
								// so index 0 still exists for setFaceImage.
								int fidx = faceIDs.indexOf(faceid);
								if(fidx >= 0){
									faceIDs.remove(fidx);
									facePaths.remove(fidx);
									faceImageAdapter.notifyDataSetChanged();
									setFaceImage(0);
									Toast msg = Toast.makeText(NoteEdit.this,
											R.string.face_deleted_success, Toast.LENGTH_SHORT);
									msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
									msg.show();
								}
							}else{
								Toast msg = Toast.makeText(NoteEdit.this,
										R.string.face_deleted_fail, Toast.LENGTH_SHORT);
								msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
								msg.show();
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
			}
			break;
		case REC_DIALOG:
			dialog = 
				new AlertDialog.Builder(NoteEdit.this)
				.setTitle(R.string.recording_title)
				.setMessage(R.string.recording_started)
				.setPositiveButton(R.string.recording_stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// reset returns the recorder to its initial state, so the next
							// startVoiceRecording must set source, format, encoder and file again.
							recorder.stop(); // stop recording
							recorder.reset();
							
							recButton.setClickable(true);
							delRecButton.setVisibility(View.VISIBLE);
							playRecButton.setVisibility(View.VISIBLE);
							recButton.setVisibility(View.GONE);
						} catch (IllegalStateException e) {
							;
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							recorder.stop(); // stop recording
							recorder.reset();
							
							// The file just written is deleted and the earlier recording restored,
							// and the buttons then follow whether an earlier recording remains.
							if (voicePath != null) {
								File f = new File(voicePath);
								if (f.exists()) {
									f.delete();
								}
								voicePath = null;
							}
							voicePath = voicePathPrev;
							
							if (voicePath == null) {
								delRecButton.setVisibility(View.GONE);
								playRecButton.setVisibility(View.GONE);
								recButton.setVisibility(View.VISIBLE);
							}else{
								delRecButton.setVisibility(View.VISIBLE);
								playRecButton.setVisibility(View.VISIBLE);
								recButton.setVisibility(View.GONE);
							}
							
							recButton.setClickable(true);
						} catch (IllegalStateException e) {
							;
						}
					}
				})
				.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AlertDialog ad;
		switch(id) {
		case DEL_FACE_DIALOG:
			if (faceIDs!= null) {
				ad = (AlertDialog) dialog;
				ad.setIcon(getFaceDrawable());
			}
			break;
		default:
			;
		}
	}

	/**
	 * Names the new file by the current time in milliseconds, so a time of 1000 gives a file
	 * ending in audio1000.3gp under the external storage directory.
	 */
	private void startVoiceRecording() {
		voicePathPrev = voicePath;
		
		Date now = new Date();
		voicePath = 
			Environment.getExternalStorageDirectory()+"/data/com.dratatra/audio"+
			now.getTime()+".3gp";

		// A recording that fails to start leaves the recorder ready again, the earlier recording
		// kept and the record button usable.
		try {
			// The setters run in the order the MediaRecorder state machine requires: source,
			// output format, encoder, output file, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // Set
			// audio
			// source
			recorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); // Set
			// output
			// format
			recorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // Set
			// audio
			// encoder
			recorder.setOutputFile(voicePath); // Set output file
			recorder.prepare(); // Prepare recorder
			recorder.start(); // Start recording

			showDialog(REC_DIALOG);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.reset();
			voicePath = voicePathPrev;
			recButton.setClickable(true);
		} catch (IOException e) {
			e.printStackTrace();
			recorder.reset();
			voicePath = voicePathPrev;
			recButton.setClickable(true);
		}catch (RuntimeException e) {
			recorder.reset();
			voicePath = voicePathPrev;
			recButton.setClickable(true);
			Toast msg = Toast.makeText(NoteEdit.this,
					R.string.recording_start_failed, Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
			msg.show();
		}
	}

	/**
	 * Backs the player's data source by file descriptor, so it stays open during playback and is
	 * closed in onCompletion or onStop.
	 */
	FileInputStream speechFileIStream = null;
	/**
	 * The position indexes both parallel lists, so the image and faceid always describe the same
	 * face; the full thumbnail file is decoded on each call.
	 */
	private void setFaceImage(int position) {
		ImageView iv = (ImageView) findViewById(R.id.faceImage);
		String path = facePaths.get(position);
		Bitmap bm = BitmapFactory.decodeFile(path);
		iv.setImageBitmap(bm);
		faceid = faceIDs.get(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mDbHelper = GlobalStore.getInstance().getNotesDb();

		setContentView(R.layout.note_edit);
		// A single recorder serves every recording made while this activity lives.
		recorder = new MediaRecorder();

		mTitleText = (EditText) findViewById(R.id.title);
		mBodyText = (EditText) findViewById(R.id.body);
		
		face_choose_area = (LinearLayout) findViewById(R.id.faceChooseArea);
		face_choose_area.setVisibility(View.VISIBLE);
		
		gallery = (Gallery) findViewById(R.id.gallery1);
		Gallery galleryAvatar = (Gallery) findViewById(R.id.galleryAvatar);
		avatarAdapter = new AvatarImageAdapter(this);
		galleryAvatar.setAdapter(avatarAdapter);
		
		galleryAvatar.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(
					AdapterView parent, View v, 
					int position, long id) {
				ImageView iv = (ImageView) findViewById(R.id.avatarImage);
				iv.setImageResource(avatarAdapter.getImageResource(position));
				// Only the avatar key is kept; saveState stores it when the note is of the FACE
				// type.
				chosenAvatar = avatarAdapter.getAvatarKey(position);
			}
		});

		gallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(
					@SuppressWarnings("rawtypes") AdapterView parent, 
					View v, int position, long id) {
				setFaceImage(position);
			}
		});

		Button confirmButton = (Button) findViewById(R.id.save);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button faceButton = (Button) findViewById(R.id.createFace);
		Button deletefaceButton = (Button) findViewById(R.id.deleteFace);
		Button langButton = (Button) findViewById(R.id.lang);
		recButton = (Button) findViewById(R.id.recordAudio);
		delRecButton = (Button) findViewById(R.id.delAudio);
		playRecButton = (Button) findViewById(R.id.playAudio);
		
		// A restored bundle wins over the intent; prevState falls back to 0 if the key is missing.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("_id")) {
				mRowId = savedInstanceState.getLong("_id");
			}			
			if(savedInstanceState.containsKey(VOICE_PATH_KEY)) {
				voicePath = savedInstanceState.getString(VOICE_PATH_KEY);
			}
			prevState = savedInstanceState.getInt("state");
		}
		// Without a restored row id the intent decides: the State extra gives the return screen,
		// and a "_id" extra gives the note to edit, while its absence makes this a new note.
		if(mRowId == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey(IntentKey.State.name())) {
				prevState = extras.getInt(IntentKey.State.name());
			} else {
				prevState = 0;
			}
			if(mRowId == null && extras != null && extras.containsKey("_id")) {
				mRowId = extras.getLong("_id");
			}
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {

			// Order matters: the note is written before the next screen starts and this one
			// finishes.
			public void onClick(View view) {
				saveState();
				
				startNextIntent();
				
				finish();
			}

		});

		recButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Stays unclickable while recording; both REC_DIALOG buttons, or a failed start,
				// make it clickable again.
				recButton.setClickable(false);
				FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.VOICE_RECORD.name());
				startVoiceRecording();
			}
		});
		
		delRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Toast msg = Toast.makeText(NoteEdit.this,
						R.string.recording_removed, Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
				msg.show();
				
				// For an existing note the recpath column is cleared at once, without waiting for
				// Save.
				delRecButton.setVisibility(View.GONE);
				playRecButton.setVisibility(View.GONE);
				recButton.setVisibility(View.VISIBLE);
				if (voicePath != null) {
					File f = new File(voicePath);
					if (f.exists()) {
						f.delete();
					}
					voicePath = null;
					if(mRowId != null) {
						mDbHelper.updateNotesVoiceRec(mRowId, null);
					}		
				}
			}
		});
		playRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A new player is made on each tap; the button stays unclickable until
				// onCompletion releases that player, so only one plays at a time.
				if (voicePath != null) {
					File f = new File(voicePath);
					mediaPlayer = new MediaPlayer();
		
					// A playback that fails ends as a finished one does.
					try {
						mediaPlayer.reset();
						if(f.exists()) {
							playRecButton.setClickable(false);
							speechFileIStream = 
								new FileInputStream(f);
							
							mediaPlayer.setDataSource(
									speechFileIStream.getFD());
							
							mediaPlayer.setOnCompletionListener(
									NoteEdit.this);
							mediaPlayer.setVolume(1.0f, 1.0f);
							mediaPlayer.prepare();
							
							mediaPlayer.start();
							Toast msg = Toast.makeText(NoteEdit.this,
									R.string.recording_started, Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
							msg.show();
						} else {
							// A missing file releases the player at once and leaves the play
							// button clickable.
							mediaPlayer.release();
							mediaPlayer = null;
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						onCompletion(mediaPlayer);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						onCompletion(mediaPlayer);
					} catch (IOException e) {
						e.printStackTrace();
						onCompletion(mediaPlayer);
					}
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only a new note discards the face captured in this session; an existing note
				// keeps it.
				if (mRowId == null && capturedFaceid != null) {
					mDbHelper.deleteFace(capturedFaceid);
				}
				startNextIntent();
				finish();
			}
		});
		faceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The captured face comes back through onActivityResult.
				Intent i = new Intent(NoteEdit.this,
						CaptureFaceActivity.class);
				NoteEdit.this
						.startActivityForResult(
								i,
								CAPTURE_FACE_ACTIVITY);
			}
		});
		
		langButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				chosenLangTmp = chosenLang;
				showDialog(LANGUAGE_DIALOG);
			}
		});
		
		deletefaceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Refuses to delete the last face; faceIDs is already filled because onResume has
				// run before any click.
				if (faceIDs.size() > 1) {
					if (faceid != null) {
						showDialog(DEL_FACE_DIALOG);
					}
				} else {
					Toast msg = Toast.makeText(NoteEdit.this,
							R.string.face_deleted_oneface, Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
					msg.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case CAPTURE_FACE_ACTIVITY:
			// Any result other than a cancel is read as a new face row id, which becomes both the
			// shown face and the one Cancel would delete; populateFields then runs in onResume and
			// keeps it, since faceid is no longer null.
			if(resultCode != RESULT_CANCELED) {
				faceid = capturedFaceid = intent.getExtras().getLong("faceid");
			}
			break;
		default:
			;
		}
	}

	/**
	 * Rebuilds the face lists and adapter on every resume; for an existing note the text, type and
	 * language are read again from the row, while voicePath, faceid and chosenAvatar are taken
	 * from it only when still null.
	 */
	private void populateFields() {
		Cursor facesCursor = mDbHelper.fetchAllFaces();
		facePaths = new ArrayList<String>();
		faceIDs = new ArrayList<Long>();
		
		while (facesCursor.moveToNext()) {
			String path = 
				facesCursor.getString(facesCursor
					.getColumnIndexOrThrow("thumbpath"));
			facePaths.add(path);
			Long faceid = 
				facesCursor.getLong(facesCursor
					.getColumnIndexOrThrow("_id"));
			faceIDs.add(faceid);
		}
		facesCursor.close();
		faceImageAdapter = new ImageAdapter(this);
		gallery.setAdapter(faceImageAdapter);
		
		if (mRowId != null) {
			Cursor note = mDbHelper.fetchNote(mRowId);
			if(note != null) {
				startManagingCursor(note);
				mTitleText.setText(note.getString(note
						.getColumnIndexOrThrow("title")));
				mBodyText.setText(note.getString(note
						.getColumnIndexOrThrow("body")));
				noteType = noteTypeInitial = note.getInt(note.getColumnIndexOrThrow("type"));
				
				String lang = note.getString(note
						.getColumnIndexOrThrow("lang"));
				if (lang != null) {
					// The stored language string is matched back to an index in the available
					// locales; a negative index means it is not offered.
					int lang_index = GlobalStore.getInstance()
						.getTtsPeer().getLocalIndex(
								new Locale(lang));
					if (lang_index >= 0) {
						chosenLang = lang_index;
						chosenLocale = GlobalStore.getInstance()
							.getTtsPeer().getAvailableLocales().get(lang_index);
					} else {
						// a language the TTS engine doesn't offer is kept as it is
						chosenLocale = new Locale(lang);
					}
				}else {
					// A note with no language selects the no-language entry, so renderSpeech skips
					// it.
					chosenLang = GlobalStore.getInstance()
						.getTtsPeer().getNoLangIndex();
					chosenLocale = null;
				}
				
				if (voicePath == null) {
					voicePath = 
						note.getString(note
							.getColumnIndexOrThrow("recpath"));
				}
				if (voicePath == null) {
					delRecButton.setVisibility(View.GONE);
					playRecButton.setVisibility(View.GONE);
					recButton.setVisibility(View.VISIBLE);
				}else{
					delRecButton.setVisibility(View.VISIBLE);
					playRecButton.setVisibility(View.VISIBLE);
					recButton.setVisibility(View.GONE);
				}
			
				if (noteType == Constants.GLObjects.FACE) {
					if (faceid == null) {
						faceid = 
							note.getLong(note
								.getColumnIndexOrThrow("faceid"));
					}
					if (chosenAvatar == null) {
						chosenAvatar = 
							note.getString(note
								.getColumnIndexOrThrow("avatarid"));
					}
				}
			}
		} else {
			// A new note defaults to the first face, if any, and to the "beetle" avatar key.
			if (faceIDs.size() > 0 && faceid == null){
				faceid = faceIDs.get(0);
			}
			if (chosenAvatar == null) {
				chosenAvatar = "beetle";
			}
		}
		
		
		if (faceid != null) {
			// The face is fetched by its id, which also covers a face not in the gallery lists.
			Cursor fcursor = mDbHelper.fetchFace(faceid);
			if (fcursor != null) {
				String path = fcursor.getString(fcursor
					.getColumnIndexOrThrow("thumbpath"));
				ImageView iv = (ImageView) findViewById(R.id.faceImage);
				Bitmap bm = BitmapFactory.decodeFile(path);
				iv.setImageBitmap(bm);
				fcursor.close();
			}
		}

		if (chosenAvatar != null) {
			int res = AvatarImageAdapter.getImageResource(chosenAvatar);
			// -1 means the avatar key has no image resource, so the default image stays.
			if(res != -1){
				ImageView iv = (ImageView) findViewById(R.id.avatarImage);
				iv.setImageResource(res);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the row id, voice path and return state survive a restart; other choices fall back
		// to what populateFields loads.
		if (mRowId != null) {
			outState.putLong("_id", mRowId);
		}
		if (voicePath != null) {
			outState.putString(VOICE_PATH_KEY, voicePath);
		}

		outState.putInt("state", prevState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, FlurryPeer.KEY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the recorder created in onCreate.
		recorder.release();
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
		
		// Closes the playback stream if playback was still running when the screen left view.
		if (speechFileIStream != null) {
			try {
				speechFileIStream.close();
				speechFileIStream = null;
			} catch (IOException e) {
				speechFileIStream = null;
			}
		}
	}
	
	/**
	 * A new note is placed by moving the current location 5.0 along GeoDrawable's last yaw; face
	 * and avatar are only written for a FACE note with a face, and the language is stored as
	 * Locale.toString(), for example "en" for Locale.ENGLISH.
	 */
	private void saveState() {
		String title = mTitleText.getText().toString();
		String body = mBodyText.getText().toString();
		
		if (mRowId == null) {
			Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
			GlobalCoordinates dest = 
				GeoUtils.moveBearingDist(
						loc.getLatitude(), 
						loc.getLongitude(),
						GeoDrawable.getLastYaw(),
						5.0);
			long id;
			if (faceid != null && noteType == Constants.GLObjects.FACE) {
				id = mDbHelper.createNote(title, body, dest.getLatitude(), dest.getLongitude(), 
						noteType, faceid, chosenAvatar, 
						chosenLocale != null? chosenLocale.toString() : null, voicePath);
			} else {
				id = mDbHelper.createNote(title, body, dest.getLatitude(), dest.getLongitude(),
						noteType, chosenLocale != null? chosenLocale.toString() : null, voicePath);
			}
			
			// A negative id means the insert failed, so mRowId stays null; otherwise later saves
			// update this row.
			if (id >= 0) {
				FlurryPeer.onCreate(FlurryPeer.CREATE_TYPE.DEFAULT);
				mRowId = id;
				
				renderSpeech(chosenLocale, mRowId);
			}
		} else {
			if (faceid != null && noteType == Constants.GLObjects.FACE) {
				mDbHelper.updateNote(mRowId, title, body, noteType,	faceid, chosenAvatar, 
						chosenLocale != null? chosenLocale.toString() : null, voicePath);
			} else {
				mDbHelper.updateNote(mRowId, title, body, noteType, 
						chosenLocale != null? chosenLocale.toString() : null, voicePath);
			}
			
			FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.UPDATE_AVATAR.name());
			
			renderSpeech(chosenLocale, mRowId);
		}

		// Runs after either the insert or the update.
		GlobalStore.getInstance().getLocPeer().clearGeoitemsAndRecalulate();
	}

	private void renderSpeech(Locale locale, long id) {
		// Needs both a language and a running speech service; otherwise nothing happens.
		if (locale != null) {
			RenderSpeechService rss = GlobalStore.getInstance().getSpeechService();
			if(rss != null){
				rss.renderSpeech(id);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves as Cancel does but keeps any face captured in this session.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startNextIntent();
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void startNextIntent() {
		// RESULT_OK is set on every exit, including Cancel and Back.
		setResult(RESULT_OK);
		switch (prevState) {
		case Constants.State.LIST_NOTES:
			Intent ilist = new Intent(this, ListNotes.class);
			startActivity(ilist);
			break;
		case Constants.State.DISPLAY_NOTE:
			Intent idisplay = new Intent(this, DisplayAction.class);
			startActivity(idisplay);
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Also called from the play handler's catch blocks, so a failed start releases the player
		// and re-enables the button the same way a finished one does.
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
		playRecButton.setClickable(true);
	}
	
	/**
	 * Gallery adapter over the outer facePaths list, so getCount follows deletions once
	 * notifyDataSetChanged is called; items and ids are just their positions.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int mGalleryItemBackground;
		private Context context;

		public ImageAdapter(Context c) {
			context = c;
			// Reads the gallery item background from the outer activity's theme; 0 means no
			// background.
			TypedArray a = obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() {
			return facePaths.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made and its thumbnail decoded for every call, sized 150 by 120
			// pixels and stretched to fit.
			ImageView i = new ImageView(context);
			String path = facePaths.get(position);
			Bitmap bm = BitmapFactory.decodeFile(path);
			i.setImageBitmap(bm);

			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setLayoutParams(new Gallery.LayoutParams(150, 120));
			i.setBackgroundResource(mGalleryItemBackground);

			return i;
		}
	}
}
