// Stand-in for Google Mobile Ads (no ad network here): what an ad's response tells; every ad here comes from the one stand-in adapter.
package com.google.android.gms.ads;

public class ResponseInfo {
    public static final String STAND_IN_ADAPTER = "StandInAdapter";

    public String getMediationAdapterClassName() {
        return STAND_IN_ADAPTER;
    }
}
