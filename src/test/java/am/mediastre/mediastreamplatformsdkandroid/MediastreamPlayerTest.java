/*
 * Runs MediastreamPlayer under Robolectric against the VideoPlatform server and the media files of
 * the test resources, recording each callback in a list. Tests wait by idling the main looper,
 * where the player's events arrive. They check the order of events, the fullscreen layout swap,
 * looping and errors, and the tracking requests the server receives for media played by id.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import example.videohost.VideoPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {
    /**
     * Callback names in the order they fired, so a test can compare whole sequences.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;
    private MediastreamPlayer player;

    @Before
    public void setUp() throws Exception {
        VideoPlatform.start();
        // The tracked list is static and shared, so it is cleared before each test.
        VideoPlatform.tracked.clear();
        // Stand-in for the device's H.264 decoder, without which ExoPlayer selects no video track.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Registers a decoder with that name whose processing function copies each input buffer to
        // the output unchanged.
        ShadowMediaCodec.addDecoder("avc.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** As the README's example: the container sits in a LinearLayout of an Activity. */
    private void startPlayer(MediastreamPlayerConfig config) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        container = new FrameLayout(activity);
        // The LinearLayout parent makes the fullscreen params LinearLayout.LayoutParams, and 320
        // by 180 is the windowed size.
        layout.addView(container, new LinearLayout.LayoutParams(320, 180));
        activity.setContentView(layout);
        player = new MediastreamPlayer(activity, config, container);
        player.setPlayerCallback(new MediastreamPlayerCallback() {
            public void onPlay() { events.add("play"); }
            public void onPause() { events.add("pause"); }
            public void onReady() { events.add("ready"); }
            public void onEnd() { events.add("end"); }
            public void onLoop() { events.add("loop"); }
            public void onFullScreen() { events.add("fullscreen"); }
            public void offFullScreen() { events.add("windowed"); }
            public void onError(Exception e) { events.add("error"); }
        });
    }

    /**
     * A src that points at a file of the test resources, so no platform URL is built.
     */
    private static MediastreamPlayerConfig source(String name) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = MediastreamPlayerTest.class.getResource("/media/").toString() + name;
        return config;
    }

    /**
     * Up to 2000 rounds of idling the main looper 10 ms and sleeping 2 ms so that the playback
     * thread can progress; it fails if the condition is still false after that.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Map<String, String> query(String request) {
        Map<String, String> values = new HashMap<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            // The key is the text before the first '='; the value is everything after it, for
            // example "a=b=c" gives a and "b=c".
            values.put(pair.split("=")[0], pair.split("=", 2)[1]);
        }
        return values;
    }

    @Test
    public void playsPausesAndEndsWithoutTrackingACustomSource() throws Exception {
        startPlayer(source("demo.mp4"));
        runUntil(() -> events.contains("ready"));
        player.play();
        runUntil(() -> events.contains("play"));
        // The height of demo.mp4's selected video track, read through the player's looper.
        assertEquals(48, player.getHeight());
        player.pause();
        runUntil(() -> events.contains("pause"));
        player.play();
        runUntil(() -> events.contains("end"));
        // The pause after the end is missing because onPause is skipped once playback has ended.
        assertEquals(List.of("ready", "play", "pause", "play", "end"), events);
        // Media played from a src sends no tracking request.
        assertTrue(VideoPlatform.tracked.isEmpty());
        player.release();
        // The SurfaceView was the container's only child.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void fullscreenFillsTheParentAndRestores() {
        startPlayer(source("demo.mp4"));
        ViewGroup.LayoutParams windowed = container.getLayoutParams();
        player.setFullscreen(true);
        ViewGroup.LayoutParams full = container.getLayoutParams();
        assertTrue(full instanceof LinearLayout.LayoutParams);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.height);
        player.setFullscreen(false);
        // The saved object itself comes back.
        assertSame(windowed, container.getLayoutParams());
        assertEquals(List.of("fullscreen", "windowed"), events);
    }

    @Test
    public void loopRepeatsAndAMissingFileFails() throws Exception {
        MediastreamPlayerConfig config = source("demo.mp4");
        config.loop = true;
        config.autoplay = true;
        startPlayer(config);
        // With loop set, reaching the end repeats the item and fires onLoop instead of onEnd.
        runUntil(() -> events.contains("loop"));
        assertFalse(events.contains("end"));
        player.release();
        // The file is not in the resources, so loading fails and onError fires.
        startPlayer(source("missing.mp4"));
        runUntil(() -> events.contains("error"));
    }

    @Test
    public void mediaByIdIsPlayedAndTracked() throws Exception {
        // No src is set, so the URL is built from the config and served by VideoPlatform.
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "demo";
        config.accountID = "account";
        config.customerID = "customer";
        startPlayer(config);
        runUntil(() -> events.contains("ready"));
        player.play();
        // Playing yields two requests: one under /track/ and one under /s/track/.
        runUntil(() -> VideoPlatform.tracked.size() == 2);
        String session = player.getSessionID();
        assertTrue(VideoPlatform.tracked.get(0).startsWith("/track/" + session + "/media/demo?"));
        assertTrue(VideoPlatform.tracked.get(1).startsWith("/s/track/" + session + "/media/demo?"));
        for (String request : VideoPlatform.tracked) {
            Map<String, String> values = query(request);
            // The keys are taken as they stand: the account and customer from the config, the
            // session id, the video height, the installation id, and fixed values of 200000 and
            // 30.
            assertEquals("account", values.get("LE"));
            assertEquals("customer", values.get("YB"));
            assertEquals(session, values.get("Wo"));
            assertEquals("48", values.get("VH"));
            assertEquals("200000", values.get("cP"));
            // The installation id is cached, so asking again gives the same value the player sent.
            assertEquals(MediastreamInstallation.id(activity, config.environment + "/"), values.get("iG"));
            assertEquals("30", values.get("jE"));
            assertTrue(values.containsKey("Vv"));
            assertTrue(values.containsKey("Du"));
        }
        player.pause();
        runUntil(() -> events.contains("pause"));
        player.play();
        runUntil(() -> VideoPlatform.tracked.size() == 3);
        assertTrue(VideoPlatform.tracked.get(2).startsWith("/track/" + session + "/media/demo?"));
        // Resuming sends a single /track/ request without Du, which the first two requests
        // carried.
        assertFalse(query(VideoPlatform.tracked.get(2)).containsKey("Du"));
        player.release();
    }

    @Test
    public void liveIsTrackedUnderLive() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "demo";
        // A LIVE type puts "live" in the tracking path where media played by id has "media".
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.autoplay = true;
        startPlayer(config);
        // Autoplay starts playback without calling play().
        runUntil(() -> VideoPlatform.tracked.size() == 2);
        assertTrue(VideoPlatform.tracked.get(0).startsWith("/track/" + player.getSessionID() + "/live/demo?"));
        player.release();
    }
}
