package com.dratatra.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.NoteEdit;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facecapture.CaptureFaceActivity;
import com.dratatra.facecapture.FindFaceHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/** Create face in NoteEdit: the camera's picture goes through FindFaceHandler and the face comes back. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFaceActivityTest {

    @After
    public void noPicture() {
        PictureCamera.picture = null;
    }

    private static void shoot(Activity capture, Bitmap picture) {
        PictureCamera.picture = Host.jpeg(picture);
        capture.findViewById(R.id.newb).performClick();
    }

    @Test
    public void aFaceGoesBackToNoteEditAndNoFaceAsksToTryAgain() throws Exception {
        GlobalStore app = GlobalStore.getInstance();
        app.getHaarPeer().storeHaarFiles(); // as start-up does
        NotesDbAdapter db = app.getNotesDb();
        app.getLocPeer().setLocation(51.5, -0.1);

        ActivityController<NoteEdit> edit = Robolectric.buildActivity(NoteEdit.class,
                new Intent(app, NoteEdit.class).putExtra("State", 0)).setup();
        edit.get().findViewById(R.id.createFace).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit.get()).getNextStartedActivityForResult();
        assertEquals(CaptureFaceActivity.class.getName(), request.intent.getComponent().getClassName());
        edit.pause().stop();

        ActivityController<CaptureFaceActivity> c = Robolectric.buildActivity(CaptureFaceActivity.class, request.intent).setup();
        CaptureFaceActivity capture = c.get();
        // the device shows the preview surface at 480 x 320: the camera opens and previews at its
        // nearest size, 320 x 240, and takes pictures at 320 x 240
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.cameraSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks())
            cb.surfaceCreated(holder);
        PictureCamera.parameters = null;
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 480, 320);
        assertEquals(320, PictureCamera.parameters.getPreviewSize().width);
        assertEquals(320, PictureCamera.parameters.getPictureSize().width);

        // a plain grey picture, whose search ends while the user is away: the try-again dialog,
        // and no progress left on the screen
        Bitmap grey = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        FindFaceHandler.sem.acquire(); // the search waits until the user has switched away
        shoot(capture, grey);
        c.pause();
        FindFaceHandler.sem.release();
        String failure = capture.getString(R.string.face_failure);
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failure.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        c.resume();
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        AlertDialog tryAgain = ShadowAlertDialog.getLatestAlertDialog();
        Host.press(tryAgain, DialogInterface.BUTTON_POSITIVE);
        assertFalse(capture.isFinishing());

        // the restarted preview takes the next picture: the astronaut, held upright in portrait
        // (the camera's landscape sensor gives it turned a quarter to the left)
        Bitmap photo = BitmapFactory.decodeFile("target/testdata/astronaut.png");
        Matrix m = new Matrix();
        m.postRotate(-90);
        shoot(capture, Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true));
        Host.runUntil(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        long faceid = result.getLongExtra("faceid", -1);
        Cursor face = db.fetchFace(faceid);
        assertEquals(1, face.getCount());
        String thumb = face.getString(face.getColumnIndexOrThrow("thumbpath"));
        assertTrue(new File(face.getString(face.getColumnIndexOrThrow("path"))).exists());
        face.close();
        assertEquals(150, BitmapFactory.decodeFile(thumb).getHeight());
        c.pause().stop().destroy();

        // NoteEdit takes the face id and saves the note with it
        shadowOf(edit.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        edit.restart().resume();
        edit.get().findViewById(R.id.save).performClick();
        Cursor notes = db.fetchAllNotes();
        assertTrue(notes.moveToFirst());
        assertEquals(faceid, notes.getLong(notes.getColumnIndexOrThrow("faceid")));
        notes.close();
    }
}
