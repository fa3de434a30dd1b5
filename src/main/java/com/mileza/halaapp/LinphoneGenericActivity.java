/*
 * Wraps each subclass's base context so Calligraphy can apply the app font to inflated text views;
 * a screen gets this just by extending the class.
 */
package com.mileza.halaapp;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's VoIP screens: an AppCompat activity whose text views use the app font set up
 * in LinphoneApp.
 */
public abstract class LinphoneGenericActivity extends AppCompatActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
