/*
 * Builds LayoutParams of the class that matches a view's parent layout, so a width and height can
 * be applied to a view inside a FrameLayout, RelativeLayout or LinearLayout.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MediastreamUtil {
    public static ViewGroup.LayoutParams getLayoutParamsBasedOnParent(View view, int width, int height)
            throws IllegalArgumentException {
        ViewParent parent = view.getParent();
        // instanceof also matches subclasses, so a parent ScrollView, which extends FrameLayout,
        // gets FrameLayout params.
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(width, height);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(width, height);
        }
        // Also reached when the view has no parent, because instanceof is false for null.
        throw new IllegalArgumentException("The PARENT of a FrameLayout container used by the MediastreamSDK must be a LinearLayout, FrameLayout, or RelativeLayout. Please ensure that the container is inside one of these three supported view groups.");
    }
}
