/*
 * Pairs a Play Purchase with the SkuProductType chosen by verifyPurchases; every other getter
 * reads through to the wrapped Purchase, so it shows Play's values.
 */
package com.garlevia.library.billing.models;

import com.garlevia.library.billing.enums.SkuProductType;
import com.android.billingclient.api.Purchase;

/**
 * A verified purchase of one product, and how the connector treats that product.
 */
public class PurchaseInfo {
    private final SkuProductType skuProductType;
    private final Purchase purchase;

    public PurchaseInfo(SkuProductType skuProductType, Purchase purchase) {
        this.skuProductType = skuProductType;
        this.purchase = purchase;
    }

    /**
     * Only the first product id, the same one verifyPurchases classified.
     */
    public String getProduct() {
        return purchase.getProducts().get(0);
    }

    public SkuProductType getSkuProductType() {
        return skuProductType;
    }

    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
