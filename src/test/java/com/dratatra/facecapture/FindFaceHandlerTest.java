/*
 * Runs FindFaceHandler on its own thread against pictures placed straight in ImageLoader's disk
 * cache, so no download happens, and collects what it posts to a main-looper Handler. A face
 * picture gives waiting, started, found and a stored face row with eye and mouth positions between
 * 0 and 1, a square large image and a 120 by 150 thumbnail. A plain grey picture gives waiting,
 * started, failed. cache, face and plain are shared with ImageLoaderAnalyzeTest.
 */
package com.dratatra.facecapture;

import static com.dratatra.db.NotesDbAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dratatra.activity.GlobalStore;
import com.dratatra.facebook.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Face capture from a loaded picture, as TwitterFollowers and FacebookFriends start it on a tap. */
@RunWith(RobolectricTestRunner.class)
public class FindFaceHandlerTest {

    private final List<Message> messages = new ArrayList<Message>();
    /**
     * Message.obtain(msg) copies each message, because the looper recycles the original after
     * dispatch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

    /** A picture the ImageLoader has downloaded lies in its disk cache, named by the url's hash. */
    static void cache(String url, byte[] picture) throws Exception {
        // The file name is url.hashCode() written in decimal, inside the application's cache
        // directory.
        Files.write(new File(GlobalStore.getInstance().getCacheDir(), String.valueOf(url.hashCode())).toPath(), picture);
    }

    static byte[] face() throws Exception {
        // The path is relative to the working directory, so the picture must already lie under
        // target/testdata.
        return Files.readAllBytes(Paths.get("target/testdata/astronaut.png"));
    }

    static byte[] plain() {
        // 320 by 240 pixels of one grey, with nothing a face detector can find; PNG at 100 keeps
        // it lossless.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private List<Integer> find(String url) throws Exception {
        messages.clear();
        Thread t = new Thread(new FindFaceHandler(handler, url, new ImageLoader(GlobalStore.getInstance())));
        t.start();
        // join waits until the handler has posted everything, and idle then delivers the queued
        // messages in order.
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> whats = new ArrayList<Integer>();
        for (Message m : messages) {
            // Every message carries the url it was started with as obj.
            assertEquals(url, m.obj);
            whats.add(m.what);
        }
        return whats;
    }

    private static float get(Cursor c, String name) {
        return c.getFloat(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void storesTheFoundFaceAndFailsOnAPlainPicture() throws Exception {
        GlobalStore.getInstance().getHaarPeer().storeHaarFiles(); // as start-up does
        String url = "http://tweetimag.es/i/astronaut_o";
        cache(url, face());
        assertEquals(List.of(FindFaceHandler.FACE_PROCESSING_WAITING, FindFaceHandler.FACE_PROCESSING_STARTED,
                FindFaceHandler.FACE_FOUND), find(url));

        // The third message, FACE_FOUND, holds the id of the new face row in its data.
        Cursor c = GlobalStore.getInstance().getNotesDb().fetchFace(messages.get(2).getData().getLong(FindFaceHandler.FACE_ID_KEY));
        assertEquals(1, c.getCount());
        // eyes found in the upper part of the face (the guess puts them half way down), one each side
        float lx = get(c, KEY_FACES_LEFTEYEX), ly = get(c, KEY_FACES_LEFTEYEY);
        float rx = get(c, KEY_FACES_RIGHTEYEX), ry = get(c, KEY_FACES_RIGHTEYEY);
        assertTrue(lx + "," + rx, 0 < lx && lx < 0.5 && 0.5 < rx && rx < 1);
        assertTrue(ly + "," + ry, 0.2 < ly && ly < 0.45 && 0.2 < ry && ry < 0.45);
        // the mouth found below them, inside the face and across its middle (the default box sticks out)
        float ml = get(c, KEY_FACES_MOUTHLEFT), mt = get(c, KEY_FACES_MOUTHTOP);
        float mw = get(c, KEY_FACES_MOUTHWIDTH), mh = get(c, KEY_FACES_MOUTHHEIGHT);
        assertTrue(ml + "," + mw, 0 <= ml && ml < 0.5 && 0.5 < ml + mw && ml + mw <= 1);
        assertTrue(mt + "," + mh, Math.max(ly, ry) < mt && mh > 0 && mt + mh <= 1);

        Bitmap large = BitmapFactory.decodeFile(c.getString(c.getColumnIndexOrThrow(KEY_FACES_PATH)));
        Bitmap thumb = BitmapFactory.decodeFile(c.getString(c.getColumnIndexOrThrow(KEY_FACES_THUMBPATH)));
        c.close();
        // The large picture is stored square.
        assertTrue(large.getWidth() > 0 && large.getWidth() == large.getHeight());
        // The thumbnail is always 120 wide and 150 high.
        assertEquals(120, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        String none = "http://tweetimag.es/i/plain_o";
        cache(none, plain());
        assertEquals(List.of(FindFaceHandler.FACE_PROCESSING_WAITING, FindFaceHandler.FACE_PROCESSING_STARTED,
                FindFaceHandler.FACE_PROCESSING_FAILED), find(none));
    }
}
