package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores an int: android:entries names the choices and android:entryValues
 * an integer-array of their values. The change listener gets the new value as an Integer.
 */
public class IntegerListPreference extends DialogPreference {
	private CharSequence[] mEntries;
	private int[] mValues;
	private int mValue;
	private int mClickedIndex = -1;

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The attribute ids must be in ascending order; entries comes before entryValues.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.entries, android.R.attr.entryValues });
		mEntries = a.getTextArray(0);
		mValues = context.getResources().getIntArray(a.getResourceId(1, 0));
		a.recycle();
	}

	private int indexOfValue(int value) {
		for (int i = 0; i < mValues.length; i++) {
			if (mValues[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public int getIntValue() {
		return mValue;
	}

	public void setIntValue(int value) {
		mValue = value;
		persistInt(value);
		notifyChanged();
	}

	/**
	 * The entry shown for the current value, or null when the value is not among the choices.
	 */
	public CharSequence getValueSummary() {
		int index = indexOfValue(mValue);
		return (index >= 0 && index < mEntries.length ? mEntries[index] : null);
	}

	/**
	 * With no summary of its own, the preference shows its current entry; setIntValue redraws it.
	 */
	@Override
	public CharSequence getSummary() {
		CharSequence summary = super.getSummary();
		return (summary != null ? summary : getValueSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		setIntValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// A tap on a choice closes the dialog, so there is no OK button.
		builder.setSingleChoiceItems(mEntries, indexOfValue(mValue), new PreferenceDialogClickListener(this));
		builder.setPositiveButton(null, null);
	}

	/**
	 * Choices come with their index (0 or more), the buttons with their negative codes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0) {
			mClickedIndex = which;
			super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
		}
		else {
			super.onClick(dialog, which);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && mClickedIndex >= 0 && mClickedIndex < mValues.length) {
			int value = mValues[mClickedIndex];
			if (callChangeListener(Integer.valueOf(value))) {
				setIntValue(value);
			}
		}
		mClickedIndex = -1;
	}
}
