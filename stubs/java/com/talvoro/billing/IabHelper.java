// Stand-in for the in-app billing service: every purchase answers unpaid, unless a test's own call has set paid.
package com.talvoro.billing;

import android.app.Activity;

import java.util.UUID;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static boolean paidForTest;

    /** A completed purchase: the product, the store's order id and its purchase token. */
    public static class Purchase {
        public final String sku;
        public final String orderId;
        public final String token;

        Purchase(String sku, String orderId, String token) {
            this.sku = sku;
            this.orderId = orderId;
            this.token = token;
        }
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Only tests call this. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        if (paidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "paid"),
                    new Purchase(sku, UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "unpaid"), null);
        }
    }
}
