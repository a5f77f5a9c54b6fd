/*
 * An ImageView that implements Checkable by adding the platform's checked state to its drawable
 * state whenever it is checked, so state-list drawables and tints can show the checked look.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    
    private boolean mIsChecked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }
    
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room for the single checked
        // state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }
    
    @Override
    public void setChecked(boolean newChecked) {
        // The drawable state is refreshed only on an actual change.
        if (mIsChecked != newChecked) {
            mIsChecked = newChecked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

}
