/*
 * Checks the query strings that MediastreamPlayerConfig builds for media and ad requests: which
 * optional fields add a parameter, and in what order.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {
    @Test
    public void mediaQueryStringAddsOnlyWhatIsSet() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?sdk=true&dnt=true", config.getMediaQueryString());
        config.accessToken = "t";
        config.customerID = "c1";
        config.maxProfile = "720";
        config.dvr = true;
        config.windowDvr = 60;
        // access_token, c and max_profile follow the fixed prefix in that order; dvr alone adds
        // nothing while the type is not LIVE.
        String all = "?sdk=true&dnt=true&access_token=t&c=c1&max_profile=720";
        assertEquals(all, config.getMediaQueryString());
        // dvrOffset appears only when the type is LIVE, dvr is true and windowDvr is non-zero; the
        // next two cases each drop one condition.
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        assertEquals(all + "&dvrOffset=60", config.getMediaQueryString());
        config.windowDvr = 0;
        assertEquals(all, config.getMediaQueryString());
        config.windowDvr = 60;
        config.dvr = false;
        assertEquals(all, config.getMediaQueryString());
    }

    @Test
    public void adQueryStringKeepsInsertionOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());
        // Attributes are appended in insertion order, not sorted, so b comes before a.
        config.addAdCustomAttribute("b", "2");
        config.addAdCustomAttribute("a", "1");
        assertEquals("?mobile=true&b=2&a=1", config.getAdQueryString());
    }
}
