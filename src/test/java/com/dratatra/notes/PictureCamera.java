package com.dratatra.notes;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, whose shutter hands the picture callback the JPEG bytes a test sets in
 * {@link #picture}, as a device's camera would (Robolectric's own hands it none). Like a device's,
 * it refuses parameters with a preview size it does not support; {@link #parameters} are the
 * ones it took last.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    static byte[] picture;

    static Camera.Parameters parameters;

    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        shutter.onShutter();
        jpeg.onPictureTaken(picture, camera);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters p) {
        if (!p.getSupportedPreviewSizes().contains(p.getPreviewSize()))
            throw new RuntimeException("setParameters failed");
        super.setParameters(p);
        parameters = p;
    }
}
