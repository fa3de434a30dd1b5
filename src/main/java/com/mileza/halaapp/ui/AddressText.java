/*
 * Editable dialer field that also carries the contact name and picture URI belonging to the
 * current number. The setters store these values as given, and the class never reads its own text
 * to change them.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.net.Uri;
import android.widget.EditText;
import android.util.AttributeSet;

import com.mileza.halaapp.DialerFragment;
import com.mileza.halaapp.LinphoneManager;

/**
 * The number field of the dialer. Besides the typed number it keeps the name and picture of the
 * contact the number came from, if any.
 */
public class AddressText extends EditText implements LinphoneManager.AddressType {

	private String displayedName;
	private Uri pictureUri;
	private DialerFragment dialer;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDialerFragment(DialerFragment dialerFragment) {
		dialer = dialerFragment;
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public String getDisplayedName() {
		return displayedName;
	}

	/**
	 * Also drops the picture, since both values describe the same chosen contact.
	 */
	public void clearDisplayedName() {
		displayedName = null;
		pictureUri = null;
	}

	public void setPictureUri(Uri uri) {
		pictureUri = uri;
	}

}
