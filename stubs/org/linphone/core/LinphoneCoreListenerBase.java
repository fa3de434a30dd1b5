// Stand-in for the VoIP engine (org.linphone.core): a listener that ignores every event; callers
// override the ones they want.
package org.linphone.core;

public class LinphoneCoreListenerBase implements LinphoneCoreListener {
	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String smessage) {
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
	}

	@Override
	public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
	}
}
