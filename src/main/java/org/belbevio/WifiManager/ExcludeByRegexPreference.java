/*
 * An edit-text preference holding one regular expression per line. Its dialog is inflated from a
 * layout with a help message and a container that receives the EditText. As text changes, the
 * lines are joined into one alternation, and the dialog's OK button is enabled only if that
 * alternation compiles case-insensitively. compileRegex applies the same joining for other code,
 * and setText shows the text as a single-line summary.
 */
package org.belbevio.WifiManager;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;

import java.util.regex.Pattern;

public class ExcludeByRegexPreference extends EditTextPreference implements TextWatcher {
	public ExcludeByRegexPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		// It is inflated with no parent; the dialog attaches the view later.
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.preference_dialog_exclude_by_regex, null);
		TextView text = (TextView) rootView.findViewById(R.id.exclude_by_regex_message);
		text.setText(R.string.exclude_by_regex_dialog_help);
		
		return rootView;
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		ViewGroup parent = (ViewGroup) dialogView.findViewById(R.id.exclude_by_regex_container);
		// If the layout lacks the container, the EditText is not added and no watcher is attached.
		if (parent != null) {
			parent.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The flag keeps the watcher from being attached more than once; the direct
			// afterTextChanged call validates whatever text is already present.
			if (!m_ListenerAdded) {
				m_ListenerAdded = true;
				
				editText.addTextChangedListener(this);
				afterTextChanged(editText.getText());
			}
		}
	}
	
	//
	// Utility
	//
	
	public static Pattern compileRegex(String regex) {
		// It returns null for empty input, for input with only blank lines, and for a pattern that
		// fails to compile, so callers must handle null.
		if (!TextUtils.isEmpty(regex)) {
			String full = joinRegexLines(regex);
			if (full != null && full.length() != 0) {
				try {
					return Pattern.compile(full, Pattern.CASE_INSENSITIVE);
				}
				catch (Exception x) {
				}
			}
		}
		return null;
	}
	
	private static String joinRegexLines(String regex) {
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
        splitter.setString(regex);
        
        StringBuilder builder = new StringBuilder();
        
        // Lines are trimmed and blank ones skipped, and each line gets its own group. For example,
        // "foo\n a|b \n\n" becomes "(foo)|(a|b)", so an alternation within one line stays scoped
        // to that line.
        for (String line: splitter) {
        	line = line.trim();
        	if (line.length() != 0) {
        		if (builder.length() == 0) {
        			builder.append('(');
        		}
        		else {
        			builder.append(")|(");
        		}
        		builder.append(line);
        	}
        }
        
        // Input made only of blank lines yields null instead of "()".
        if (builder.length() == 0) {
        	return null;
        }
        
        builder.append(')');
        return builder.toString();
	}
		
	//
	// setText()
	//
	
	@Override
    public void setText(String text) {
		super.setText(text);
		
		if (!TextUtils.isEmpty(text)) {
			// This changes only the summary: "a\n  b" displays as "a b", while the stored value
			// passed to super.setText keeps its line breaks.
			text = text.trim().replaceAll("\\s+", " ");
		}
		
        this.setSummary(text);
    }
	
	//
	// Dialog
	//
	
	private boolean m_ListenerAdded;
	private Button m_OkButton;
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		Dialog dlg = this.getDialog();
		
		if (dlg != null) {
			// android.R.id.button1 is the dialog's positive (OK) button.
			m_OkButton = (Button) dlg.findViewById(android.R.id.button1);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		boolean valid;
		
		// Null, empty and all-blank text count as valid, so a cleared field can still be saved.
		String text = s != null ? s.toString().trim() : "";
		
		if (text.length() != 0) {
			text = joinRegexLines(text);
			if (text != null && text.length() != 0) {
				Pattern pattern = null;
				
				try {
					pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
				}
				catch (Exception x) {
				}
				
				// This uses the same joining and flags as compileRegex, so a non-blank value is
				// accepted only if compileRegex would return a pattern for it.
				valid = pattern != null;
			}
			else {
				valid = true;
			}
		}
		else {
			valid = true;
		}
		
		// Until showDialog has found the button, validation has no visible effect.
		if (m_OkButton != null) {
			m_OkButton.setEnabled(valid);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
