// Stand-in for Umeng's UMConfigure: no analytics service here, so set-up is written to the Android log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * The pushSecret argument is not used here, while the library uses it for push messaging.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init deviceType=" + deviceType);
    }
}
