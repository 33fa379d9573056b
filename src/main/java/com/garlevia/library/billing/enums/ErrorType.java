/*
 * fromResponseCode returns only the first eleven values; the five after the marker comment are
 * passed in directly by BillingConnector, mostly with its own code 99, though PURCHASE_LIST_NULL
 * and PURCHASED_ERROR carry Play's code.
 */
package com.garlevia.library.billing.enums;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * The Play response codes that are errors, and the connector's own errors.
 */
public enum ErrorType {
    SERVICE_DISCONNECTED,
    FEATURE_NOT_SUPPORTED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    USER_CANCELED,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED,
    NETWORK_ERROR,
    // The connector's own errors.
    CLIENT_NOT_READY,
    PRODUCT_NOT_EXIST,
    INVALID_SIGNATURE,
    PURCHASE_LIST_NULL,
    /**
     * Covers both a failed consume and a failed acknowledge.
     */
    PURCHASED_ERROR;

    /**
     * The error of a Play response code other than OK; a code Play has not defined is an ERROR.
     */
    public static ErrorType fromResponseCode(int responseCode) {
        // OK has no case and falls to ERROR, so callers must test for OK first, as succeeded does;
        // any code with no case, such as 99, also gives ERROR.
        switch (responseCode) {
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return SERVICE_DISCONNECTED;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return FEATURE_NOT_SUPPORTED;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return SERVICE_UNAVAILABLE;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return BILLING_UNAVAILABLE;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return ITEM_UNAVAILABLE;
            case BillingResponseCode.DEVELOPER_ERROR:
                return DEVELOPER_ERROR;
            case BillingResponseCode.USER_CANCELED:
                return USER_CANCELED;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return ITEM_ALREADY_OWNED;
            case BillingResponseCode.ITEM_NOT_OWNED:
                return ITEM_NOT_OWNED;
            case BillingResponseCode.NETWORK_ERROR:
                return NETWORK_ERROR;
            default:
                return ERROR;
        }
    }
}
