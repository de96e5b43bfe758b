/* Stand-in for the Play Billing client (see BillingClient). */
package com.android.billingclient.api;

/**
 * The builder drops sku and type, unlike Play Billing, which keeps them.
 */
public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
