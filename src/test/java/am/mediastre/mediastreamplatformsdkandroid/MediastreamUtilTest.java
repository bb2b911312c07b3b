/*
 * Checks that MediastreamUtil.getLayoutParamsBasedOnParent returns params of the parent's own
 * LayoutParams class with the given width and height, and that a GridLayout parent is rejected
 * with IllegalArgumentException.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view is attached before the call because the params depend on its parent.
     */
    private View childOf(ViewGroup parent) {
        View view = new View(context);
        parent.addView(view);
        return view;
    }

    private void assertParams(ViewGroup parent, Class<?> type) {
        // Width 1 and height 2 are distinct, so a swap of the two would show.
        ViewGroup.LayoutParams params = MediastreamUtil.getLayoutParamsBasedOnParent(childOf(parent), 1, 2);
        assertEquals(type, params.getClass());
        assertEquals(1, params.width);
        assertEquals(2, params.height);
    }

    @Test
    public void layoutParamsFollowTheParent() {
        assertParams(new FrameLayout(context), FrameLayout.LayoutParams.class);
        assertParams(new RelativeLayout(context), RelativeLayout.LayoutParams.class);
        assertParams(new LinearLayout(context), LinearLayout.LayoutParams.class);
        // A GridLayout is not one of the parents the util handles.
        View inGrid = childOf(new GridLayout(context));
        assertThrows(IllegalArgumentException.class, () -> MediastreamUtil.getLayoutParamsBasedOnParent(inGrid, 1, 2));
    }
}
