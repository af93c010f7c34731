/*
 * Phone-number input that formats typed characters by a pattern whose spaces mark separators;
 * every other pattern character is a slot. It also shows the unfilled rest of the pattern as a
 * hint in patternView. On each change, the text watcher reformats the text and writes it back with
 * itself detached. It then moves the cursor and refreshes the hint. setPattern stores the pattern
 * and reruns the watcher; with an empty pattern the watcher does nothing.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public class PhoneEditLayout extends FrameLayout {

	public HelveticaEditText editText;
	private TextView patternView;
	private HelveticaEditText fakeEditText;
	private TextWatcher textWatcher;

	public PhoneEditLayout(Context context) {
		super(context);
		init(context);
	}

	public PhoneEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhoneEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private String pattern;

	public void setPattern(final String pattern) {
		this.pattern = pattern;
		if (TextUtils.isEmpty(pattern)) patternView.setText("");
		// Passing start 0 and before 0 skips the backspace-over-separator branch.
		textWatcher.onTextChanged(editText.getText().toString(), 0, 0, 0);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_phone_edit_layout, this);
		editText = (HelveticaEditText) findViewById(R.id.edit);
		patternView = (TextView) findViewById(R.id.pattern);
		fakeEditText = (HelveticaEditText) findViewById(R.id.fake_edit);
		editText.requestFocus();
		editText.setOnFocusChangeListener(PhoneEditLayout::onFocusChanged);
		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (TextUtils.isEmpty(pattern)) return;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(pattern)) return;

				// Text longer than the pattern is not reformatted; only the hint is refreshed,
				// showing the text itself.
				if (s.toString().length() > pattern.length()) {
					refreshHint(s.toString(), pattern);
					return;
				}

				String deletedString = s.toString();
				int shiftCurs = 0;
				// A single-character deletion at a separator position also blanks the character
				// before it, so one more character goes. Example: pattern "999 999", deleting the
				// space in "123 456" leaves "12 456", which formats to "124 56".
				if (start < pattern.length() && pattern.charAt(start) == ' ' && before == 1) {
					if (start > 0) {
						StringBuilder sb = new StringBuilder(deletedString);
						sb.setCharAt(start - 1, ' ');
						deletedString = sb.toString();
						shiftCurs = -1;
					}
				}

				String patternedString = applyPattern(deletedString, pattern);

				// The cursor moves right one if formatting lengthened the text, left one if a
				// trailing space was trimmed, plus any backspace shift.
				int cursorPosition = editText.getSelectionStart();
				if (patternedString.length() > deletedString.length()) cursorPosition++;
				if (deletedString.endsWith(" ") && !patternedString.endsWith(" ")) cursorPosition--;
				cursorPosition += shiftCurs;

				// Detaching first keeps the programmatic setText from re-entering this watcher.
				removeTextWatcher(textWatcher);
				editText.setText(patternedString);
				addTextWatcher(textWatcher);
				refreshHint(patternedString, pattern);

				// A cursor outside the new text makes setSelection throw; the exception is printed
				// and the cursor is not moved.
				try {
					setSelection(cursorPosition);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(pattern)) return;
			}
		};

		editText.addTextChangedListener(textWatcher);
	}

	public final void addTextWatcher(TextWatcher textWatcher) {
		editText.addTextChangedListener(textWatcher);
	}

	public void setSelection(int i) {
		editText.setSelection(i);
	}

	public final void removeTextWatcher(TextWatcher textWatcher) {
		editText.removeTextChangedListener(textWatcher);
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	public CharSequence getText() {
		return editText.getText();
	}

	public HelveticaEditText getEditText() {
		return editText;
	}

	private void refreshHint(final String string, String pattern) {
		// Text at least as long as the pattern is shown whole in white. Shorter text gets the rest
		// of the pattern appended, with only the typed part white, e.g. "12" with "999 999" shows
		// "12" followed by "9 999".
		if (string.length() >= pattern.length()) {
			SpannableString spannableString = new SpannableString(string);
			spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length(),
			  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			new StringBuilder("refreshHint=").append((Object) spannableString);
			patternView.setText(spannableString);
		} else {
			String hint = string + pattern.substring(string.length());
			SpannableString spannableString = new SpannableString(hint);
			spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length(),
			  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			new StringBuilder("refreshHint=").append((Object) spannableString);
			patternView.setText(spannableString);
		}

	}

	/**
	 * Removes spaces, then walks the pattern, writing a space at each pattern space and the next
	 * character at each other slot until the characters run out. Leftover characters are appended
	 * unformatted. Trimming drops a trailing separator, e.g. "12" with "99 999" gives "12".
	 */
	private String applyPattern(final String withoutPhoneNumber, String pattern) {
		StringBuilder builder = new StringBuilder();
		String withoutSpaces = withoutPhoneNumber.replaceAll(" ", "");
		int withoutPhoneNumberPoss = 0;
		for (int i = 0; i < pattern.length(); i++) {
			if (withoutPhoneNumberPoss >= withoutSpaces.length()) {
				break;
			}
			if (pattern.charAt(i) == ' ') {
				builder.append(' ');
			} else {
				builder.append(withoutSpaces.charAt(withoutPhoneNumberPoss++));
			}
		}

		builder.append(withoutSpaces.substring(withoutPhoneNumberPoss));

		new StringBuilder("applyPattern=").append(builder.toString());
		return builder.toString().trim();
	}

	private static void onFocusChanged(View view, boolean hasFocus) {
	}
}
