/*
 * Numeric text field limited to seven characters, at most two of them after the decimal point and
 * so at most five before it. Typed or pasted input passes through DecimalDigitsInputFilter, which
 * checks the text as it would look after the edit and rejects the insertion whole if it breaks the
 * limits. Backspace passes through DecimalDigitsKeyListener, which blocks a deletion whose result
 * would break the same limits. Both use isValidDecimal with a fixed "." separator.
 */
package com.lanvovel.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextDecimal extends EditText {

	private String mstrExpenseName;

	public String getExpenseName() {
		return mstrExpenseName;
	}

	public void setExpenseName(String strExpenseName) {
		this.mstrExpenseName = strExpenseName;
	}

	public EditTextDecimal(Context context) {
		super(context);

		setFilters(new InputFilter[] { new DecimalDigitsInputFilter(EditTextDecimal.this, 7, 2) });
		setOnKeyListener(new DecimalDigitsKeyListener(EditTextDecimal.this, 7, 2));
	}

	public EditTextDecimal(Context context, AttributeSet attribs) {
		super(context, attribs);

		setFilters(new InputFilter[] { new DecimalDigitsInputFilter(EditTextDecimal.this, 7, 2) });
		setOnKeyListener(new DecimalDigitsKeyListener(EditTextDecimal.this, 7, 2));
	}

	public EditTextDecimal(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);

		setFilters(new InputFilter[] { new DecimalDigitsInputFilter(EditTextDecimal.this, 7, 2) });
		setOnKeyListener(new DecimalDigitsKeyListener(EditTextDecimal.this, 7, 2));
	};

	/**
	 * Counts characters, not digits, on each side of the first separator, so a sign or a second
	 * separator counts too. With precision 7 and scale 2, "12345.67" is valid (5 and 2), "123456"
	 * is not (6 > 5), and "1.234" is not (3 > 2).
	 */
	public static boolean isValidDecimal(String decimal, String strSeperator, int intPrecision, int intScale) {
		int left = 0;
		int right = 0;
		int index = 0;

		index = decimal.indexOf(strSeperator);
		if (index == -1) {
			// no decimal point
			left = decimal.length();
		} else {
			left = index;
		}
		if (index == -1) {
			right = 0;
		} else {
			right = decimal.length() - (index + 1);
		}

		if (left + right > intPrecision) {
			// over the total # of digits, invalid
			return false;
		}
		if (left > intPrecision - intScale) {
			// over the number of digits left of decimal
			return false;
		}
		if (right > intScale) {
			// over the number of digits right of decimal
			return false;
		}

		return true;
	}

	/**
	 * An input filter that restricts the number of digits entered into an
	 * EditText, both in total and after the decimal separator.
	 */
	public static class DecimalDigitsInputFilter implements InputFilter {
		private int mintPrecision;
		private int mintScale;
		private EditText mEditText;
		private String mstrSeparator;

		public DecimalDigitsInputFilter(EditText edit_text, int intPrecision, int intScale) {
			this.mintPrecision = intPrecision;
			this.mintScale = intScale;
			this.mEditText = edit_text;
			this.mstrSeparator = ".";
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Accept the input only if the resulting text keeps the allowed
			// number of digits and places
			
			String decimal = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
			
			// Returning null keeps the edit as typed, while "" discards the whole inserted text,
			// so pasting "123.456" into an empty field inserts nothing.
			return (isValidDecimal(decimal, mstrSeparator, mintPrecision, mintScale)) ? null : "";
		}
	}

	public static class DecimalDigitsKeyListener implements View.OnKeyListener {
		private int mintPrecision;
		private int mintScale;
		private EditText mEditText;
		private String mstrSeparator;

		public DecimalDigitsKeyListener(EditText edit_text, int intPrecision, int intScale) {
			super();
			this.mEditText = edit_text;
			this.mintPrecision = intPrecision;
			this.mintScale = intScale;		
			this.mstrSeparator = ".";
		}

		public boolean onKey(View view, int iKeyCode, KeyEvent oKeyEvent) {

			boolean blnReturnValue = false;
			// Block a delete that would leave an invalid decimal
			if ((iKeyCode == KeyEvent.KEYCODE_DEL) && (mEditText.getText().length() > 1)
					&& (mEditText.getSelectionStart() > 0))

			{
				// Only a backspace is checked, and only when there is more than one character and
				// the cursor is past the start; any other key returns false and goes through.
				StringBuilder decSt = new StringBuilder(mEditText.getText().toString());
				// Simulates the backspace by removing from one before the selection start up to
				// the selection end; deleting "." from "12345.67" gives "1234567", which has seven
				// characters before any separator and fails the five-character limit.
				decSt.delete(mEditText.getSelectionStart() - 1, mEditText.getSelectionEnd());
				// Returning true consumes the key event, so the deletion never reaches the text.
				blnReturnValue = !isValidDecimal(decSt.toString(), mstrSeparator, mintPrecision, mintScale);
			}
			return blnReturnValue;
		}
	}
}
