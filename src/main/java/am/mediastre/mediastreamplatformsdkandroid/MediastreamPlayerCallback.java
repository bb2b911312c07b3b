/*
 * Receives player events: playback changes, looping, entering and leaving fullscreen, and errors.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerCallback {
    void onPlay();
    void onPause();
    void onReady();
    void onEnd();
    void onLoop();
    void onFullScreen();
    void offFullScreen();
    void onError(Exception e);
}
