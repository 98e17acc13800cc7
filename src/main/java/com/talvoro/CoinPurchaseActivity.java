package com.talvoro;

/**
 * The coin shop: the coin packs of Constants.purchaseItems.
 */
public class CoinPurchaseActivity extends BaseActivity {

    /** A coin pack: the coins it gives, its price in yen and its store product id. */
    public static class CoinPurchaseItem {
        public final int coinCount;
        public final int price;
        public final String productId;

        public CoinPurchaseItem(int coinCount, int price, String productId) {
            this.coinCount = coinCount;
            this.price = price;
            this.productId = productId;
        }
    }
}
