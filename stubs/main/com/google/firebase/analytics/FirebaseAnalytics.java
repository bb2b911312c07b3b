/*
 * Stand-in for Firebase Analytics, which no registry here serves: one instance per application,
 * keeping the user id that it is given and sending nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> INSTANCES = new WeakHashMap<>();

    /** The id last given to setUserId, for a test to read. */
    public String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), c -> new FirebaseAnalytics());
    }

    public void setUserId(String id) {
        userId = id;
    }
}
