package org.lantatro.opencv;

import android.graphics.Rect;

/**
 * Every native method here binds by JNI name (Java_org_lantatro_opencv_OpenCV_<method>), so renaming
 * a method, this class or its package breaks the link at first call. A missing library makes class
 * initialization throw UnsatisfiedLinkError.
 */
public class OpenCV {
    static { System.loadLibrary("opencv"); } // load opencv shared library

    /**
     * Parameter order and types are part of the native signature; changing any of them here
     * without matching native code fails at call time.
     */
    public native int[] yuvtorgb(byte [] yuv, int width, int height, int frameSize, int [] rgb);
    public native int[] yuvtogray(byte [] yuv, int width, int height, int frameSize, int [] rgb);
    public native int[] nativeCanny(int [] orig, int cols, int rows, int ksize, int mode, double p1, double p2);
    public native int[] getThumbNail(int [] orig, int cols, int rows);
    
    //Face Detection
    public native boolean loadHaar(String path);
    public native boolean initFaceDetection();
    public native byte [] findContours(int w, int h);
    
    public native Rect findSingleFace(int data[], int w, int h);
    public native boolean setDefaultMouth(int l, int r, int t, int b);
    
    public native Rect findMouth();
    public native Rect getMouthEdges();
    
    public native Rect [] findEyes();
    public native void releaseFaceDetection();
    
    public native int[] opticalFlow(int [] prev, int [] next, int cols, int rows, int y_rotate, int x_rotate);
    public native boolean yuv420sp2rgb(byte [] in, int cols, int rows, byte [] out);
    public native int[] getROI();
    public native int[] getROILarge(int [] prev, int cols, int rows, int zoom_factor);
    public native byte [] getSourceImage();
    public native boolean setSourceImage(int [] cornersIn, int rows, int cols);
    
    //GPS coordinate smoothing via Kalman filtering
    public native boolean initKalman(double lat, double lng);
    public native double kalmanPredictLat(double lat);
    public native double kalmanPredictLng(double lng);

    public native int[] copf(byte[] data,byte[] rgb,int imgWidth,int imgHeight,int algorithem);

}
