/*
 * Runs face detection on one picture on a worker thread. The picture is either camera JPEG bytes
 * or a bitmap fetched by URL through the image loader. run() reports to the UI Handler: first
 * WAITING, then STARTED, then FOUND or FAILED, with the key as each message's obj. A static
 * one-permit semaphore allows only one detection at a time across all instances, because each run
 * initialises the OpenCV wrapper, loads cascades into it and releases it. Once a face is found,
 * run() places the eyes and mouth, saves a cropped face PNG and a 120x150 thumbnail, stores their
 * paths and feature ratios in the notes database, and sends the new row id in the FOUND message's
 * Bundle.
 */
package com.dratatra.facecapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dratatra.Constants.LogTags;
import com.dratatra.activity.GlobalStore;
import com.dratatra.facebook.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.lantatro.opencv.OpenCV;

public class FindFaceHandler implements Runnable {
	
	OpenCV openCV;
	Handler handler;

	/**
	 * Bundle key under which the FOUND message carries the id returned by createFace.
	 */
	public static final String FACE_ID_KEY = "fid";
	
	/**
	 * Message what codes sent to the handler; the obj of every message is the key.
	 */
	public static final int FACE_FOUND = 0;
	public static final int FACE_PROCESSING_STARTED = 1;
	public static final int FACE_PROCESSING_FAILED = 2;
	public static final int FACE_PROCESSING_WAITING = 3;
	
	/**
	 * Stays false in this class, so run() always tries the left and right eye cascades once a face
	 * is found.
	 */
	boolean findBothEyes = false;
	
	String url;
	/**
	 * Identifies this job in handler messages: the URL for loaded images, or the snap sequence as
	 * a string for camera shots.
	 */
	String key;

	byte[] imageData;

	int currentLayout;

	boolean imageFromCamera;

	ImageLoader imageLoader;
	
	/**
	 * Shared by every instance with one permit, so only one run() uses the detector at a time; the
	 * outer finally in run() returns the permit.
	 */
	public static Semaphore sem = new Semaphore(1);

	/**
	 * Camera decode inSampleSize for the detection pass; origSubsampling / largeSubsampling is the
	 * integer scale from detection coordinates to the saved large image.
	 */
	int origSubsampling;

	int largeSubsampling;
	
	/**
	 * Subsampling stays 1 because a loaded bitmap is scaled down inside run() rather than at
	 * decode.
	 */
	public FindFaceHandler(Handler handler, String url, ImageLoader imageLoader){
		this.openCV = new OpenCV();
		this.handler = handler;
		this.url = url;
		this.key = url;
		this.imageFromCamera = false;
		this.imageLoader = imageLoader;
		this.origSubsampling = 1;
		this.largeSubsampling = 1;
	}
	
	/**
	 * width only picks the subsampling, currentLayout picks the rotation applied before detection,
	 * and snapSeq becomes the message key.
	 */
	public FindFaceHandler(Handler handler, byte[] imageData, int currentLayout, int width, int snapSeq){
		this.handler = handler;
		this.openCV = new OpenCV();
		this.imageFromCamera = true;
		this.currentLayout = currentLayout;
		this.imageData = imageData;
		this.setSubSampling(width);
		this.key = ""+snapSeq;
	}

	// Chooses decode subsampling for the detection pass and the saved large image by picture width
	private void setSubSampling(int width) {
		// Worked cases: width 400 gives orig 2 and large 2 (ratio 1); width 250 gives orig 2 and
		// large 1, so the large image is decoded at twice the detection resolution (ratio 2).
		if(width<200){
			this.origSubsampling = 1;
			this.largeSubsampling = 1;
		}else if(width<520){
			this.origSubsampling = 2;
			if(width<300)
				this.largeSubsampling = 1;
			else 	
				this.largeSubsampling = 2;
		}else {
			this.origSubsampling = 4;
			this.largeSubsampling = 4;
		}
	}

