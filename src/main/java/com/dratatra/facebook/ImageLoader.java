/*
 * Loads images by URL on one low-priority background thread, either to show them or to run face
 * detection and show a tick or cross. Callers push PhotoToLoad tasks onto a shared stack whose
 * monitor guards access. The PhotosLoader thread that onResume starts waits on that stack, pops
 * tasks, fetches bitmaps through getBitmap (disk file first, then download), and posts results to
 * the UI thread with BitmapDisplayer. A result is shown only while the ImageView's tag still
 * equals the task URL. Displayed bitmaps stay in a memory cache. Face results go to the database,
 * by source, and to the analysis map. stopThread ends the thread and drops pending tasks and
 * results, and clearCache empties both image caches.
 */
package com.dratatra.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facecapture.FindFaceHandler;
import com.dratatra.facecapture.HaarPeer;
import com.dratatra.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.lantatro.opencv.OpenCV;

public class ImageLoader {
  
	/**
	 * Holds in-memory bitmaps for display tasks only, keyed by URL. A concurrent map is used
	 * because the UI thread reads it while the loader thread writes it.
	 */
	private Map<String, Bitmap> cache=new ConcurrentHashMap<String, Bitmap>();
	   
	/**
	 * Holds the disk cache: "LazyList" on external storage when that is mounted, otherwise the
	 * app's cache directory. Each file is named by the hash of its URL.
	 */
	private File cacheDir;
	
	NotesDbAdapter db;
	
	OpenCV openCV;
	
	/**
	 * Maps each analysed URL to its FaceAnalysisState. The loader writes it, analyzeImage reads
	 * it, and stopThread clears it.
	 */
	Map<String, Integer> analysis;
	
	boolean loadedHaar = false;
	
    public ImageLoader(Context context){
    	
    	//Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"LazyList");
        else
            cacheDir=context.getCacheDir();
        // The directory must exist before getBitmap opens a FileOutputStream inside it.
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        
        openCV = new OpenCV();
        
        db = GlobalStore.getInstance().getNotesDb();
        
        analysis = new ConcurrentHashMap<String, Integer>();
    }
    
    private void createThread()
    {
    	//Make background thread low priority, to avoid affecting UI performance
      	photoLoaderThread=new PhotosLoader();
    	// The thread runs one step below normal priority. It is only created here; onResume starts
    	// it.
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
    }
   	    
    public void displayImage(String url, Activity activity, ImageView imageView)
    {   
    	// A cache hit is shown at once on the caller's thread. Otherwise the caller must already
    	// have set the view's tag to url, because the loader casts the tag to String and compares
    	// it with the url before it displays anything.
    	if(cache.containsKey(url))
            imageView.setImageBitmap(cache.get(url));
        else
        {
        	queuePhoto(url, activity, imageView, false, 0, "", 0);
        }    
    }
    
    public void analyzeImage(String url, Activity activity, ImageView imageView, long id, String name, int source)
    {
    	// A stored state other than OK or FAILED leaves the view unchanged, and no new task is
    	// queued.
    	if (analysis.containsKey(url))
        {
            int value = analysis.get(url);
           	switch (value) {
			case Constants.FaceAnalysisState.OK:
				imageView.setImageResource(R.drawable.tick);
			break;
			case Constants.FaceAnalysisState.FAILED:
				imageView.setImageResource(R.drawable.cross);
			break;
            }
        }
        else
        {
        	queuePhoto(url, activity, imageView, true, id, name, source);
        }
    }
        
    private void queuePhoto(String url, Activity activity, ImageView imageView, boolean analyze, long id, String name, int source)
    {
    	//This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
    	synchronized (photosQueue.photosToLoad){
    	  	 
        	// Pending tasks for the same view are dropped first, so a recycled view keeps only its
        	// latest request.
        	photosQueue.Clean(imageView);
    	}
        
        	PhotoToLoad p=new PhotoToLoad(url, imageView, analyze, id, name, source);
        	
	        synchronized(photosQueue.photosToLoad){
	        	// don't bother pushing analyze messages to the top of the stack
	        	if (analyze)
	        		photosQueue.photosToLoad.add(0,p);
	        	else
             	photosQueue.photosToLoad.push(p);
             	// notifyAll runs for both kinds of task and wakes the loader if it is waiting on
             	// this stack.
             	photosQueue.photosToLoad.notifyAll();  	 
         }
    }

      
    public Bitmap getBitmap(String url) 
    {
        // The disk file name comes from the URL's hash, so the same URL always maps to the same
        // cache file.
        String filename=String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        // A file that already decodes is returned without any network access.
        Bitmap b = decodeFile(f);
        if(b!=null) {
            return b;
        }

        //from web
        try {
            Bitmap bitmap=null;
            URL imageUrl = new URL(url);
            URLConnection conn = imageUrl.openConnection();
            // Both connect and read give up after 10 seconds, which lands in the catch below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Try-with-resources closes both streams even when the copy fails, before the file is
            // deleted in the catch.
            try (InputStream is=conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
                Utils.CopyStream(is, os);
            }
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex){
           ex.printStackTrace();
           f.delete(); // a part of a picture is not kept
           return null;
        }
    }

