// Stand-in for the in-app billing service: every purchase answers unpaid, unless a test's own call has set paid.
// A paid purchase's token is the store's signature of product and order (HMAC-SHA256 under the store's key), which
// the stand-in server checks.
package com.talvoro.billing;

import android.app.Activity;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

    private static Purchase signed(String sku, String orderId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("billing-stand-in".getBytes("UTF-8"), "HmacSHA256"));
            byte[] signature = mac.doFinal((sku + ":" + orderId).getBytes("UTF-8"));
            return new Purchase(sku, orderId, android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        if (paidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "paid"),
                    signed(sku, UUID.randomUUID().toString()));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "unpaid"), null);
        }
    }
}
