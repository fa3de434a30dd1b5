// Stand-in for the reporting SDK (io.fabric.sdk.android.Fabric): starts the given kits once.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
	private static Fabric singleton;

	private final List<Kit> kits = new ArrayList<Kit>();

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric();
			for (Kit kit : kits) {
				singleton.kits.add(kit);
				// Starts each kit synchronously on the calling thread, whereas the library
				// initialises kits on a background thread.
				kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
			}
		}
		return singleton;
	}
}
