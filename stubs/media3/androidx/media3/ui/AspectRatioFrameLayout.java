// Stand-in for androidx.media3 (no registry here serves it): AspectRatioFrameLayout (no frames, so only the resize modes).
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_FILL = 3, RESIZE_MODE_ZOOM = 4;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
