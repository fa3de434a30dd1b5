// Stand-in for the VoIP engine's logger (org.linphone.mediastream.Log): the called members only,
// writing to android.util.Log under the tag given to LinphoneCoreFactory.setDebugMode; debug lines
// only while debug mode is on.
package org.linphone.mediastream;

import org.linphone.core.LinphoneCoreFactory;

public final class Log {

	private Log() {
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(o);
		}
		return sb.toString();
	}

	private static String tag() {
		return LinphoneCoreFactory.instance().getDebugTag();
	}

	public static void d(Object... objects) {
		if (LinphoneCoreFactory.instance().isDebugEnabled()) {
			android.util.Log.d(tag(), join(objects));
		}
	}

	public static void i(Object... objects) {
		android.util.Log.i(tag(), join(objects));
	}

	public static void w(Object... objects) {
		android.util.Log.w(tag(), join(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(tag(), join(objects));
	}
}
