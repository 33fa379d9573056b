// Stand-in for Google Mobile Ads (no ad network here): initialisation completes at once, with the stand-in adapter ready.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus ready = new AdapterStatus() {
            @Override
            public String getDescription() {
                return "Ready";
            }

            @Override
            public int getLatency() {
                return 0;
            }
        };
        // The listener runs before initialize returns, while the library calls it later, once its
        // adapters have started.
        listener.onInitializationComplete(() -> Collections.singletonMap(ResponseInfo.STAND_IN_ADAPTER, ready));
    }
}
