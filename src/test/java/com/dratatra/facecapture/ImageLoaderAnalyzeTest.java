/*
 * Checks ImageLoader.analyzeImage for a Twitter follower and a Facebook friend whose pictures lie
 * in the disk cache. Each row's ImageView starts as a question mark and ends with a tick or a
 * cross, and the found-face column stores 1 or 2. A second test counts this process's open
 * descriptors that point at a cache file, read through /proc/self/fd, after a cached read and
 * after a download cut off part way. That check relies on Linux's procfs.
 */
package com.dratatra.facecapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;

import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The face check of friends' pictures, as the Twitter and Facebook friend lists bind their rows, and the pictures' files. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderAnalyzeTest {

    private static int foundFace(Cursor c) {
        c.moveToFirst();
        // The same column name is read for Facebook friends too.
        int found = c.getInt(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_TWITTER_FOUNDFACE));
        c.close();
        return found;
    }

    private static ImageView row(Activity a, String url) {
        ImageView v = new ImageView(a);
        v.setImageResource(R.drawable.qmark);
        // The tag ties the view to its picture's url.
        v.setTag(url);
        return v;
    }

    private static boolean shows(ImageView v, int drawable) {
        // Drawables loaded from the same resource share a ConstantState, so this tells which
        // resource the view shows.
        return v.getDrawable().getConstantState() == v.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void marksATwitterFaceWithATickAndAFacebookPictureWithoutOneWithACross() throws Exception {
        GlobalStore.getInstance().getHaarPeer().storeHaarFiles(); // as start-up does
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(activity.getApplicationContext());
        // onResume here and stopThread at the end bracket the loader's background work.
        loader.onResume();

        long tid = db.createTwitterFollower(7, "astronaut", "Astro", "http://tweetimag.es/i/astronaut_n");
        String turl = "http://tweetimag.es/i/astronaut_o";
        FindFaceHandlerTest.cache(turl, FindFaceHandlerTest.face());
        ImageView tview = row(activity, turl);
        loader.analyzeImage(turl, activity, tview, tid, "Astro", 2);

        long fid = db.createFBfriend(42, "Plain");
        String furl = "http://graph.facebook.com/42/picture?type=large";
        FindFaceHandlerTest.cache(furl, FindFaceHandlerTest.plain());
        ImageView fview = row(activity, furl);
        loader.analyzeImage(furl, activity, fview, fid, "Plain", 1);

        // the loader posts the tick or cross to the UI thread once the result is stored
        long deadline = System.currentTimeMillis() + 30000;
        while (!(shows(tview, R.drawable.tick) && shows(fview, R.drawable.cross)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.stopThread();
        // 1 is stored for the follower whose picture has a face, 2 for the plain picture.
        assertEquals(1, foundFace(db.fetchTwitterFollow(tid)));
        assertEquals(2, foundFace(db.fetchFBFriend(fid)));
        assertTrue(shows(tview, R.drawable.tick));
        assertTrue(shows(fview, R.drawable.cross));
    }

    /** How many of this process's open files are the picture of url in the loader's disk cache. */
    private static int openCopies(String url) {
        // Built the same way cache names the file.
        String f = new File(GlobalStore.getInstance().getCacheDir(), String.valueOf(url.hashCode())).getPath();
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String link = Files.readSymbolicLink(fd.toPath()).toString();
                // Linux adds " (deleted)" to the link of an open file that has been unlinked, so
                // those copies count too.
                if (link.equals(f) || link.equals(f + " (deleted)"))
                    n++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return n;
    }

    @Test
    public void aCachedPictureAndABrokenOffDownloadLeaveNoFileOpen() throws Exception {
        ImageLoader loader = new ImageLoader(GlobalStore.getInstance());
        String url = "http://tweetimag.es/i/plain_n";
        FindFaceHandlerTest.cache(url, FindFaceHandlerTest.plain());
        assertNotNull(loader.getBitmap(url));
        assertEquals(0, openCopies(url));

        // the connection breaks off after a part of the picture
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", x -> {
            // Length 0 means a chunked body of unknown length; throwing after 100 bytes breaks the
            // exchange off.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(FindFaceHandlerTest.plain(), 0, 100);
            x.getResponseBody().flush();
            throw new RuntimeException("connection lost");
        });
        host.start();
        String cut = "http://127.0.0.1:" + host.getAddress().getPort() + "/i/plain_n";
        try {
            // The broken download gives no bitmap.
            assertNull(loader.getBitmap(cut));
        } finally {
            host.stop(0);
        }
        // The cut-off download must leave no descriptor open on its cache file.
        assertEquals(0, openCopies(cut));
    }
}
