/*
 * Lists the coin packs offered for purchase; Constants.purchaseItems exposes this same array to
 * the rest of the app.
 */
package com.talvoro.utils;

import com.talvoro.CoinPurchaseActivity;

class Flavor {
    /**
     * Each product id ends with the pack's first number. From 2050 upward the second number is
     * lower than the first, for example 10200 against 9800.
     */
    static final CoinPurchaseActivity.CoinPurchaseItem[] coinPurchaseItems = new CoinPurchaseActivity.CoinPurchaseItem[] {
            new CoinPurchaseActivity.CoinPurchaseItem(300, 300, "com.talvoro.coin300"),
            new CoinPurchaseActivity.CoinPurchaseItem(500, 500, "com.talvoro.coin500"),
            new CoinPurchaseActivity.CoinPurchaseItem(1000, 1000, "com.talvoro.coin1000"),
            new CoinPurchaseActivity.CoinPurchaseItem(2050, 2000, "com.talvoro.coin2050"),
            new CoinPurchaseActivity.CoinPurchaseItem(3100, 3000, "com.talvoro.coin3100"),
            new CoinPurchaseActivity.CoinPurchaseItem(5200, 5000, "com.talvoro.coin5200"),
            new CoinPurchaseActivity.CoinPurchaseItem(10200, 9800, "com.talvoro.coin10200")
    };
}
