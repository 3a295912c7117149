/*
 * Serves as the app's Application object and creates analytics trackers lazily, keeping one per
 * TrackerName so every caller shares it.
 */
package eldelia.com.suedtirolverkehr;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's Application: hands out one analytics tracker per tracker name.
 */
public class AnalyticsActivity extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so two threads asking for the same new name cannot both create a tracker; the
     * tracker is named after the enum constant, such as APP_TRACKER.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }
}
