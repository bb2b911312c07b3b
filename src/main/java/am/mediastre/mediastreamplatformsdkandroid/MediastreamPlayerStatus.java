/*
 * Queries for player mute state, playback position, duration and ad playback.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerStatus {
    boolean isPlayerVideoMuted();
    long getCurrentPosition();
    long getDuration();
    boolean isPlayingAd();
}
