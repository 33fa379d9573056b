/*
 * Picked by verifyPurchases: consumable ids first, then by query type.
 */
package com.garlevia.library.billing.enums;

/**
 * How the connector treats a purchased product: consumables are consumed, the others acknowledged.
 */
public enum SkuProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
