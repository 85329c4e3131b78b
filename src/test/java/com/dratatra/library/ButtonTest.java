package com.dratatra.library;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

import com.dratatra.canvas.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** canvas.Button drawn on a real canvas, upright and turned for portrait. */
@RunWith(RobolectricTestRunner.class)
public class ButtonTest {

    /** The bounds of all painted pixels. */
    private static Rect painted(int layout) {
        Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new Button("OK", 20, Color.RED, 50, 60).onDraw(new Canvas(bm), layout);
        Rect r = null;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (Color.alpha(bm.getPixel(x, y)) > 0) {
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y);
                }
        return r;
    }

    @Test
    public void drawsItsFramedTextAtItsPlaceAndTurnsItInPortrait() {
        Rect landscape = painted(Surface.ROTATION_90);
        assertNotNull(landscape);
        // the frame runs 5 px around the text, whose baseline starts at (50, 60)
        assertTrue(landscape.toString(), landscape.left >= 40 && landscape.left <= 50);
        assertTrue(landscape.toString(), landscape.bottom >= 60 && landscape.bottom <= 70);
        assertTrue(landscape.width() > landscape.height());

        Rect portrait = painted(Surface.ROTATION_0);
        assertNotNull(portrait);
        // turned by -90 degrees: taller than wide, and placed from the right edge
        assertTrue(portrait.toString(), portrait.height() > portrait.width());
        assertTrue(portrait.toString(), portrait.right > 120);
    }
}
