package com.dratatra.view.gl;

import static org.junit.Assert.*;

import com.dratatra.activity.GlobalStore;
import com.dratatra.events.ModelLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ModelStore.loadModels on the models shipped in the assets. */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    @Test
    public void loadsTheHeadAndTheThreeAnimatedAvatars() {
        final List<String> loading = new ArrayList<String>();
        GlobalStore app = GlobalStore.getInstance();
        app.loadModels(new ModelLoadingListener() {
            public void modelLoading(String name) {
                loading.add(name);
            }
        });
        ModelStore store = app.getModelStore();
        assertTrue(store.isModelsLoaded());
        assertEquals(Arrays.asList("Head", "Dancer", "Bee", "Beetle"), loading);

        TalkingHead head = store.getHead();
        assertTrue(head.getMaximumVertices() > 0);
        List<String> groups = Arrays.asList(head.materials);
        for (String group : new String[] {"jaw", "LeftEye", "RightEye", "Mouth"}) {
            assertTrue(group, groups.contains(group));
            assertNotNull(group, store.getMts().getMaterial(group));
        }

        for (String name : new String[] {"bee", "dancer", "beetle"}) {
            Avatar avatar = store.getAvatar(name);
            assertTrue(name, avatar.getMaximumVertices() > 0);
            assertNotNull(name, avatar.animation);
            assertNotNull(name, avatar.mts.getMaterial(avatar.materials[0]));
        }
        assertNull(store.getAvatar("unknown"));
        assertTrue(store.getObjects().contains(store.getSphere()));
    }
}
