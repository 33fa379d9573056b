/*
 * Receives everything a BillingConnector reports: product details and owned purchases after
 * connect, purchases from a billing flow, the outcome of each automatic consume or acknowledge,
 * and each error together with the connector that raised it.
 */
package com.garlevia.library.billing;

import androidx.annotation.NonNull;

import com.garlevia.library.billing.enums.ProductType;
import com.garlevia.library.billing.models.BillingResponse;
import com.garlevia.library.billing.models.PurchaseInfo;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * What a BillingConnector reports. Every call comes on the main thread.
 */
public interface BillingEventListener {
    /**
     * Gets the details Play returned; requested ids missing from the list get no entry and can't
     * be bought through purchase().
     */
    void onProductsFetched(@NonNull List<ProductDetails> productDetailsList);

    /**
     * The owned purchases of one product type, with verified signatures, fetched on connect.
     */
    void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases);

    /**
     * The purchases of a billing flow, with verified signatures, before they are consumed or
     * acknowledged.
     */
    void onProductsPurchased(@NonNull List<PurchaseInfo> purchases);

    void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase);

    void onPurchaseConsumed(@NonNull PurchaseInfo purchase);

    void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse response);
}
