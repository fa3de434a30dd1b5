// Stand-in for the VoIP engine (org.linphone.core): what the core tells its listeners.
package org.linphone.core;

/**
 * Only four callbacks; the real interface declares many more.
 */
public interface LinphoneCoreListener {
	void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String smessage);

	void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

	void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);
}
