package org.belbevio.WifiManager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One choice of the network icon picker. A click checks it; every change of the checked state is
 * told to the listener.
 */
public class NetIconButton extends CheckableImageButton {

	public interface CheckedListener {
		void onCheckedChanged(NetIconButton button, boolean checked);
	}

	private CheckedListener mListener;

	public NetIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(CheckedListener listener) {
		mListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		if (isChecked() != checked) {
			super.setChecked(checked);
			if (mListener != null) {
				mListener.onCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public boolean performClick() {
		setChecked(true);
		return super.performClick();
	}
}
