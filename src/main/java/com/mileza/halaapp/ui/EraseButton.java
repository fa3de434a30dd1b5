/*
 * Edits the shared address field in place through its Editable, so any watchers on the field see
 * each change.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Erases the character before the cursor of the address field (the last one when the field has
 * no focus); a long press clears the field.
 */
public class EraseButton extends AppCompatButton implements AddressAware, View.OnClickListener, View.OnLongClickListener {

	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	@Override
	public void onClick(View v) {
		Editable text = address.getText();
		if (text.length() == 0) {
			return;
		}
		int start = address.getSelectionStart();
		int end = address.getSelectionEnd();
		// Without focus, or with no cursor (a negative selection), the caret is treated as sitting
		// after the last character.
		if (!address.hasFocus() || start < 0) {
			start = end = text.length();
		}
		// A selection is removed whole, whichever end it was made from. With a bare caret at 3 in
		// "12345", only "3" goes, leaving "1245".
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		address.getText().clear();
		// Returning true consumes the press, so no click follows the clear.
		return true;
	}
}
