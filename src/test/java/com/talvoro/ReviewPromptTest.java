/*
 * Checks the review prompt shown when leaving MainActivity. The first back press shows a dialog
 * titled レビューのお願い and keeps the activity open. Its neutral button finishes the activity. A second
 * activity in the same test then leaves on back without a new dialog, because the prompt was
 * already shown within its 48-hour window.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Leaving the app asks for a review, at most once in 48 hours. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    @Test
    public void backAsksForAReviewThenLeavesWithoutAskingAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("レビューのお願い", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Preferences last for the whole test, so the new activity sees that the prompt was shown
        // moments ago.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.onBackPressed();
        assertTrue(next.isFinishing());
        // The latest dialog is still the first one, so the second back press created none.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
