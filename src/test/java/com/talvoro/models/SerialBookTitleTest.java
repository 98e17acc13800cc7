/*
 * Parses a one-episode BookTitle from JSON with Gson and checks checkPeriodSeries and getStateText
 * at chosen instants. A title is in period while its episode is open and inside its free window;
 * without free_to, the window lasts until the episode closes. All times carry the same +0900
 * offset, so the results do not depend on the machine's time zone.
 */
package com.talvoro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SerialBookTitleTest {

    // One episode, open from 12/01 to 12/31 and free from 12/01 until 12/08 10:00, parsed as Retrofit's Gson does.
    private Serial.BookTitle title(boolean forAndroid, String freeTo) {
        String json = "{\"id\":7,\"key\":\"abc\",\"for_android\":" + forAndroid + ",\"episodes\":[{"
                + "\"opens_at\":\"2026-12-01T00:00:00.000+0900\",\"closes_at\":\"2026-12-31T00:00:00.000+0900\","
                + "\"free_from\":\"2026-12-01T10:00:00.000+0900\""
                + (freeTo == null ? "" : ",\"free_to\":\"" + freeTo + "\"") + "}]}";
        return new Gson().fromJson(json, Serial.BookTitle.class);
    }

    /**
     * Appends the offset the JSON uses, so an instant given as text here lines up with the
     * episode's times.
     */
    private Date at(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm Z").parse(text + " +0900");
    }

    @Test
    public void inPeriodWhileAnEpisodeIsOpenAndStillFree() throws Exception {
        Serial.BookTitle t = title(true, "2026-12-08T10:00:00.000+0900");
        assertFalse("before the episode opens", t.checkPeriodSeries(at("2026-11-30 12:00")));
        assertTrue(t.checkPeriodSeries(at("2026-12-08 09:59")));
        // The free_to instant itself is already outside the window, so its end is exclusive.
        // closes_at is exclusive in the same way.
        assertFalse("free window over", t.checkPeriodSeries(at("2026-12-08 10:00")));
        assertTrue("no free_to: free until it closes", title(true, null).checkPeriodSeries(at("2026-12-30 12:00")));
        assertFalse("closed", title(true, null).checkPeriodSeries(at("2026-12-31 00:00")));
    }

    @Test
    public void stateTextFollowsPeriodAndPlatform() throws Exception {
        // Three cases are expected to give three different texts: in period on an Android title,
        // after the episode closes, and a title not marked for_android on any date.
        assertEquals("無料連載中", title(true, null).getStateText(at("2026-12-05 12:00")));
        assertEquals("連載終了", title(true, null).getStateText(at("2027-01-05 12:00")));
        assertEquals("公開停止中", title(false, null).getStateText(at("2026-12-05 12:00")));
    }
}
