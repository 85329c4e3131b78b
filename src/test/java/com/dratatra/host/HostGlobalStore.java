package com.dratatra.host;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dratatra.activity.GlobalStore;
import com.dratatra.external.ExternalUpdateService;
import com.dratatra.speech.RenderSpeechService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of GlobalStore under Robolectric: as a device would, it hands the binders of the
 * app's two services to the bindService calls that GlobalStore.onCreate makes, and creates the
 * services. It also gives the device its sensors, and at the test's end, where a device's process
 * would end, stops the location peer's save timer. Everything else is GlobalStore's own.
 */
public class HostGlobalStore extends GlobalStore {

    @Override
    public void onCreate() {
        ServiceController<RenderSpeechService> speech = Robolectric.buildService(RenderSpeechService.class);
        ServiceController<ExternalUpdateService> external = Robolectric.buildService(ExternalUpdateService.class);
        ShadowApplication host = Shadows.shadowOf(this);
        hand(host, speech);
        hand(host, external);
        // the device's sensors: accelerometer, compass and proximity
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY})
            Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        super.onCreate();
        speech.create();
        external.create();
    }

    @Override
    public void onTerminate() {
        getLocPeer().onPause(); // else the timer writes this test's items into the next test's database
        super.onTerminate();
    }

    private void hand(ShadowApplication host, ServiceController<?> service) {
        Intent intent = new Intent(this, service.get().getClass());
        host.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
    }
}
