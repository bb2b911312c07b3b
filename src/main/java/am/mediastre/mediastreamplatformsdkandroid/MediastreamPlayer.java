/*
 * Builds one ExoPlayer per instance from a MediastreamPlayerConfig and renders it into a
 * SurfaceView that it adds to the given container. The media URI is either config.src as given or
 * a URL built from the config's fields. PlayerListener receives state changes on the player's
 * application looper. From there it updates the ready flag and the buffering count, forwards
 * events to the callback when one is set, and starts or stops the tracker's pings. Status readers
 * such as getCurrentPosition move their work onto that looper when called from another thread.
 * release undoes what the constructor set up.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Plays the config's media in a SurfaceView added to the container, reports the player's events to
 * the callback and starts the tracker's pings while playing.
 */
public class MediastreamPlayer implements MediastreamPlayerStatus {
    private Context context;
    private MediastreamPlayerConfig config;
    private FrameLayout container;
    private SurfaceView videoView;
    private DefaultBandwidthMeter bandwidthMeter;
    private ExoPlayer player;
    private Uri uri;
    private MediastreamPlayerTracker tracker;
    private MediastreamPlayerCallback callback;
    /**
     * A new random UUID for each player instance; tracking request paths carry it, for example
     * "/track/<session>/media/demo?".
     */
    private String sessionID = UUID.randomUUID().toString();
    /**
     * Non-null exactly while fullscreen, holding the windowed params so the same object can be put
     * back.
     */
    private ViewGroup.LayoutParams containerLayoutParams;
    /**
     * Makes onReady and setCanPlayDate happen once, at the first READY, and not again after each
     * rebuffer.
     */
    private boolean ready = false;
    /**
     * Written on the player's looper and read or cleared through the public methods; volatile
     * makes each write visible to other threads.
     */
    private volatile int waitingCount = 0;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container)
    {
        this.context = context;
        this.config = config;
        this.container = container;
        videoView = new SurfaceView(context);
        container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The meter is handed to the player so that its loads feed the estimate that getBandwidth
        // reads.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        player = new ExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).build();
        player.setVideoSurfaceView(videoView);
        MediaItem.Builder mediaItem = new MediaItem.Builder();
        // A src is used untouched and gets no MIME type, so ExoPlayer infers the format from the
        // URI.
        if(config.src != null) {
            uri = Uri.parse(config.src);
        } else {
            // Builds environment/type/id.format followed by the media query string, which starts
            // with "?sdk=true&dnt=true".
            uri = Uri.parse(config.environment + "/" + config.type + "/" + config.id + "." + config.videoFormat + config.getMediaQueryString());
            // DASH maps to MPD and MP4 to MP4; any other format is treated as HLS.
            if(config.videoFormat == MediastreamPlayerConfig.VideoFormat.DASH) {
                mediaItem.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if(config.videoFormat == MediastreamPlayerConfig.VideoFormat.MP4) {
                mediaItem.setMimeType(MimeTypes.APPLICATION_MP4);
            } else {
                mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
        }
        player.setMediaItem(mediaItem.setUri(uri).build());
        // Mute wins over volume, and a null mute counts as false; if neither is set, the player
        // keeps its default volume.
        if(config.mute != null && config.mute) {
            player.setVolume(0f);
        } else if(config.volume != null) {
            player.setVolume(config.volume);
        }
        player.setRepeatMode(config.loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // A null autoplay means the player waits for play().
        player.setPlayWhenReady(config.autoplay != null && config.autoplay);
        // The listener is attached before prepare so that the first state changes are caught.
        player.addListener(new PlayerListener());
        player.prepare();

        tracker = new MediastreamPlayerTracker(this, config);
        // No callback can be set yet at this point, so entering fullscreen here reports no
        // onFullScreen.
        if(config.initPlayerOnFullScreenMode) {
            setFullscreen(true);
        }
    }

    /**
     * Events that arrive while no callback is set are dropped, because every call site checks for
     * null.
     */
    public void setPlayerCallback(MediastreamPlayerCallback callback)
    {
        this.callback = callback;
    }

    public void play()
    {
        player.play();
    }

    public void pause()
    {
        player.pause();
    }

    public void setFullscreen(boolean fullscreen)
    {
        // Returns when the requested mode is already in effect, so repeated calls neither
        // overwrite the saved params nor fire the callback twice.
        if(fullscreen == (containerLayoutParams != null)) {
            return;
        }
        if(fullscreen) {
            containerLayoutParams = container.getLayoutParams();
            // The util builds params of the parent's own LayoutParams class; for a GridLayout
            // parent it throws IllegalArgumentException.
            container.setLayoutParams(MediastreamUtil.getLayoutParamsBasedOnParent(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if(callback != null) {
                callback.onFullScreen();
            }
        } else {
            // Restores the exact object that was saved, not a copy.
            container.setLayoutParams(containerLayoutParams);
            containerLayoutParams = null;
            if(callback != null) {
                callback.offFullScreen();
            }
        }
    }

    public void release()
    {
        // Stops the pings first, then frees the player, then removes the surface, leaving the
        // container with no children.
        tracker.stopTrackPing();
        player.release();
        container.removeView(videoView);
    }

    public String getUniqueID()
    {
        // Passes the environment plus "/" as the host that MediastreamInstallation asks for an id;
        // the id is then kept, so later calls return the same value.
        return MediastreamInstallation.id(context, config.environment + "/");
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public int getHeight()
    {
        Format format = getVideoFormat();
        // Returns 0 while no video format has been selected yet.
        return format == null ? 0 : format.height;
    }

    public int getBitrate()
    {
        Format format = getVideoFormat();
        return format == null ? 0 : format.bitrate;
    }

    private Format getVideoFormat()
    {
        return onPlayerThread(() -> player.getVideoFormat());
    }

    public long getBandwidth()
    {
        // Read straight from the meter, not on the player's thread.
        return bandwidthMeter.getBitrateEstimate();
    }

    public String getHostname()
    {
        return uri.getHost();
    }

    public int getWaitingCount()
    {
        // Counts entries into buffering, including the first load after prepare, since the last
        // clear.
        return waitingCount;
    }

    public void clearWaitingCount()
    {
        waitingCount = 0;
    }

    @Override
    public boolean isPlayerVideoMuted()
    {
        // True both after a mute and after a volume of 0.
        return player.getVolume() == 0f;
    }

    @Override
    public long getCurrentPosition()
    {
        return onPlayerThread(() -> player.getCurrentPosition());
    }

    @Override
    public long getDuration()
    {
        return onPlayerThread(() -> player.getDuration());
    }

    @Override
    public boolean isPlayingAd()
    {
        return player.isPlayingAd();
    }

    /**
     * ExoPlayer may only be read on its application thread, while the tracker reads from its timer
     * thread: there the reading is posted to the player's looper and awaited.
     */
    private <T> T onPlayerThread(Callable<T> reading)
    {
        try {
            // When already on the looper, runs the reading inline; posting and then waiting would
            // deadlock there, since the blocked caller is the thread that would run the task.
            if(Looper.myLooper() == player.getApplicationLooper()) {
                return reading.call();
            }
            FutureTask<T> task = new FutureTask<>(reading);
            new Handler(player.getApplicationLooper()).post(task);
            // Blocks until the looper has run the task; interruption and failures inside the
            // reading come out wrapped in a RuntimeException.
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private class PlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state)
        {
            if(state == Player.STATE_BUFFERING) {
                // Each move into BUFFERING counts, whether at start, after a seek or on a stall.
                waitingCount++;
            } else if(state == Player.STATE_READY && !ready) {
                ready = true;
                tracker.setCanPlayDate(new Date());
                if(callback != null) {
                    callback.onReady();
                }
            } else if(state == Player.STATE_ENDED && callback != null) {
                // With REPEAT_MODE_ONE the player repeats instead of reaching ENDED, so a looping
                // source never reports onEnd.
                callback.onEnd();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying)
        {
            if(isPlaying) {
                if(callback != null) {
                    callback.onPlay();
                }
                tracker.startTrackPing();
            } else {
                tracker.stopTrackPing();
                // Stopping because playback ended reports no onPause, so a run ends with "end"
                // rather than "pause", "end".
                if(player.getPlaybackState() != Player.STATE_ENDED && callback != null) {
                    callback.onPause();
                }
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason)
        {
            // Only repeats of the same item count as a loop; other transition reasons are ignored.
            if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && callback != null) {
                callback.onLoop();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error)
        {
            // Pings stop before the error is reported.
            tracker.stopTrackPing();
            if(callback != null) {
                callback.onError(error);
            }
        }
    }
}
