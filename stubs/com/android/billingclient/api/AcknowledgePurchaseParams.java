// Stand-in for the Google Play Billing client library (no Play Store here): the purchase to acknowledge, by its token.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The token is dropped here; Play's builder keeps it.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