	@Override
	public void run() {
		try {
			// WAITING goes out before blocking on the semaphore; an interrupt while waiting
			// reports FAILED without ever sending STARTED.
			handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_WAITING, key));
			sem.acquire();
		} catch (InterruptedException e) {
			handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
			return;
		}
		// Everything after acquire sits inside this try, so the permit is returned on every exit,
		// including early returns and exceptions.
		try {
			handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_STARTED, key));
			this.openCV.initFaceDetection();
			
			Bitmap bitmapOrg;
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(imageFromCamera){
				// Detection runs on a subsampled decode; the large image is decoded again later
				// with its own sample size.
				options.inSampleSize = origSubsampling;
				bitmapOrg = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			}else{
				bitmapOrg = this.imageLoader.getBitmap(url);
				// This return lies outside the inner try, whose finally would otherwise release
				// detection, so detection is released here explicitly.
				if(bitmapOrg==null || bitmapOrg.getWidth()<0|| bitmapOrg.getHeight()<0 || bitmapOrg.getConfig()==null){
					this.openCV.releaseFaceDetection();
					handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
					return;
				}

				// Wide images are shrunk: width 800 becomes 400 and width 1200 becomes 300. The
				// original is recycled only when scaling produced a new bitmap.
				if(bitmapOrg.getWidth()>500){
					Log.i(LogTags.FaceCapture.name(), "Scaling image of width "+bitmapOrg.getWidth());
					Bitmap bitmapOrgScaled; 
					if(bitmapOrg.getWidth()<1000)
						bitmapOrgScaled = Bitmap.createScaledBitmap(bitmapOrg, bitmapOrg.getWidth()/2, bitmapOrg.getHeight()/2, false);
					else
						bitmapOrgScaled = Bitmap.createScaledBitmap(bitmapOrg, bitmapOrg.getWidth()/4, bitmapOrg.getHeight()/4, false);
					if(bitmapOrgScaled!=null){
						bitmapOrg.recycle();
						bitmapOrg = bitmapOrgScaled;
					}
				}
				
				this.openCV.initFaceDetection();
			}

			Log.i(LogTags.FaceCapture.name(), "orientation at picture "+currentLayout);

			Bitmap bitmap = bitmapOrg;
			// Camera frames are rotated upright according to the layout at capture time;
			// LANDSCAPE_UP needs no rotation.
			if(imageFromCamera && currentLayout!=GlobalStore.LAYOUT_LANDSCAPE_UP ){
				Matrix m = new Matrix();
				if(currentLayout==GlobalStore.LAYOUT_PORTRAIT_UP){
					m.postRotate(90);
				}else if (currentLayout==GlobalStore.LAYOUT_LANDSCAPE_DOWN){
					m.postRotate(180);
				}else if (currentLayout==GlobalStore.LAYOUT_PORTRAIT_DOWN){
					m.postRotate(-90);
				}
				bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), m, true);
			}

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Row-major pixels with stride w are passed to the native detector together with the
			// dimensions.
			int pixels[] = new int [w*h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

			try {
				this.openCV.loadHaar(HaarPeer.haarFace);
				Rect r = this.openCV.findSingleFace(pixels, w, h);

				if(r!=null){
					Log.i(LogTags.FaceCapture.name(), "Found face.....");
					Rect[] eyesR = null;
					if(!findBothEyes){
						this.openCV.loadHaar(HaarPeer.haarLeftEye);
						// findEyes takes no image, so it works on state left in the OpenCV object
						// by findSingleFace and the cascade just loaded.
						Rect[] eyesLeft = this.openCV.findEyes();
						if(eyesLeft!=null){
							this.openCV.loadHaar(HaarPeer.haarRightEye);
							Rect[] eyesRight = this.openCV.findEyes();
							if(eyesRight!=null){
								// Left- and right-eye detections are merged into one candidate
								// list; findEyes pairs them by geometry, not by which cascade
								// found each rect.
								eyesR = new Rect[eyesLeft.length+eyesRight.length];
								int eyePos = 0;
								for(int i=0; i<eyesLeft.length; i++)
									eyesR[eyePos++]=eyesLeft[i];
								for(int i=0; i<eyesRight.length; i++)
									eyesR[eyePos++]=eyesRight[i];
							}
						}
					}

					int[] eyeCenters;
					// With two or more candidates, a failed pairing leads to FAILED below; the
					// guessed positions are used only when there are fewer than two candidates.
					if(eyesR!=null && eyesR.length>1){
						eyeCenters = findEyes(eyesR);
					}else{
						// No usable eye detections: assume eye positions relative to the face
						Log.i(LogTags.FaceCapture.name(), "based on guess!");
						// For a 120x150 face the guess puts the eyes at (40,75) and (80,75).
						// e0.bottom becomes 70, and it serves only as the line the mouth box must
						// lie below.
						Rect e0 = new Rect();
						e0.bottom = r.width()/2+10;
						e0.top = r.width()/2-10;
						eyesR = new Rect[1];
						eyesR[0] = e0;
						eyeCenters = new int[4];
						eyeCenters[0] = r.width()/3;
						eyeCenters[2] = eyeCenters[0]*2;
						eyeCenters[1] = r.height()/2;
						eyeCenters[3] = eyeCenters[1];
					}
					
					if(eyesR==null || eyeCenters==null){
						Log.i(LogTags.FaceCapture.name(), "NOT Found eyes.....");
						handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
						return;
					}
						
					// Mouth box built from the eye centres. With eyes at (40,75) and (80,75), d is
					// 40, which gives left 20, top 75+40=115, right 100 and bottom
					// 75+round(68)=143. Only the left eye's y is used.
					Rect mouthR = new Rect(eyeCenters[0]-20, eyeCenters[1]+eyeCenters[2]-eyeCenters[0], eyeCenters[2]+20, eyeCenters[1]+Math.round((eyeCenters[2]-eyeCenters[0])*1.7f));
					// The estimate is handed to the detector before getMouthEdges is queried.
					this.openCV.setDefaultMouth(mouthR.left, mouthR.top, mouthR.width(), mouthR.height());
					
					Rect mouthEdges;
					// If the estimate does not lie below the first eye rect's bottom, a 20-high
					// band between the eye x positions is used instead; in the example above that
					// band spans 105..125.
					if(mouthR==null || mouthR.top<=eyesR[0].bottom){
						Log.i(LogTags.FaceCapture.name(), "based on eye position");
						mouthEdges = new Rect(eyeCenters[0], eyeCenters[1]+eyeCenters[2]-eyeCenters[0]-10, eyeCenters[2], eyeCenters[1]+eyeCenters[2]-eyeCenters[0]+10);
					}else{
						mouthEdges = this.openCV.getMouthEdges();
						int test = mouthR.left+mouthR.width()/2;
						// Detected edges are kept only if they straddle the estimate's horizontal
						// centre; for a box from 20 to 100 that centre is 60.
						if(mouthEdges==null || mouthEdges.left>test || mouthEdges.right<test){
							Log.i(LogTags.FaceCapture.name(), "based on mouth position");
							mouthEdges = mouthR;
						}else{
							Log.i(LogTags.FaceCapture.name(), "based on mouth analysis");
						}
					}
					
					boolean ok = true;
					if(ok){
						Date now = new Date();
						// Both names share one millisecond timestamp, so a large image and its
						// thumbnail pair up.
						String path = Environment.getExternalStorageDirectory()+"/data/com.dratatra/large"+now.getTime()+".png";
						String tpath = Environment.getExternalStorageDirectory()+"/data/com.dratatra/thumb"+now.getTime()+".png";
						
						Log.i(LogTags.FaceCapture.name(), "Large file: "+path+" Thumb: "+tpath);
						try{ 
							Bitmap bitmapLargeOrg;
							if(imageFromCamera){
								// options is reused from the detection decode, with only
								// inSampleSize changed.
								options.inSampleSize = largeSubsampling;
								bitmapLargeOrg = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
							}else{
								bitmapLargeOrg = bitmapOrg;
							}
								
							Bitmap bitmapLarge = bitmapLargeOrg;
							if(imageFromCamera && currentLayout!=GlobalStore.LAYOUT_LANDSCAPE_UP){
								Matrix m = new Matrix();
								if(currentLayout==GlobalStore.LAYOUT_PORTRAIT_UP){
									m.postRotate(90);
								}else if (currentLayout==GlobalStore.LAYOUT_LANDSCAPE_DOWN){
									m.postRotate(180);
								}else if (currentLayout==GlobalStore.LAYOUT_PORTRAIT_DOWN){
									m.postRotate(-90);
								}
								bitmapLarge = Bitmap.createBitmap(bitmapLargeOrg, 0, 0, bitmapLargeOrg.getWidth(), bitmapLargeOrg.getHeight(), m, true);
								bitmapLargeOrg.recycle();
							}
	
							w = bitmapLarge.getWidth(); 
							h = bitmapLarge.getHeight();
	                        // Integer scale from detection to large coordinates: orig 2 with large
	                        // 1 gives 2, and equal values give 1.
	                        int ratio = origSubsampling / largeSubsampling;
							int pixels2[] = new int [w*h];
							bitmapLarge.getPixels(pixels2, 0, w, 0, 0, w, h);
							// Only the large pixels and the ratio are passed, so the face region
							// comes from state kept by the earlier detection calls; the result is
							// read below as roiWidth x roiHeight.
							int pixels2Cropped[] = this.openCV.getROILarge(pixels2, w, h, ratio);
							// For URL images bitmapLarge is bitmapOrg, which the inner finally
							// recycles, so only the camera copy is recycled here.
							if(imageFromCamera)
								bitmapLarge.recycle();
							
							// Example: a 100x120 face with ratio 2 is saved as a 200x240 crop.
							int roiWidth = r.width()*ratio;
	                        int roiHeight = r.height()*ratio;
	                        int pixelsThumb[] = this.openCV.getThumbNail(pixels2Cropped, roiWidth, roiHeight);
	                        
							bitmap.getConfig();
							Bitmap newImage = Bitmap.createBitmap(roiWidth, roiHeight, Bitmap.Config.RGB_565);
							newImage.setPixels(pixels2Cropped, 0, roiWidth, 0, 0, roiWidth, roiHeight);
	
							// Any existing file at the path is deleted first, and the stream is
							// closed even if compress throws.
							File saved = new File(path);
							if(saved.exists())
								saved.delete();
							FileOutputStream fos = new FileOutputStream(saved);
							try{
								newImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.flush();
							}finally{
								fos.close();
							}
							pixels2 = null;
							pixels2Cropped = null;
							newImage.recycle();
							
							int thumbWidth = 120;
							int thumbHeight = 150;
							Bitmap thumbImage = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
							// setPixels needs at least 120*150 entries from getThumbNail, with a
							// stride of 120.
							thumbImage.setPixels(pixelsThumb, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
							File tsaved = new File(tpath);
							if(tsaved.exists())
								tsaved.delete();
							FileOutputStream tfos = new FileOutputStream(tsaved);
							try{
								thumbImage.compress(Bitmap.CompressFormat.PNG, 100, tfos);
								tfos.flush();
							}finally{
								tfos.close();
							}
							pixelsThumb = null;
							thumbImage.recycle();
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
							return;
						} catch (IOException e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
							return;
						}
	
						// Positions are stored as fractions of the detected face size, so they
						// hold at any resolution; for example, eye x 40 in a 120-wide face gives
						// 0.333.
						float lratiox = (float)eyeCenters[0]/r.width();
						float lratioy = (float)eyeCenters[1]/r.height();
						float rratiox = (float)eyeCenters[2]/r.width();
						float rratioy = (float)eyeCenters[3]/r.height();
						Log.i(LogTags.FaceCapture.name(), "Eyes: "+lratiox+","+lratioy+","+rratiox+","+rratioy);
						
						float mouthLeftRatio = (float)mouthEdges.left/r.width();
						float mouthTopRatio = (float)mouthEdges.top/r.height();
						float mouthWidthRatio = (float)mouthEdges.width()/r.width();
						float mouthHeightRatio = (float)mouthEdges.height()/r.height();
						
						Log.i(LogTags.FaceCapture.name(), "Mouth: "+mouthLeftRatio+","+mouthTopRatio+","+mouthWidthRatio+","+mouthHeightRatio);
	
						long fkey = GlobalStore.getInstance().getNotesDb().createFace(path, tpath, 
								lratiox, lratioy, rratiox, rratioy, mouthLeftRatio, mouthTopRatio, mouthWidthRatio, mouthHeightRatio); 
	
						Message m = handler.obtainMessage(FACE_FOUND, key);
						Bundle b = new Bundle();
						b.putLong(FACE_ID_KEY, fkey);
						m.setData(b);
						handler.sendMessage(m);
						return;
					}else{
						Log.i(LogTags.FaceCapture.name(), "NOT Found mouth.....");
						handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
						return;
					}
					
				}else{
					Log.i(LogTags.FaceCapture.name(), "NOT Found face.....");
					handler.sendMessage(handler.obtainMessage(FACE_PROCESSING_FAILED, key));
					return;
				}
			} finally{
				Log.i(LogTags.FaceCapture.name(), "Release face detection");
				// This runs on every exit from the inner try. The bitmap != bitmapOrg test keeps
				// the same bitmap from being recycled twice when no rotated copy was made.
				this.openCV.releaseFaceDetection();
				if(bitmap!=bitmapOrg && bitmapOrg!=null)
					bitmapOrg.recycle();
				if(bitmap!=null)
					bitmap.recycle();
			}
		}finally{
			sem.release();
		}
		
	}
	
	// Picks a left/right eye pair from candidate rects and returns their centers {lx, ly, rx, ry}
	private int[] findEyes(Rect[] eyesR2) {
		Rect eyeLeft = null, eyeRight = null;
		if(eyesR2.length<2)
			return null;
		
		// A candidate that contains another candidate is dropped, which keeps the tighter boxes;
		// identical rects contain each other, so both of them are dropped.
		Set<Integer> remove = new HashSet<Integer>();
		for(int i = 0; i<eyesR2.length; i++){
			for(int k=0; k<eyesR2.length; k++){
				if(i!=k){
					if(eyesR2[i].contains(eyesR2[k]))
						remove.add(i);
				}
			}
		}
		
		if(eyesR2.length-remove.size()<2)
			return null;
		
		Rect[] rectsLeft = new Rect[eyesR2.length-remove.size()];
		int count = 0;
		for(int i=0; i<eyesR2.length; i++)
			if(!remove.contains(i))
				rectsLeft[count++]=eyesR2[i];
		
		boolean found = false;
		for(int i=0; i<rectsLeft.length; i++){
			if(found) break;
			for(int k=0; k<rectsLeft.length; k++){
				if(found) break;
				if(i!=k){
					// The static intersects leaves both rects as they are. Only disjoint rects that
					// overlap vertically form a pair, and the first such pair in scan order is used.
					if(Rect.intersects(rectsLeft[i], rectsLeft[k])==false){
						if(rectsLeft[i].top<rectsLeft[k].bottom && rectsLeft[k].top<rectsLeft[i].bottom){
							found = true;
							if(rectsLeft[i].left<rectsLeft[k].left){
								eyeLeft = rectsLeft[i];
								eyeRight = rectsLeft[k];
							}else{
								eyeLeft = rectsLeft[k];
								eyeRight = rectsLeft[i];
							}
						}
						
					}
				}
			}
		}
		
		if(found==true){
			// Centres come from integer halving: left 10 and right 31 give x 31-10=21; top 40 and
			// bottom 50 give y 40+5=45.
			int centerLeftx = eyeLeft.right - (eyeLeft.right-eyeLeft.left)/2;
			int centerLefty = eyeLeft.top - (eyeLeft.top-eyeLeft.bottom)/2;
			int centerRightx = eyeRight.right - (eyeRight.right-eyeRight.left)/2;
			int centerRighty = eyeRight.top - (eyeRight.top-eyeRight.bottom)/2;
			Log.i(LogTags.FaceCapture.name(), centerLeftx+","+centerLefty+"  and  "+centerRightx+","+centerRighty);
			return new int[]{centerLeftx, centerLefty, centerRightx, centerRighty};
		}
		return null;
	}



}
