package am.mediastre.mediastreamplatformsdkandroid;

import android.widget.ImageView;

/**
 * Single callback that hands over the thumbnail ImageView once it is ready.
 */
public interface MediastreamThumbListener {
    void onThumbImageViewReady(ImageView imageView);
}
