/*
 * Lays out a 100 by 100 round image view filled with solid red and draws it into a bitmap. The
 * centre pixel must be red, and a corner pixel outside the oval must stay fully transparent.
 */
package com.talvoro.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the canvas actually paint pixels, so getPixel reads drawn colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundImageViewTest {

    @Test
    public void drawsTheImageOnlyInsideTheMask() {
        RoundImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.RED));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // (2, 2) is about 67.9 from the centre (50, 50), since 48 squared twice gives 4608, well
        // beyond a radius of 50.
        assertEquals("outside the mask's oval nothing is drawn", 0, Color.alpha(bitmap.getPixel(2, 2)));
    }
}
