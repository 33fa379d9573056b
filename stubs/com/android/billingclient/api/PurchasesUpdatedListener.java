// Stand-in for the Google Play Billing client library (no Play Store here): told of the purchases that a billing flow made; null when none.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
