package com.dratatra.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.dratatra.activity.GlobalStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the device and start-up do around the notes screens: run the main thread, press buttons,
 * write the files a recorder or camera writes, shoot JPEGs.
 */
final class Host {

    /** Runs the main thread until done holds (work on other threads posts to it), 20 s at most. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What start-up leaves: the default face and the welcome avatar, and a known location. */
    static void started() {
        GlobalStore.getInstance().getHaarPeer().createDefaultFaces();
        GlobalStore.getInstance().getLocPeer().setLocation(51.5, -0.1);
    }

    /** A face as a capture stores it, with its picture as large image and thumbnail. */
    static long face(String name) throws IOException {
        File f = file(name + ".png");
        Bitmap b = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return GlobalStore.getInstance().getNotesDb().createFace(f.getPath(), f.getPath(), .3f, .5f, .7f, .5f, .3f, .7f, .4f, .1f);
    }

    /** A file in the app's folder, as the recorder or the capture writes it. */
    static File file(String name) throws IOException {
        File f = new File(android.os.Environment.getExternalStorageDirectory() + "/data/com.dratatra", name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    /** Presses a dialog button; the dialog hands the press on through the main thread. */
    static void press(android.app.Dialog d, int which) {
        ((android.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
