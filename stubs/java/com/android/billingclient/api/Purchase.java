/* Stand-in for the Play Billing client (see BillingClient): no purchase is ever made. */
package com.android.billingclient.api;

import java.util.List;

/**
 * getSku gives null here, not Play Billing's product id.
 */
public class Purchase {

    private Purchase() {
    }

    public String getSku() {
        return null;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
