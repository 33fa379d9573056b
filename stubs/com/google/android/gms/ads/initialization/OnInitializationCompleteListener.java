// Stand-in for Google Mobile Ads (no ad network here): told when initialisation has completed.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
