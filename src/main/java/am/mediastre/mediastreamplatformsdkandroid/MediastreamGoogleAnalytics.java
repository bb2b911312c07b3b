/*
 * Gets the app's shared FirebaseAnalytics instance when constructed and, only when a non-null,
 * non-empty id is passed, sets that id as the analytics user id.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MediastreamGoogleAnalytics {
    private FirebaseAnalytics msFirebaseAnalytics;

    public MediastreamGoogleAnalytics(String googleAnalyticsID, Context context)
    {
        msFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if(googleAnalyticsID != null && !googleAnalyticsID.isEmpty()){
            msFirebaseAnalytics.setUserId(googleAnalyticsID);
        }
    }

}
