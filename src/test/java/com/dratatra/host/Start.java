package com.dratatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.SplashActivity;
import com.dratatra.view.MyGLSurfaceView;
import com.dratatra.view.gl.GeoDrawable;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's start under Robolectric, its host: SplashActivity with the manifest's GlobalStore
 * (HostGlobalStore binds its two services). The host's part and no more: it answers the TTS data
 * check as a device with voice data, gives the location (a network fix, or, given a place name,
 * types it into the location area and HostGeocoder answers), holds the phone upright facing north
 * and plays the GL thread with a RecordingGL. Start-up runs into AugRealityActivity; what its screen
 * shows is printed and drawn to target/screen.png.
 */
public class Start {

    public static void main(String[] args) {
        // the run happens in Robolectric's class loader, with statics of its own
        if (args.length > 0 && args[0].length() > 0)
            System.setProperty("dratatra.place", args[0]);
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures())
            System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String place = System.getProperty("dratatra.place");
            if (place == null) {
                networkFix(51.508, -0.1281);
            } else {
                Address a = new Address(Locale.UK);
                a.setAddressLine(0, place);
                a.setAddressLine(1, "London");
                a.setLatitude(51.508);
                a.setLongitude(-0.1281);
                HostGeocoder.places.put(place, Arrays.asList(a));
            }
            StringBuilder texts = new StringBuilder();
            SplashActivity splash = splash(texts);
            Intent next = arScreenIntent(splash, place, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
            System.out.println((place == null ? "" : "Typed where you are: " + place + "\n") + "Splash: " + texts);

            AugRealityActivity ar = arScreen(next);
            RecordingGL gl = new RecordingGL();
            for (int i = 0; i < 2; i++) {
                frames(ar, gl);
                look(0, 0, 16);
            }
            Location at = GlobalStore.getInstance().getLocPeer().getLocation();
            StringBuilder shown = new StringBuilder();
            visible(ar.getWindow().getDecorView(), shown);
            System.out.println(String.format(Locale.UK, "AR screen at %.4f, %.4f facing north, shows:%s",
                    at.getLatitude(), at.getLongitude(), shown));
            for (GeoDrawable g : GlobalStore.getInstance().getLocPeer().getGeoItems())
                System.out.println(String.format(Locale.UK, "Radar: %s, %.0f degrees off, %.1f m%s", g.getTitle(),
                        g.getBearingDifference(), g.getDistence(), g.isFollowing() ? ", chained" : ""));
            GeoDrawable selected = GeoDrawable.getSelected();
            System.out.println("Selected: " + (selected == null ? "none" : selected.getTitle()
                    + ", labelled at " + selected.getScreenX() + ", " + selected.getScreenY()));

            View root = ar.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, the background threads going on, until done holds; fails after 30 s. */
    public static void until(BooleanSupplier done) {
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            if (wait == 600)
                throw new AssertionError("timed out");
            sleep(50);
            idle();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts SplashActivity, adding each of its status texts to texts. */
    public static SplashActivity splash(final StringBuilder texts) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        TextView status = (TextView) splash.get().findViewById(R.id.splash_status);
        texts.append(status.getText());
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.append(" | ").append(s);
            }
        });
        return splash.start().postCreate(null).resume().visible().get();
    }

    /**
     * While start-up runs: answers the TTS check with ttsResult, types place into the location area
     * when it shows and takes the first address offered. Returns the intent opening the AR screen.
     */
    public static Intent arScreenIntent(SplashActivity splash, String place, int ttsResult) {
        Intent[] next = {null};
        until(() -> {
            answerTtsCheck(splash, ttsResult);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (splash.findViewById(R.id.locationArea).getVisibility() == View.VISIBLE && place != null && d == null) {
                ((TextView) splash.findViewById(R.id.location)).setText(place);
                splash.findViewById(R.id.locFindBut).performClick();
            } else if (d != null && d.isShowing() && d.getListView() != null) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            while ((next[0] = shadowOf(splash).getNextStartedActivity()) != null && next[0].getComponent() == null)
                ;
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens the AR screen and answers its own TTS check. */
    public static AugRealityActivity arScreen(Intent intent) {
        AugRealityActivity ar = Robolectric.buildActivity(AugRealityActivity.class, intent).setup().get();
        idle();
        answerTtsCheck(ar, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        return ar;
    }

    /** The device's network location provider reports a fix. */
    public static void networkFix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /**
     * n readings of the accelerometer and the compass of a phone held upright in portrait, its
     * camera facing bearing, tilted back by pitch degrees.
     */
    public static void look(float bearing, float pitch, int n) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        double b = Math.toRadians(bearing), p = Math.toRadians(pitch);
        // the field points north and down; the phone's x is right, y up, z out of the screen
        float north = 20, down = 40;
        float[] mag = {(float) (-north * Math.sin(b)), (float) (-down * Math.cos(p) - north * Math.cos(b) * Math.sin(p)),
                (float) (-north * Math.cos(b) * Math.cos(p) + down * Math.sin(p))};
        float[] acc = {0, (float) (9.81 * Math.cos(p)), (float) (9.81 * Math.sin(p))};
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < n; i++) {
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(acc).build(), accelerometer);
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(compass).setValues(mag).build(), compass);
        }
        idle();
    }

    /** Answers an open TTS data check as the device's speech engine would; false if none is open. */
    public static boolean answerTtsCheck(Activity activity, int result) {
        ShadowActivity.IntentForResult check = shadowOf(activity).peekNextStartedActivityForResult();
        if (check == null || !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction()))
            return false;
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(check.intent, result, new Intent());
        idle();
        return true;
    }

    /**
     * The GL thread's part: creates the surface of the AR screen's GL view, then draws frames until
     * the scene's items are live in the renderer.
     */
    public static void frames(Activity ar, RecordingGL gl) {
        ViewGroup top = (ViewGroup) ar.findViewById(R.id.topFrame);
        // AugRealityActivity adds its GL view once the models are loaded
        until(() -> top.getChildAt(1) instanceof MyGLSurfaceView);
        var renderer = ((MyGLSurfaceView) top.getChildAt(1)).getRenderer();
        if (gl.calls.isEmpty()) {
            renderer.onSurfaceCreated(gl.gl, null);
            renderer.onSurfaceChanged(gl.gl, top.getWidth(), top.getHeight());
        }
        for (int i = 0; i < 200 && (i < 8 || GlobalStore.getInstance().getLocPeer().isPendingGeoItems()); i++) {
            renderer.onDrawFrame(gl.gl);
            sleep(10);
            idle();
        }
        // the load ends by handing the new items over; the next frame takes them
        for (int i = 0; i < 3; i++) {
            sleep(20);
            renderer.onDrawFrame(gl.gl);
            idle();
        }
    }

    private static void visible(View v, StringBuilder shown) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v.getId() > 0 && (v instanceof TextView || v instanceof ImageButton))
            shown.append(' ').append(v.getResources().getResourceEntryName(v.getId()))
                    .append(v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            visible(((ViewGroup) v).getChildAt(i), shown);
    }
}
