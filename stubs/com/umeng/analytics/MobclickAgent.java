// Stand-in for Umeng's MobclickAgent: no analytics service here, so each event is written to the
// Android log under this class's name, with its label or attributes.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /**
     * Only AUTO exists here, while the library's PageMode also has manual and legacy modes.
     */
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "setPageCollectionMode " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, eventId + " " + map);
    }
}
