/*
 * Records one coin history entry: a title, a coin count, a date and an expiry string. The three
 * nested subclasses add no fields; only the runtime type marks an entry as a purchase, a bonus or
 * a use. CoinItemAdapter checks that type to decide whether to show the expiry.
 */
package com.talvoro.item;

public class CoinItem {
    public String title;
    public int coins;
    public String date;
    public String expiry;

    public CoinItem(String title, int coins, String date, String expiry) {
        this.title = title;
        this.coins = coins;
        this.date = date;
        this.expiry = expiry;
    }

    public static class PurchaseCoinItem extends CoinItem {
        public PurchaseCoinItem(String title, int coins, String date, String expiry) {
            super(title, coins, date, expiry);
        }
    }

    public static class BonusCoinItem extends CoinItem {
        public BonusCoinItem(String title, int coins, String date, String expiry) {
            super(title, coins, date, expiry);
        }
    }

    public static class UsedCoinItem extends CoinItem {
        public UsedCoinItem(String title, int coins, String date, String expiry) {
            super(title, coins, date, expiry);
        }
    }
}
