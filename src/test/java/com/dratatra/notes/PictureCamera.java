package com.dratatra.notes;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, whose shutter hands the picture callback the JPEG bytes a test sets in
 * {@link #picture}, as a device's camera would (Robolectric's own hands it none).
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    static byte[] picture;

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
}
