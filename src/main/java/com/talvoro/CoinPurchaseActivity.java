package com.talvoro;

/**
 * コイン購入画面
 */
public class CoinPurchaseActivity extends BaseActivity {

    /**
     * 購入できるコインの商品
     */
    public static class CoinPurchaseItem {
        public final int coins;
        public final int price;
        public final String sku;

        public CoinPurchaseItem(int coins, int price, String sku) {
            this.coins = coins;
            this.price = price;
            this.sku = sku;
        }
    }
}
