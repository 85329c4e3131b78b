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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The face check of friends' pictures, as the Twitter and Facebook friend lists bind their rows. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderAnalyzeTest {

    private static int foundFace(Cursor c) {
        c.moveToFirst();
        int found = c.getInt(c.getColumnIndexOrThrow(NotesDbAdapter.KEY_TWITTER_FOUNDFACE));
        c.close();
        return found;
    }

    private static ImageView row(Activity a, String url) {
        ImageView v = new ImageView(a);
        v.setImageResource(R.drawable.qmark);
        v.setTag(url);
        return v;
    }

    private static boolean shows(ImageView v, int drawable) {
        return v.getDrawable().getConstantState() == v.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void marksATwitterFaceWithATickAndAFacebookPictureWithoutOneWithACross() throws Exception {
        GlobalStore.getInstance().getHaarPeer().storeHaarFiles(); // as start-up does
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(activity.getApplicationContext());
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
        assertEquals(1, foundFace(db.fetchTwitterFollow(tid)));
        assertEquals(2, foundFace(db.fetchFBFriend(fid)));
        assertTrue(shows(tview, R.drawable.tick));
        assertTrue(shows(fview, R.drawable.cross));
    }
}
