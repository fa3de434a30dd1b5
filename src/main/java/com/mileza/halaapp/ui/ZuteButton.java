/*
 * Applies Calligraphy's configured default font in each constructor, after the superclass reads
 * the attributes, so every button shares that typeface.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * A Button in the app's font (Calligraphy's default font, set up by LinphoneApp),
 * applied by the view itself since the activities do not wrap their context for Calligraphy.
 */
public class ZuteButton extends AppCompatButton {

	public ZuteButton(Context context) {
		super(context);
		applyAppFont();
	}

	public ZuteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAppFont();
	}

	public ZuteButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAppFont();
	}

	private void applyAppFont() {
		// Left out in edit mode, the layout preview, so the preview does not rely on the app's
		// font setup.
		if (!isInEditMode()) {
			CalligraphyUtils.applyFontToTextView(getContext(), this, CalligraphyConfig.get(), null);
		}
	}
}
