/*
 * An ImageButton that holds a checked flag and, while it is set, adds the platform checked state
 * to its drawable state so state-list drawables can show it; setChecked and toggle only rebuild
 * that state when the flag actually changes.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton implements Checkable {

	private static final int[] STATE_CHECKED = { android.R.attr.state_checked };

	private boolean mIsChecked;

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so mergeDrawableStates has room to append the checked state.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);

		if (mIsChecked) {
			mergeDrawableStates(state, STATE_CHECKED);
		}

		return state;
	}
	
	@Override
	public void setChecked(boolean checked) {
		if (mIsChecked != checked) {
			mIsChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
