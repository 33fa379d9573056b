/*
 * Immutable error report given to onBillingError; responseCode is 99 for errors found without a
 * Play answer.
 */
package com.garlevia.library.billing.models;

import com.garlevia.library.billing.enums.ErrorType;

/**
 * An error that the connector reports, with the Play response code and debug message behind it.
 */
public class BillingResponse {
    private final ErrorType errorType;
    private final String debugMessage;
    private final int responseCode;

    /**
     * Takes the message before the code, the reverse of BillingConnector.onError's arguments.
     */
    public BillingResponse(ErrorType errorType, String debugMessage, int responseCode) {
        this.errorType = errorType;
        this.debugMessage = debugMessage;
        this.responseCode = responseCode;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