    //decodes image from file
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream is = new FileInputStream(f)) {
                BitmapFactory.decodeStream(is,null,o);
            }
            
            // The second pass decodes at full size with default options.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            try (InputStream is = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(is, null, o2);
            }
        } catch (IOException e) {
        	
        }
        // An IOException, such as a missing file on a cache miss, gives null, and getBitmap then
        // downloads.
        return null;
    }
      
    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public boolean analyze;
        public ImageView imageView;
        /**
         * The id and source fields pick the database row and table for a face result. Display
         * tasks carry 0 and an empty name.
         */
        public long id;
        public String name;
        public int source;
        
        public PhotoToLoad(String u, ImageView i, boolean a, long id, String name, int source)
        {
            url=u; 
            imageView=i;
            analyze = a;
            this.id = id;
            this.name = name;
            this.source = source;
        }
    }
    
    class PhotosQueue
    {
        /**
         * A plain Stack, so callers synchronize on this instance before changing it.
         */
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView view)
        {
                // The index advances only when nothing is removed, because remove shifts later
                // elements down one place.
                for(int i=0;i<photosToLoad.size();)
                {
                        if(photosToLoad.get(i).imageView==view)
                                photosToLoad.remove(i);
                        else ++i;
                }
        }
    }
    
    PhotosQueue photosQueue = new PhotosQueue();
    
    /**
     * This is null until onResume and again after stopThread.
     */
    PhotosLoader photoLoaderThread;
    		  
    class PhotosLoader extends Thread {
        public void run() {
            try {
                while(true)
                {
                        //thread waits until there are images in the queue to be retrieved
                        synchronized(photosQueue.photosToLoad){
                            // wait releases the lock until queuePhoto calls notifyAll. An
                            // interrupt while waiting throws InterruptedException, which ends run.
                            if(photosQueue.photosToLoad.size()==0)
                                photosQueue.photosToLoad.wait();
                        }
                        // The size is checked again after waking, so an empty stack skips to the
                        // interrupt check.
                        if(photosQueue.photosToLoad.size()!=0)
                        {
                            
                        	PhotoToLoad photoToLoad;
                        	synchronized(photosQueue.photosToLoad){ photoToLoad=photosQueue.photosToLoad.pop(); }
                        
                            if (photoToLoad != null)
                            {
                            	if (photoToLoad.analyze)
                            	{   
                            		if (!analysis.containsKey(photoToLoad.url))
                            		{
                            			// The shared FindFaceHandler semaphore is held for the
                            			// whole detection, and the finally block releases it even
                            			// if detection throws.
                            			FindFaceHandler.sem.acquire();
                                		try
                                		{
                                			Bitmap bmp=getBitmap(photoToLoad.url);           	
	                               
		                                    if ( bmp != null)
		                                    {
			                                    	// Need to scale sometimes because the photos are too big for openCV
			                                    	if (bmp.getWidth() > 500)
							                            {
									                		Log.i(Constants.LogTags.FaceCapture.name(), "Scaling image of width " + bmp.getWidth());
			                                    		Bitmap scaledBitmap;
			                                    		
			                                    		// Widths from 501 to 999 are halved and 1000 or more
			                                    		// are quartered. For example, 800 becomes 400 and
			                                    		// 2000 becomes 500.
			                                    		if (bmp.getWidth() < 1000)
			                                    		{
			                                    			scaledBitmap = Bitmap.createScaledBitmap(bmp, bmp
					                                                .getWidth() / 2, bmp.getHeight() / 2, false);						                                      				
			                                    		}
			                                    		else // Should probably do on all sizes
				                            	    	{
			                                    			scaledBitmap = Bitmap.createScaledBitmap(bmp, bmp
					                                                .getWidth() / 4, bmp.getHeight() / 4, false);						                                      				
			                                    		}
							                        	
							                        	// Clean up to make more room?
							                        	if (scaledBitmap != null)
							                        	{
							                        		// The original is recycled only once a scaled copy
							                        		// exists.
							                        		bmp.recycle();
							                        		bmp = scaledBitmap;
							                        	}
							                        }
							                        else
							                        {
							                        		Log.i(Constants.LogTags.FaceCapture.name(), "Not Scaling image of width " + bmp.getWidth());
							                        }
			                                    	 			                                   
				                            // The detector is set up and the Haar data loaded for
				                            // every image, then released after the result is
				                            // stored.
				                            openCV.initFaceDetection();
				                            
				                            openCV.loadHaar(HaarPeer.haarFace);	
				                            
				                            int width = bmp.getWidth();
				                            int height = bmp.getHeight();
				                            
				                            int[] pixels = new int[width * height];
				                            
				                            // The pixels array holds one int per pixel, row by
				                            // row, with a stride equal to the width.
				                            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		
				                            Rect face = openCV.findSingleFace(pixels, width, height);
					                            
					                        bmp.recycle(); // there was no need to wait for gc.
				                            
					                        boolean foundFace; 
					                         
					                        // A null rectangle from findSingleFace counts as no
					                        // face found.
					                        if (face != null)
				                            {
				                                    foundFace = true;
				                            }
				                            else
				                            {
				                                 foundFace = false;
				                            }
					                        
					                        // A source of FACEBOOK updates the Facebook friend
					                        // table, and any other value updates the Twitter
					                        // table.
					                        if (photoToLoad.source == Constants.FaceSource.FACEBOOK)
					                        	db.updateFBFaceFound(photoToLoad.id, (foundFace ? Constants.FaceAnalysisState.OK : Constants.FaceAnalysisState.FAILED));
					                        else
					                        	db.updateTwitterFaceFound(photoToLoad.id, (foundFace ? Constants.FaceAnalysisState.OK : Constants.FaceAnalysisState.FAILED));
				                            
				                       
				                            // The database has already been updated at this point,
				                            // whether or not the view still shows this URL.
				                            if(((String)photoToLoad.imageView.getTag()).equals(photoToLoad.url))
				                            {
				                                    BitmapDisplayer bd=new BitmapDisplayer(foundFace, photoToLoad.imageView);
				                                    Activity a=(Activity)photoToLoad.imageView.getContext();
				                                    a.runOnUiThread(bd);
				                             
				                            }  
				                            
				                            // After this, analyzeImage shows the result directly
				                            // for this URL. When getBitmap returned null, nothing
				                            // is stored, so a later request tries again.
				                            analysis.put(photoToLoad.url, (foundFace ? Constants.FaceAnalysisState.OK : Constants.FaceAnalysisState.FAILED));
				                            
				                            openCV.releaseFaceDetection();
		                                    }
		                                    
                                		} finally
                                		{
                                			FindFaceHandler.sem.release();
                                		}
                            		}
                            		else
                            		{
                            			// Already analysed, for example a duplicate task, so the
                            			// stored result is shown without the semaphore.
                            			// stopThread may have cleared the result meanwhile; then nothing is shown.
                            			Integer value = analysis.get(photoToLoad.url);
                            			boolean foundFace = value != null && value == Constants.FaceAnalysisState.OK;
                            			if (value != null && ((String)photoToLoad.imageView.getTag()).equals(photoToLoad.url))
        			                     {
                            				BitmapDisplayer bd = new BitmapDisplayer(foundFace, photoToLoad.imageView);
                            				Activity a=(Activity)photoToLoad.imageView.getContext();
		                                    a.runOnUiThread(bd);
        			                     }
                            		}
                            	}                           	           	
                            	else
                            	{
                            	
                            		Bitmap bmp;
                            		// For display tasks, memory is checked first, then disk or
                            		// network. Only non-null bitmaps are cached.
                            		if(cache.containsKey(photoToLoad.url))
                            			bmp= cache.get(photoToLoad.url);
                            		else
                            		{
                            			bmp = getBitmap(photoToLoad.url);
                        	        
                            			if (bmp != null)
                            				cache.put(photoToLoad.url, bmp);
                            		}
                            	                            
                            		//Be sure the ImageView hasn't been used for other items 
                            		//No point in displaying the old photo if you requested a new one
                            		if(bmp!= null && ((String)photoToLoad.imageView.getTag()).equals(photoToLoad.url))
                            		{
                            			BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad.imageView);
                            			Activity a=(Activity)photoToLoad.imageView.getContext();
                            			a.runOnUiThread(bd);
                            		}
                            	}
                            } 	
                        }
                        
                        // Thread.interrupted also clears the flag. An interrupt during work ends
                        // the loop after the current task.
                        if(Thread.interrupted())
                                break;
                        
			            
                }
                    } catch (InterruptedException e) {}
            
        } 		    
    }

    //Used to display bitmap in the UI thread
   
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        boolean foundFace;
        
        /**
         * When a bitmap is given it always wins. The boolean constructor leaves bitmap null, so
         * run shows the tick or the cross.
         */
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        
        public BitmapDisplayer(boolean face, ImageView i){foundFace=face;imageView=i;}
        
        public void run()
        {
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else if (foundFace)
            	imageView.setImageResource(R.drawable.tick);
            else
            	imageView.setImageResource(R.drawable.cross);
        }
    }

    public void onResume()
    {
    	// A new Thread is made on each resume, because a Thread that has finished cannot be
    	// started again.
    	createThread();
        photoLoaderThread.start();
        
    }
    
    public void stopThread()
    {
        // onResume must have run first, since the thread field is null otherwise.
        photoLoaderThread.interrupt();
        
        photoLoaderThread = null;
        
        // Once results are cleared, a later analyzeImage queues the URL again and detection runs
        // anew.
        analysis.clear();
        photosQueue.photosToLoad.clear(); // empty the queue
    }
    
    public void clearCache() {
        cache.clear();
        File[] files=cacheDir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is deleted.
        if(files!=null)
            for(File f:files)
                f.delete();
    }

}
