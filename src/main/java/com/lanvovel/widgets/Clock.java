/*
 * Digital clock view that keeps at most five characters; when that cut leaves a trailing colon, it
 * drops the colon and pads a leading zero, so "9:05:" becomes "09:05".
 */
package com.lanvovel.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.DigitalClock;

public class Clock extends DigitalClock {
	
	public Clock(Context context) {
		super(context);
		
		setFilters(new InputFilter[]{ new InputFilter.LengthFilter(5) });
	}

	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFilters(new InputFilter[]{ new InputFilter.LengthFilter(5) });
	}		
	
	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		String strText = getText().toString();
		if ( strText.endsWith(":")) {
			// setText calls onTextChanged again, but the padded text no longer ends with a colon,
			// so the rewrite runs only once.
			strText = "0" + strText.substring(0, strText.length() - 1);
			setText(strText);
		}
	}
}
