/*
 * Copies raw resources bundled with the app into the external-storage data directory.
 * storeHaarFiles writes the three Haar cascade files and fills the static paths that
 * FindFaceHandler passes to loadHaar; those paths stay null until it runs. createDefaultFaces runs
 * only while the large default image is absent. It then records an analytics event, copies a
 * default large image and thumbnail, and stores them as a face with fixed eye and mouth ratios. It
 * also creates a welcome note and a follow entry for that face.
 */
package com.dratatra.facecapture;

import android.content.Context;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.view.gl.GeoDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class HaarPeer {

	/**
	 * Absolute paths set by storeHaarFiles before each copy, so they are set even when the file
	 * already exists or its copy fails.
	 */
	public static String haarFace;
	public static String haarLeftEye;
	public static String haarRightEye;
	
	private Context context;
	
	public HaarPeer(Context context){
		this.context = context;
	}

	private static final int BUF_SIZE = 4096;
	
	/**
	 * An existing file is never overwritten, so a changed resource is not copied again while the
	 * old file remains.
	 */
	private void copyResource(File f, int RID) throws IOException{
		if(!f.exists()){
			// Written under a second name and renamed when whole, so a failed copy leaves no f.
			File part = new File(f.getPath()+".part");
			try (InputStream ins = context.getResources().openRawResource(RID); OutputStream os = new FileOutputStream(part)) {
				byte [] data = new byte[BUF_SIZE];
				int rsz = 0;
				while( (rsz=ins.read(data, 0, BUF_SIZE))>0){
					os.write(data, 0, rsz);
				}
			}
			part.renameTo(f);
		}
	}

	public void storeHaarFiles(){
		try {
			File dir = new File(Environment.getExternalStorageDirectory()+"/data/com.dratatra");
		    if(!dir.exists())
		    	dir.mkdirs();
		    
		    File fFace = new File(dir,"haarcascade_frontalface_alt2.xml");
		    HaarPeer.haarFace = fFace.toString();
		    copyResource(fFace, R.raw.haarcascade_frontalface_alt2);
		    
		    File fLeftEye = new File(dir,"haarcascade_lefteye_2splits.xml");
		    HaarPeer.haarLeftEye = fLeftEye.toString();
		    copyResource(fLeftEye, R.raw.haarcascade_lefteye_2splits);
		    
		    File fRightEye = new File(dir,"haarcascade_righteye_2splits.xml");
		    HaarPeer.haarRightEye = fRightEye.toString();
		    copyResource(fRightEye, R.raw.haarcascade_righteye_2splits);
		    
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void createDefaultFaces(){
		try {
			File dir = new File(Environment.getExternalStorageDirectory()+"/data/com.dratatra");
		    if(!dir.exists())
		    	dir.mkdirs();
		    
		    File fFaceLarge = new File(dir,"defLarge1.png");
		    // The large default image acts as the first-start marker: once it exists this block is
		    // skipped, whatever happened in the later steps.
		    if(!fFaceLarge.exists()){
		    	FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.APP_FIRST_START.name());
		    	copyResource(fFaceLarge, R.raw.def_face_large);
		    	File fFaceThumb = new File(dir,"defsmall1.png");
		    	copyResource(fFaceThumb, R.raw.def_face_thumb);
		    	
		    	NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
		    	Constants.DefFace df = new Constants.DefFace();
		    	// Eye and mouth values are fractions of the face size, in the same form
		    	// FindFaceHandler stores.
		    	long fid = db.createFace(fFaceLarge.toString(), fFaceThumb.toString(), 
		    			df.EYES[0], df.EYES[1], df.EYES[2], df.EYES[3], df.MOUTH[0], df.MOUTH[1], df.MOUTH[2], df.MOUTH[3]);
		    	long aid = db.createNote(context.getString(R.string.welcome_avatar_title), context.getString(R.string.welcome_avatar_msg), 
		    			0.0, 0.0, Constants.GLObjects.FACE, fid, "beetle", Locale.getDefault().getLanguage(), null);
		    	// The follow entry refers to the welcome note through its returned id aid.
		    	db.createFollow(aid, 5.0, GeoDrawable.getLastYaw());
		    }
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
