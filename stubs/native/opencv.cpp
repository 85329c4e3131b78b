// Stand-in for the native library "opencv" behind org.lantatro.opencv.OpenCV: face, eye and mouth
// finding and GPS smoothing on Debian's OpenCV, with only the natives the app calls.
// Pixels are Android ARGB ints, which lie in (little-endian) memory as B,G,R,A bytes: OpenCV's BGRA.

#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/video/tracking.hpp>
#include <algorithm>
#include <vector>

// One detection at a time (callers hold FindFaceHandler.sem).
static cv::CascadeClassifier cascade;
static cv::Mat gray;	// the picture of the last findSingleFace
static cv::Rect face;	// the face found in it
static cv::Rect mouth;	// the box set by setDefaultMouth, in picture coordinates

static cv::KalmanFilter kalmanLat, kalmanLng;

static jobject newRect(JNIEnv *env, const cv::Rect &r)
{
	// Looked up at each call: under Robolectric the class belongs to the sandbox's class loader.
	jclass cls = env->FindClass("android/graphics/Rect");
	jmethodID ctor = env->GetMethodID(cls, "<init>", "(IIII)V");
	return env->NewObject(cls, ctor, r.x, r.y, r.x + r.width, r.y + r.height);
}

static jobjectArray newRects(JNIEnv *env, const std::vector<cv::Rect> &rects)
{
	jobjectArray a = env->NewObjectArray(rects.size(), env->FindClass("android/graphics/Rect"), NULL);
	for (size_t i = 0; i < rects.size(); i++)
		env->SetObjectArrayElement(a, i, newRect(env, rects[i]));
	return a;
}

static jintArray newPixels(JNIEnv *env, const cv::Mat &bgra)
{
	cv::Mat m = bgra.isContinuous() ? bgra : bgra.clone();
	jintArray a = env->NewIntArray(m.rows * m.cols);
	env->SetIntArrayRegion(a, 0, m.rows * m.cols, (const jint *)m.data);
	return a;
}

