// Stand-in for the reporting SDK's plug-in base (io.fabric.sdk.android.Kit).
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
	/** Called once by Fabric.with with the application context. */
	protected abstract void onStart(Context context);
}
