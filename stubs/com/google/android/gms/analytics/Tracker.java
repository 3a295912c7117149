/*
 * Stand-in for the analytics tracker of Google Play services: it adds the current screen name to
 * each hit and writes the hit to the log instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", mScreenName);
        Log.i("Analytics", mTrackingId + " " + hit);
    }
}