static cv::Mat readPixels(JNIEnv *env, jintArray pixels, int cols, int rows)
{
	cv::Mat m(rows, cols, CV_8UC4);
	env->GetIntArrayRegion(pixels, 0, rows * cols, (jint *)m.data);
	return m;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_org_lantatro_opencv_OpenCV_loadHaar(JNIEnv *env, jobject, jstring path)
{
	const char *p = env->GetStringUTFChars(path, NULL);
	bool ok = cascade.load(p);
	env->ReleaseStringUTFChars(path, p);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_org_lantatro_opencv_OpenCV_initFaceDetection(JNIEnv *, jobject)
{
	gray.release();
	face = mouth = cv::Rect();
	return true;
}

JNIEXPORT void JNICALL Java_org_lantatro_opencv_OpenCV_releaseFaceDetection(JNIEnv *, jobject)
{
	gray.release();
	face = mouth = cv::Rect();
	cascade = cv::CascadeClassifier();
}

// The largest face, remembered for findEyes, getMouthEdges and getROILarge.
JNIEXPORT jobject JNICALL Java_org_lantatro_opencv_OpenCV_findSingleFace(JNIEnv *env, jobject, jintArray data, jint w, jint h)
{
	cv::cvtColor(readPixels(env, data, w, h), gray, cv::COLOR_BGRA2GRAY);
	cv::equalizeHist(gray, gray);
	std::vector<cv::Rect> faces;
	cascade.detectMultiScale(gray, faces, 1.1, 3);
	face = cv::Rect();
	for (size_t i = 0; i < faces.size(); i++)
		if (faces[i].area() > face.area())
			face = faces[i];
	return face.empty() ? NULL : newRect(env, face);
}

// The loaded (eye) cascade's finds inside the face, in face coordinates. The eye cascades look
// for eyes of 20 pixels and more, so a smaller face is first enlarged to 100 pixels wide.
JNIEXPORT jobjectArray JNICALL Java_org_lantatro_opencv_OpenCV_findEyes(JNIEnv *env, jobject)
{
	double scale = std::max(1.0, 100.0 / face.width);
	cv::Mat roi;
	cv::resize(gray(face), roi, cv::Size(), scale, scale, cv::INTER_LINEAR);
	std::vector<cv::Rect> eyes;
	cascade.detectMultiScale(roi, eyes, 1.1, 3);
	for (size_t i = 0; i < eyes.size(); i++)
		eyes[i] = cv::Rect(cvRound(eyes[i].x / scale), cvRound(eyes[i].y / scale),
				cvRound(eyes[i].width / scale), cvRound(eyes[i].height / scale));
	return eyes.empty() ? NULL : newRects(env, eyes);
}

JNIEXPORT jboolean JNICALL Java_org_lantatro_opencv_OpenCV_setDefaultMouth(JNIEnv *, jobject, jint left, jint top, jint width, jint height)
{
	// The box may reach below the face that the cascade found, so it is cut from the picture.
	mouth = (cv::Rect(left, top, width, height) + face.tl()) & cv::Rect(0, 0, gray.cols, gray.rows);
	return !mouth.empty();
}

// The mouth's extent in the default box, in face coordinates: the bounding box of the largest patch
// of strong horizontal edges (lips and teeth), split from the rest by an Otsu threshold.
JNIEXPORT jobject JNICALL Java_org_lantatro_opencv_OpenCV_getMouthEdges(JNIEnv *env, jobject)
{
	if (mouth.empty())
		return NULL;
	cv::Mat edges;
	cv::Sobel(gray(mouth), edges, CV_16S, 0, 1);
	cv::convertScaleAbs(edges, edges);
	cv::threshold(edges, edges, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
	std::vector<std::vector<cv::Point> > contours;
	cv::findContours(edges, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
	cv::Rect best;
	for (size_t i = 0; i < contours.size(); i++) {
		cv::Rect r = cv::boundingRect(contours[i]);
		if (r.area() > best.area())
			best = r;
	}
	return best.empty() ? NULL : newRect(env, best + mouth.tl() - face.tl());
}

// The face cut from the same picture decoded zoom times larger.
JNIEXPORT jintArray JNICALL Java_org_lantatro_opencv_OpenCV_getROILarge(JNIEnv *env, jobject, jintArray pixels, jint cols, jint rows, jint zoom)
{
	cv::Rect large(face.x * zoom, face.y * zoom, face.width * zoom, face.height * zoom);
	return newPixels(env, readPixels(env, pixels, cols, rows)(large));
}

// A 120x150 thumbnail, in rows of 120.
JNIEXPORT jintArray JNICALL Java_org_lantatro_opencv_OpenCV_getThumbNail(JNIEnv *env, jobject, jintArray pixels, jint cols, jint rows)
{
	cv::Mat thumb;
	cv::resize(readPixels(env, pixels, cols, rows), thumb, cv::Size(120, 150), 0, 0, cv::INTER_AREA);
	return newPixels(env, thumb);
}

// Position and its change per fix, in degrees; the noise is given in square metres, which serves
// both coordinates because the gain depends only on the ratios of the covariances.
static void initFilter(cv::KalmanFilter &kf, double start)
{
	kf.init(2, 1, 0, CV_64F);
	kf.transitionMatrix = (cv::Mat_<double>(2, 2) << 1, 1, 0, 1);
	kf.measurementMatrix = (cv::Mat_<double>(1, 2) << 1, 0);
	cv::setIdentity(kf.processNoiseCov, cv::Scalar(0.25));		// moves and turns of about 0.5 m per fix
	cv::setIdentity(kf.measurementNoiseCov, cv::Scalar(25));	// a fix is good to about 5 m
	kf.errorCovPost = (cv::Mat_<double>(2, 2) << 25, 0, 0, 1);	// at the first fix, moving up to about 1 m per fix
	kf.statePost = (cv::Mat_<double>(2, 1) << start, 0);
}

// Predicts, corrects with the measurement and returns the filtered position.
static double filter(cv::KalmanFilter &kf, double measurement)
{
	kf.predict();
	return kf.correct((cv::Mat_<double>(1, 1) << measurement)).at<double>(0);
}

JNIEXPORT jboolean JNICALL Java_org_lantatro_opencv_OpenCV_initKalman(JNIEnv *, jobject, jdouble lat, jdouble lng)
{
	initFilter(kalmanLat, lat);
	initFilter(kalmanLng, lng);
	return true;
}

JNIEXPORT jdouble JNICALL Java_org_lantatro_opencv_OpenCV_kalmanPredictLat(JNIEnv *, jobject, jdouble lat)
{
	return filter(kalmanLat, lat);
}

JNIEXPORT jdouble JNICALL Java_org_lantatro_opencv_OpenCV_kalmanPredictLng(JNIEnv *, jobject, jdouble lng)
{
	return filter(kalmanLng, lng);
}

}
