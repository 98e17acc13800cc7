/*
 * Build-wide constants: the production switch, the coin packs, a data version chosen by the
 * switch, and download status codes.
 */
package com.talvoro.utils;

import com.talvoro.CoinPurchaseActivity;

public class Constants {
    /**
     * The two literals are equal, so this is always true and dataVersion is always 14.
     */
    public final static Boolean isProduction = "prod".equals("prod");
    public static final CoinPurchaseActivity.CoinPurchaseItem[] purchaseItems = Flavor.coinPurchaseItems;
    public static final int dataVersion = (isProduction ? 14 : 15);

    public enum DownloadStatus {
        /**
         * Each non-zero code is a distinct single bit, so several can be tested together in one
         * mask.
         */
        NOTYET(0), PENDING(1<<0), RUNNING(1<<1), PAUSED(1<<2),
        SUCCESSFUL(1<<3), FAILED(1<<4);


        private int value;

        DownloadStatus(int value) { this.value = value; }

        public int getValue() { return value; }
    }
}
