/*
 * Runs once when the app process starts. It sets up crash reporting, gives LinphonePreferences the
 * application context, and sets a default font for Calligraphy.
 */
package com.mileza.halaapp;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class LinphoneApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts before the rest of the setup.
        Fabric.with(this, new Crashlytics());
        // The VoIP settings are read from the app's preferences, by any screen or service.
        LinphonePreferences.instance().setContext(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Ubuntu-R.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
