// Stand-in for Google Mobile Ads (no ad network here): the adapters' states after initialisation, by adapter class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
