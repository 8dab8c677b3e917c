package com.beltavio.interactivediamonds;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * A singleton for creating and storing Google Analytics trackers for use in the app.
 */
public final class TrackerManager {
    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static TrackerManager instance;

    // Target which helps decide which property to use for analytics data.
    public enum Target {
        APP,
    }

    // Application context.
    private final Context appContext;

    // Maps tracker keys to tracker instances.
    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();

    // Private constructor prevents instantiation.
    private TrackerManager(Context context) {
        // Only the application context is held, so no activity is kept alive by the singleton.
        appContext = context.getApplicationContext();
    }

    /**
     * Gets a tracker, creating it if it does not already exist.
     */
    public synchronized Tracker getTracker(Target target) {
        // One tracker per target is cached. synchronized stops two callers from creating two
        // trackers for the same target.
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    // Reached only if a Target value is added without a matching case here.
                    throw new IllegalArgumentException(
                            "Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }

    public static synchronized TrackerManager getInstance(Context context) {
        // Only the first caller's context is used; contexts from later calls are ignored.
        if (instance == null) {
            instance = new TrackerManager(context);
        }
        return instance;
    }
}
