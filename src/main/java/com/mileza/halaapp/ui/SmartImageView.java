/*
 * Plain ImageView with one helper that fetches a contact's thumbnail through ContactImage's shared
 * cache and falls back to a drawable resource.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows a phone contact's photo, or a placeholder when there is none.
 */
public class SmartImageView extends AppCompatImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Queries the provider on the calling thread when the thumbnail is not cached yet. placeholder
	 * must be a drawable resource id.
	 */
	public void setContactPhoto(long contactId, int placeholder) {
		Bitmap photo = new ContactImage(contactId).loadBitmap(getContext());
		if (photo != null) {
			setImageBitmap(photo);
		} else {
			setImageResource(placeholder);
		}
	}
}
