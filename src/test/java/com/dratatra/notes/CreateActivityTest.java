/*
 * Checks CreateActivity's camera entry. A click on camera_create starts NoteEdit with State 0 and
 * no _id, which makes it a new note. Back from the create screen starts AugRealityActivity and
 * finishes the create screen.
 */
package com.dratatra.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.CreateActivity;
import com.dratatra.activity.NoteEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The create screen's camera part, opened as the AR screen's New button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest {

    @Test
    public void fromCameraOpensANewNoteAndBackReturnsToTheArScreen() {
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        create.findViewById(R.id.camera_create).performClick();
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertEquals(NoteEdit.class.getName(), edit.getComponent().getClassName());
        // State 0 is the new-note mode. The -1 default makes a missing extra fail the check
        // instead of passing by accident.
        assertEquals(0, edit.getIntExtra("State", -1));
        assertFalse(edit.hasExtra("_id"));

        Host.back(create);
        assertEquals(AugRealityActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertTrue(create.isFinishing());
    }
}
