/*
 * Edits a preference whose value is a list of regular expressions, one per line. toAlternation
 * joins the non-blank lines into one alternation, and compilePattern compiles it
 * case-insensitively for other code through getPattern. While the dialog is open, the positive
 * button is disabled whenever the typed text fails to compile. The summary shows the text with
 * whitespace collapsed, or a default from the XML attributes when the text is blank.
 */
package org.belbevio.WifiManager;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

public class RegexPreference extends EditTextPreference implements TextWatcher {
	private String defaultSummary;
	private Button positiveButton;
	/**
	 * Ensures the watcher is added to the EditText only once, even when a new dialog view is built
	 * for each dialog.
	 */
	private boolean textWatcherAdded;

	public RegexPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RegexPreference);
		// The default summary comes from the first attribute in the RegexPreference styleable. It
		// is shown whenever the text is blank.
		this.defaultSummary = a.getString(0);
		a.recycle();
	}

	/**
	 * Returns null when the key is missing, when the value is blank, or when it does not compile.
	 */
	public static Pattern getPattern(SharedPreferences prefs, String key) {
		return compilePattern(prefs.getString(key, null));
	}

	private void updateSummary(String text) {
		if (!TextUtils.isEmpty(text)) {
			text = text.trim();
			if (!TextUtils.isEmpty(text)) {
				// Newlines and runs of whitespace become single spaces, so a multi-line list reads
				// as one summary line.
				setSummary(text.replaceAll("\\s+", " "));
				return;
			}
		}
		setSummary(this.defaultSummary);
	}

	/**
	 * Compile errors are swallowed and give null, so callers must treat null as "no filter".
	 */
	private static Pattern compilePattern(String text) {
		if (!TextUtils.isEmpty(text)) {
			text = text.trim();
			if (!TextUtils.isEmpty(text)) {
				text = toAlternation(text);
				if (!TextUtils.isEmpty(text)) {
					try {
						return Pattern.compile(text, Pattern.CASE_INSENSITIVE);
					}
					catch (Exception x) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * For example, "a\n\n b " gives "(a)|(b)". Input made only of blank lines gives null. Wrapping
	 * each line in its own group keeps a "|" inside a line from mixing with its neighbours.
	 */
	private static String toAlternation(String text) {
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
		sp.setString(text);

		StringBuilder sb = new StringBuilder();
		for (String cur : sp) {
			cur = cur.trim();
			if (cur.length() != 0) {
				if (sb.length() == 0) {
					sb.append("(");
				}
				else {
					sb.append(")|(");
				}
				sb.append(cur);
			}
		}

		if (sb.length() != 0) {
			sb.append(")");
			return sb.toString();
		}

		return null;
	}

	public void afterTextChanged(Editable s) {
		String text = (s != null ? s.toString().trim() : "");

		boolean enable = true;

		// Blank text leaves the button enabled, because saving it just clears the filter.
		if (text.length() != 0) {
			String pattern = toAlternation(text);
			if (pattern == null || pattern.length() == 0) {
				enable = true;
			}
			else {
				try {
					enable = (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) != null);
				}
				catch (Exception e) {
					enable = false;
				}
			}
		}

		if (this.positiveButton != null) {
			this.positiveButton.setEnabled(enable);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		updateSummary(text);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		return inflater.inflate(R.layout.preference_dialog_by_regex, null);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.regex_container);
		if (container != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			container.addView(editText, lp);
			if (!this.textWatcherAdded) {
				this.textWatcherAdded = true;
				editText.addTextChangedListener(this);
				// Validates the text already present, so the button state does not wait for the
				// first keystroke.
				this.afterTextChanged(editText.getText());
			}
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Refreshes the summary each time the row's view is built, so it matches the stored text.
		updateSummary(getText());
		return super.onCreateView(parent);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Dialog dialog = getDialog();
		if (dialog != null) {
			// android.R.id.button1 is the dialog's positive button. It is kept so afterTextChanged
			// can enable or disable it.
			this.positiveButton = (Button) dialog.findViewById(android.R.id.button1);
		}
	}

}
