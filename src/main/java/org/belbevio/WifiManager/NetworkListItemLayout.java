/*
 * A list row layout that pins its signal toggle child to the right edge after normal layout, and
 * can swap its background for a solid color and back.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class NetworkListItemLayout extends RelativeLayout {
    private Drawable mSaveBackground;
    public View mSignalToggleView;
    private int mOpaqueColor;

    public NetworkListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the background from the inflated attributes so setForceOpaque(0) can restore it.
        mSaveBackground = getBackground();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSignalToggleView = findViewById(R.id.wifi_item_signal_toggle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mSignalToggleView != null) {
            int w = mSignalToggleView.getMeasuredWidth();

            // Runs after RelativeLayout has placed the children. The toggle is moved flush to the
            // row's right edge at its measured width and spans the full row height, in coordinates
            // relative to this layout.
            mSignalToggleView.layout(r - l - w, 0, r - l, b - t);
        }
    }

    /**
     * A color of 0 restores the saved background, and any other value paints a solid color.
     * Repeating the current color does nothing. Since mOpaqueColor starts at 0, a first call with
     * 0 leaves the background untouched.
     */
    public void setForceOpaque(int color) {
        if (mOpaqueColor != color) {
            mOpaqueColor = color;
            CrashLogger.logInfo("NetworkList", "setForceOpaque %d %d", System.identityHashCode(this), color);

            if (mOpaqueColor != 0) {
                setBackgroundColor(mOpaqueColor);
            }
            else {
                setBackgroundDrawable(mSaveBackground);
            }
        }
    }
}
