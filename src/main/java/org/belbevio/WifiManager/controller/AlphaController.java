/*
 * Turns the transparency seek bar's progress into an alpha value and keeps the percent label
 * beside it in step. attach finds both views, registers itself as the bar's listener and fills the
 * label once; later progress changes refresh the label, while getAlphaValue reads the bar each
 * time it is called.
 */
package org.belbevio.WifiManager.controller;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.belbevio.WifiManager.R;

/**
 * The transparency seek bar of the widget configure screens and its percent label.
 */
public class AlphaController implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Each progress step is worth 16 alpha units, so progress 8 gives 128.
	 */
	private static final int ALPHA_SCALE = 0x10;

	private Activity mActivity;
	private TextView mAlphaLabel;
	private SeekBar mAlphaSeekBar;

	public static AlphaController attach(Activity activity) {
		AlphaController controller = new AlphaController();
		controller.mActivity = activity;
		controller.mAlphaLabel = (TextView) activity.findViewById(R.id.widget_alpha_label);
		controller.mAlphaSeekBar = (SeekBar) activity.findViewById(R.id.widget_alpha_seek);
		controller.mAlphaSeekBar.setOnSeekBarChangeListener(controller);
		// Fills the label for the starting progress, since no change event arrives until the bar
		// moves.
		controller.updateAlphaValue(controller.mAlphaSeekBar.getProgress());
		return controller;
	}

	/**
	 * Clamped to 0..255. Progress 16 gives 256, which is returned as 255.
	 */
	public int getAlphaValue() {
		// The fields are set only in attach, so an instance is usable only when it comes from
		// attach.
		int alpha = mAlphaSeekBar.getProgress() * ALPHA_SCALE;
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 255)
			alpha = 255;
		return alpha;
	}

	public void setEnabled(boolean enabled) {
		mAlphaLabel.setEnabled(enabled);
		mAlphaSeekBar.setEnabled(enabled);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateAlphaValue(progress);
	}

	private void updateAlphaValue(int progress) {
		int alpha = progress * ALPHA_SCALE;

		if (alpha < 0)
			alpha = 0;
		else if (alpha > 256)
			alpha = 256;

		// Gives a percent of 256, so progress 8 gives 128*100/256 = 50; clamping at 256 rather
		// than 255 makes a full bar read 100, where 255 would give 99.
		alpha = alpha * 100 / 256;

		mAlphaLabel.setText(
			mActivity.getString(R.string.widget_alpha_title, alpha));
	}
}
