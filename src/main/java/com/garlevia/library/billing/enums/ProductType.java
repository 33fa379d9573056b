/*
 * fetchPurchases maps each value to Play's product type string for its query.
 */
package com.garlevia.library.billing.enums;

/**
 * The Play product types: in-app products and subscriptions.
 */
public enum ProductType {
    INAPP,
    SUBS
}
