/*
 * Writes a two-page zbook with the ZbookFiles helper, one page red and one blue. The decoder must
 * return each page's colour by entry name, and a missing file must give null instead of throwing.
 */
package com.talvoro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZbookDecorderTest {

    @Test
    public void decodesEachEncryptedPageOfTheZip() throws Exception {
        File file = ZbookFiles.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t/1.zbook"),
                Color.RED, Color.BLUE);
        // One decoder serves both decodes, so any state it keeps between calls must not mix pages.
        ZbookDecorder decorder = new ZbookDecorder(RuntimeEnvironment.getApplication());

        // The second page is decoded first, so the order of reads within one file must not matter.
        Bitmap second = decorder.decodeBitmap(file, "pages/002.png");
        assertEquals(Color.BLUE, second.getPixel(5, 5));
        assertEquals(Color.RED, decorder.decodeBitmap(file, "pages/001.png").getPixel(5, 5));
    }

    @Test
    public void missingFileGivesNoBitmap() {
        assertNull(new ZbookDecorder(RuntimeEnvironment.getApplication())
                .decodeBitmap(new File("/nonexistent/1.zbook"), "pages/001.png"));
    }
}
