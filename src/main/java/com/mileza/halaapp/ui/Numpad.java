/*
 * Builds its twelve buttons in code from KEYS rather than from a layout, one weighted row per KEYS
 * entry. Every press goes to type, which inserts into the shared address field; setAddressWidget
 * must be called before the first press.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The dial pad: four rows of keys 1-9, *, 0, #. A key types its character into the address
 * field at the cursor (at the end when the field has no focus); a long press on 0 types "+".
 */
public class Numpad extends LinearLayout implements AddressAware {

	private static final String[][] KEYS = {
			{"1", "2", "3"},
			{"4", "5", "6"},
			{"7", "8", "9"},
			{"*", "0", "#"}};

	private AddressText address;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (String[] row : KEYS) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(HORIZONTAL);
			for (final String key : row) {
				AppCompatButton button = new AppCompatButton(context);
				button.setText(key);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				button.setGravity(Gravity.CENTER);
				button.setTag(key);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						type(key);
					}
				});
				// Only the 0 key gets a long-press listener. Its true return stops the ordinary
				// click, so a long press types "+" without a "0".
				if ("0".equals(key)) {
					button.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							type("+");
							return true;
						}
					});
				}
				// Width 0 with weight 1 splits each row into three equal keys, and the rows share
				// the pad's height the same way.
				rowLayout.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	private void type(String key) {
		Editable text = address.getText();
		int start = address.getSelectionStart();
		int end = address.getSelectionEnd();
		// Same caret rule as EraseButton: no focus or no cursor means the key is appended at the
		// end.
		if (!address.hasFocus() || start < 0) {
			start = end = text.length();
		}
		// replace covers both cases. It overwrites a selection, and inserts when start equals end;
		// for example, a caret at 2 in "12" plus "3" gives "123".
		text.replace(Math.min(start, end), Math.max(start, end), key);
	}
}
