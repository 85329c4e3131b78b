/*
 * Gives the asynchronous Facebook requests one failure handling: each error callback writes an
 * error-level log entry with a prefix naming the kind of failure, the exception's message and its
 * stack trace, and nothing is rethrown.
 */
package com.dratatra.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A request listener that logs every failure. Subclasses handle onComplete and override the
 * failures they act on.
 */
public abstract class BaseRequestListener implements RequestListener {

    /**
     * One tag for all four callbacks, so every request failure can be filtered together.
     */
    private static final String TAG = "Facebook";

    public void onFacebookError(FacebookError e) {
        Log.e(TAG, "request failed: " + e.getMessage(), e);
    }

    public void onFileNotFoundException(FileNotFoundException e) {
        Log.e(TAG, "resource not found: " + e.getMessage(), e);
    }

    public void onIOException(IOException e) {
        Log.e(TAG, "network error: " + e.getMessage(), e);
    }

    public void onMalformedURLException(MalformedURLException e) {
        Log.e(TAG, "invalid URL: " + e.getMessage(), e);
    }
}
