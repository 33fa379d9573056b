// Stand-in for Google Mobile Ads (no ad network here): an error that an ad reports.
package com.google.android.gms.ads;

/**
 * Carries only a message, while the library's AdError also has a code and a domain.
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
