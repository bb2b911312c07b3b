/*
 * Checks that MediastreamGoogleAnalytics sets a non-empty id as the Firebase user id, while an
 * empty or null id leaves the earlier one in place.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamGoogleAnalyticsTest {
    @Test
    public void onlyAGivenIdReachesFirebase() {
        Context context = RuntimeEnvironment.getApplication();
        new MediastreamGoogleAnalytics("UA-1", context);
        assertEquals("UA-1", FirebaseAnalytics.getInstance(context).userId);
        // FirebaseAnalytics keeps one instance per application, so the value read below still
        // holds "UA-1" unless one of these calls overwrote it.
        new MediastreamGoogleAnalytics("", context);
        new MediastreamGoogleAnalytics(null, context);
        assertEquals("UA-1", FirebaseAnalytics.getInstance(context).userId);
    }
}
