/*
 * Wraps one process-wide FirebaseAnalytics instance. initialize must run once before any other
 * call, since the other methods use the tracker directly. Each log method builds a Bundle holding
 * the category and description under fixed keys and sends it under the event name.
 */
package com.pelsavik.easystudy.auxiliary.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper
{
    private static FirebaseAnalytics tracker;

    public static void initialize(Context context)
    {
        // A second call throws instead of replacing the tracker.
        if (tracker != null)
            throw new IllegalStateException("Extra call to initialize analytics trackers");

        tracker = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String event, String category, String description) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("event_description", description);
        tracker.logEvent(event, bundle);
    }

    // params holds key/value pairs one after another
    public static void logEventWithParams(String event, String category, String description, String[] params) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("event_description", description);

        // params must have an even length, since each step reads params[i + 1]; for example
        // {"a","1"} adds key a with value "1".
        for(int i = 0; i < params.length; i += 2) {
            bundle.putString(params[i], params[i + 1]);
        }

        tracker.logEvent(event, bundle);
    }

    public static void setCurrentScreen(Activity activity, String name)
    {
        tracker.setCurrentScreen(activity, name, null);
    }
}
