/*
 * Checks the two expiry rules of User.PurchaseHistory, each given the current instant as an
 * argument. Download expiry applies only when dl_limit is set to a limit such as 3, and begins
 * exactly at the parsed end time. Rental expiry begins at the start of the day after
 * rental_limit_date.
 */
package com.talvoro.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPurchaseHistoryTest {

    private User.PurchaseHistory history() {
        return new User().new PurchaseHistory();
    }

    @Test
    public void downloadExpiresAtItsEndTimeOnlyWithALimit() {
        User.PurchaseHistory h = history();
        h.download_end_time = "2026-12-01T10:00:00.000+0900";
        // Both instants come from getDownloadExpireDate, so the test does not depend on the time
        // zone. One second before the expiry and the expiry itself bracket the change.
        Date before = new Date(h.getDownloadExpireDate().getTime() - 1000);
        Date at = h.getDownloadExpireDate();

        assertFalse("no dl_limit means no limit", h.isDownloadExpired(at));
        h.dl_limit = -1;
        // Unset and -1 both leave the download unexpired, even at its end time.
        assertFalse(h.isDownloadExpired(at));
        h.dl_limit = 3;
        assertFalse(h.isDownloadExpired(before));
        assertTrue(h.isDownloadExpired(at));
    }

    @Test
    public void rentalExpiresTheDayAfterItsLimitDate() throws Exception {
        User.PurchaseHistory h = history();
        h.rental_limit_date = "2026-12-01";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertFalse("not a rental", h.isRentalExpired(df.parse("2026-12-05 00:00")));
        h.rental = true;
        assertFalse(h.isRentalExpired(df.parse("2026-12-01 23:59")));
        assertTrue(h.isRentalExpired(df.parse("2026-12-02 00:00")));
    }
}
