// Stand-in for the VoIP engine (org.linphone.core): the media settings of a call.
package org.linphone.core;

public class LinphoneCallParams {
	private boolean videoEnabled;

	LinphoneCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}
}
