// Stand-in for Google Mobile Ads (no ad network here): the state of one mediation adapter after initialisation.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
