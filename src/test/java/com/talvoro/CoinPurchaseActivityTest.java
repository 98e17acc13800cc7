/*
 * Drives CoinPurchaseActivity's list of coin packs against ApiServer. IabHelper's test switch
 * decides whether billing reports the purchase as paid. Each test builds a fresh activity. The
 * @After step resets the switch and settles, so work still pending from one test finishes before
 * the next begins. Unpaid, the shop shows a failure toast and the balance stays 0; a paid second
 * pack is checked by the server and raises the balance to 500.
 */
package com.talvoro;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.talvoro.billing.IabHelper;
import com.talvoro.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {

    private CoinPurchaseActivity activity;
    private ListView packs;

    @Before
    public void openTheShop() {
        ApiServer.start();
        activity = Robolectric.buildActivity(CoinPurchaseActivity.class).setup().get();
        packs = (ListView) activity.findViewById(R.id.coinPurchaseList);
    }

    /** The coin history's request ends inside the test, not in the next one. */
    @After
    public void unpaid() {
        IabHelper.setPaidForTest(false);
        // Thirty settle rounds, each 20 ms of sleep plus 50 ms of looper time.
        for (int i = 0; i < 30; i++) settle();
    }

    private void buy(int position) {
        packs.performItemClick(packs.getChildAt(position), position, position);
        // Waits up to 200 settle rounds for any toast, the sign that billing answered.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) settle();
    }

    @Test
    public void billingAnswersUnpaidAndNoCoinsAreAdded() {
        assertEquals(Constants.purchaseItems.length, packs.getAdapter().getCount());
        // Each row's text comes from its item's toString, so the first pack reads as its coin
        // count and price.
        assertEquals("300コイン　¥300", packs.getAdapter().getItem(0).toString());

        buy(0);

        assertEquals("購入できませんでした。", ShadowToast.getTextOfLatestToast());
        assertEquals("保有コイン 0", ((android.widget.TextView) activity.findViewById(R.id.coinPurchaseCoins)).getText().toString());
    }

    @Test
    public void aPaidPurchaseIsVerifiedByTheServerAndTheBalanceGrows() {
        IabHelper.setPaidForTest(true);
        android.widget.TextView coins = (android.widget.TextView) activity.findViewById(R.id.coinPurchaseCoins);

        packs.performItemClick(packs.getChildAt(1), 1, 1);
        // Polls until the balance label no longer shows zero, which happens only after the
        // server's verification comes back.
        for (int i = 0; i < 200 && coins.getText().toString().equals("保有コイン 0"); i++) settle();

        assertEquals("保有コイン 500", coins.getText().toString());
    }
}
