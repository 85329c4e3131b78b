package com.dratatra.social;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.dratatra.activity.GlobalStore;
import com.dratatra.async.InitialSetupTask;
import com.dratatra.async.StartupCheckHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import social.SocialServer;

/**
 * The social server (stubs/java/social) on a temporary data folder, with the JVM's HTTP proxy
 * pointed at it for the test; and what the social tests wait and look with.
 */
public class SocialFolder extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    private SocialServer server;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        tmp.newFolder("pictures");
        server = new SocialServer(tmp.getRoot(), 0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        tmp.delete();
    }

    /** Writes people.properties. */
    public void people(String... lines) throws Exception {
        Files.write(new File(tmp.getRoot(), "people.properties").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** A picture with a face: astronaut.png. */
    public void face(String name) throws Exception {
        Files.copy(Paths.get("target/testdata/astronaut.png"), new File(tmp.getRoot(), "pictures/" + name + ".png").toPath());
    }

    /** A plain grey picture, without a face. */
    public void plain(String name) throws Exception {
        Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "pictures/" + name + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("waited in vain: " + what);
            Thread.sleep(20);
        }
    }

    /** Holds the app's background tasks (AsyncTask runs them one at a time) until the latch counts down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        return hold;
    }

    /** Waits until the background tasks queued so far have ended, and runs what they handed the main thread. */
    public static void tasksDone() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        until("the tasks done", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AR screen's start-up task, once the update service is bound, with no one watching it. */
    public static void startUp() throws InterruptedException {
        until("the update service bound", () -> GlobalStore.getInstance().getExternalUpdateService() != null);
        new InitialSetupTask(new StartupCheckHandler() {
            public void postUpdate(String update) {
            }

            public void startupComplete() {
            }

            public void checkTTSAvailable() {
            }

            public void askForLocation() {
            }
        }).execute();
    }

    /** Dates the note back to 2000, as an avatar not updated for long. */
    public static void age(long noteId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalStore.getInstance().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update notes set cdate = ? where _id = ?", new Object[] {"2000-01-01 00:00:00", noteId});
        db.close();
    }

    /** A column of the note. */
    public static String note(long noteId, String column) {
        Cursor c = GlobalStore.getInstance().getNotesDb().fetchNote(noteId);
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    /** The id of the note with this title, or -1. */
    public static long noteTitled(String title) {
        Cursor c = GlobalStore.getInstance().getNotesDb().fetchAllNotes();
        long id = -1;
        while (c.moveToNext())
            if (title.equals(c.getString(c.getColumnIndexOrThrow("title"))))
                id = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.close();
        return id;
    }
}
