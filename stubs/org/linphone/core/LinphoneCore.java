// Stand-in for the VoIP engine (org.linphone.core): a plain core with no network and no audio that
// keeps real state (accounts and their registration, credentials, codecs, calls, call logs, chat
// rooms) and tells every listener of each change, on the calling thread. Like the engine's own
// configuration file, the codec switches persist across cores (in the app's private storage).
// The remote party is played through receiveCall, remoteAnswer, remoteHangUp and receiveMessage.
package org.linphone.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public enum MediaEncryption {
		None, SRTP, ZRTP, DTLS
	}

	public enum FirewallPolicy {
		NoFirewall, UseStun, UseIce
	}

	public enum EcCalibratorStatus {
		InProgress, Done, Failed, DoneNoEcho
	}

	private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<LinphoneCoreListener>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private LinphoneProxyConfig defaultProxyConfig;
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<PayloadType> audioCodecs = new ArrayList<PayloadType>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private final List<LinphoneChatRoom> chatRooms = new ArrayList<LinphoneChatRoom>();
	private int missedCallsCount;
	private MediaEncryption mediaEncryption = MediaEncryption.None;
	private FirewallPolicy firewallPolicy = FirewallPolicy.NoFirewall;
	private String stunServer;
	private int audioPortMin = 7078;
	private int audioPortMax = 7078;
	private boolean echoCancellationEnabled = true;
	private int echoDelayMs = -1;
	private boolean networkReachable = true;
	private boolean presenceOnline;
	private int deviceRotation;
	private final SharedPreferences config;

	LinphoneCore(Context context) {
		config = context.getSharedPreferences("linphonerc", Context.MODE_PRIVATE);
		audioCodecs.add(new PayloadType("opus", 48000, true));
		audioCodecs.add(new PayloadType("PCMU", 8000, true));
		audioCodecs.add(new PayloadType("PCMA", 8000, true));
		audioCodecs.add(new PayloadType("GSM", 8000, false));
		audioCodecs.add(new PayloadType("G729", 8000, false));
		for (PayloadType pt : audioCodecs) {
			pt.enabled = config.getBoolean(pt.toString(), pt.enabled);
		}
	}

	// ---- listeners

	public void addListener(LinphoneCoreListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, Reason error, String message) {
		cfg.state = state;
		cfg.error = error;
		for (LinphoneCoreListener l : listeners) {
			l.registrationState(this, cfg, state, message);
		}
	}

	private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		for (LinphoneCoreListener l : listeners) {
			l.callState(this, call, state, message);
		}
	}

	// ---- accounts

	public LinphoneProxyConfig createProxyConfig() {
		return new LinphoneProxyConfig(this);
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg.getIdentity() == null) {
			throw new LinphoneCoreException("Proxy config has no identity");
		}
		if (proxyConfigs.contains(cfg)) {
			throw new LinphoneCoreException("Proxy config already added");
		}
		cfg.core = this;
		proxyConfigs.add(cfg);
		if (defaultProxyConfig == null) {
			defaultProxyConfig = cfg;
		}
		register(cfg);
	}

	public void removeProxyConfig(LinphoneProxyConfig cfg) {
		if (!proxyConfigs.remove(cfg)) return;
		if (defaultProxyConfig == cfg) {
			defaultProxyConfig = null;
		}
		if (cfg.state == RegistrationState.RegistrationOk) {
			setRegistrationState(cfg, RegistrationState.RegistrationCleared, Reason.None, "Unregistration done");
		}
	}

	public void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : getProxyConfigList()) {
			removeProxyConfig(cfg);
		}
	}

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	boolean hasProxyConfig(LinphoneProxyConfig cfg) {
		return proxyConfigs.contains(cfg);
	}

	/** Registers again every account (after new credentials, or when the network comes back). */
	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : getProxyConfigList()) {
			register(cfg);
		}
	}

	/**
	 * Plays the registrar: an enabled account is accepted when credentials for its user are known
	 * and the network is up; a disabled one that was registered is unregistered.
	 */
	void register(LinphoneProxyConfig cfg) {
		if (!cfg.registerEnabled()) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				setRegistrationState(cfg, RegistrationState.RegistrationCleared, Reason.None, "Unregistration done");
			}
			return;
		}
		// Progress and the final state reach the listeners back to back inside this call, so a
		// listener already sees Ok or Failed before register returns, while the real engine
		// reports the outcome later, from its iterate loop, once the registrar has answered.
		setRegistrationState(cfg, RegistrationState.RegistrationProgress, Reason.None, "Refresh registration");
		if (!networkReachable) {
			setRegistrationState(cfg, RegistrationState.RegistrationFailed, Reason.IOError, "Network unreachable");
		} else if (findAuthInfo(cfg.getAddress().getUserName(), cfg.getRealm(), cfg.getDomain()) == null) {
			setRegistrationState(cfg, RegistrationState.RegistrationFailed, Reason.Unauthorized, "Unauthorized");
		} else {
			setRegistrationState(cfg, RegistrationState.RegistrationOk, Reason.None, "Registration successful");
		}
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		LinphoneAuthInfo old = findAuthInfo(info.getUsername(), info.getRealm(), info.getDomain());
		if (old != null) {
			authInfos.remove(old);
		}
		authInfos.add(info);
	}

	public void removeAuthInfo(LinphoneAuthInfo info) {
		authInfos.remove(info);
	}

	public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
		for (LinphoneAuthInfo info : authInfos) {
			if (info.matches(username, realm, domain)) {
				return info;
			}
		}
		return null;
	}

	public LinphoneAuthInfo[] getAuthInfosList() {
		return authInfos.toArray(new LinphoneAuthInfo[0]);
	}

	/** The identity of the default account, or an anonymous address without one. */
	LinphoneAddress getLocalAddress() {
		if (defaultProxyConfig != null && defaultProxyConfig.getAddress() != null) {
			return defaultProxyConfig.getAddress();
		}
		return new LinphoneAddress("anonymous", "localhost", null);
	}

	/** A SIP URI as is; a bare number or user name at the default account's domain. */
	public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		if (destination == null) {
			throw new LinphoneCoreException("Null destination");
		}
		String d = destination.trim();
		if (d.startsWith("sip:") || d.startsWith("sips:") || d.contains("<")) {
			return LinphoneAddress.parse(d);
		}
		if (d.contains("@")) {
			return LinphoneAddress.parse("sip:" + d);
		}
		if (defaultProxyConfig == null || d.isEmpty()) {
			throw new LinphoneCoreException("Cannot make an address from " + destination);
		}
		return LinphoneAddress.parse("sip:" + d.replace(" ", "") + "@" + defaultProxyConfig.getDomain());
	}

	// ---- codecs and media

	public PayloadType[] getAudioCodecs() {
		return audioCodecs.toArray(new PayloadType[0]);
	}

	public PayloadType findPayloadType(String mime, int rate) {
		for (PayloadType pt : audioCodecs) {
			if (pt.getMime().equalsIgnoreCase(mime) && pt.getRate() == rate) {
				return pt;
			}
		}
		return null;
	}

	public boolean isPayloadTypeEnabled(PayloadType pt) {
		return pt.enabled;
	}

	public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (!audioCodecs.contains(pt)) {
			throw new LinphoneCoreException("Unknown payload type " + pt);
		}
		pt.enabled = enable;
		config.edit().putBoolean(pt.toString(), enable).apply();
	}

	public void setMediaEncryption(MediaEncryption encryption) {
		mediaEncryption = encryption;
	}

	public MediaEncryption getMediaEncryption() {
		return mediaEncryption;
	}

	/**
	 * This setter, like setFirewallPolicy, setAudioPortRange, setDeviceRotation and
	 * setPresenceOnline, only stores the value and nothing in this stub reads it back; the real
	 * engine applies them to NAT traversal, media ports, video orientation and the published
	 * presence.
	 */
	public void setStunServer(String server) {
		stunServer = server;
	}

	public void setFirewallPolicy(FirewallPolicy policy) {
		firewallPolicy = policy;
	}

	public void setAudioPortRange(int min, int max) {
		audioPortMin = min;
		audioPortMax = max;
	}

	public void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	/**
	 * Stored and returned only, as there is no audio path here, whereas the real engine switches
	 * its echo canceller on or off for calls.
	 */
	public void enableEchoCancellation(boolean enable) {
		echoCancellationEnabled = enable;
	}

	public boolean isEchoCancellationEnabled() {
		return echoCancellationEnabled;
	}

	/** True until a calibration has measured the echo path. */
	public boolean needsEchoCalibration() {
		return echoDelayMs < 0;
	}

	/**
	 * Measures the echo of the loudspeaker in the microphone. The stand-in has neither, so it finds
	 * no echo: the listener gets DoneNoEcho at once.
	 */
	public void startEchoCalibration(LinphoneCoreListener listener) throws LinphoneCoreException {
		if (getCallsNb() > 0) {
			throw new LinphoneCoreException("Cannot calibrate during a call");
		}
		listener.ecCalibrationStatus(this, EcCalibratorStatus.InProgress, 0, null);
		echoDelayMs = 0;
		listener.ecCalibrationStatus(this, EcCalibratorStatus.DoneNoEcho, echoDelayMs, null);
	}

	// ---- network and presence

	/** Without network every account loses its registration; when it comes back they register again. */
	public void setNetworkReachable(boolean reachable) {
		if (reachable == networkReachable) return;
		networkReachable = reachable;
		if (reachable) {
			refreshRegisters();
		} else {
			for (LinphoneProxyConfig cfg : getProxyConfigList()) {
				if (cfg.state == RegistrationState.RegistrationOk) {
					setRegistrationState(cfg, RegistrationState.RegistrationNone, Reason.IOError, "Network unreachable");
				}
			}
		}
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}

	public void setPresenceOnline(boolean online) {
		presenceOnline = online;
	}

	// ---- calls

	public LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams(call != null && call.getCurrentParams().getVideoEnabled());
	}

	/** Starts an outgoing call: OutgoingInit, then OutgoingProgress and OutgoingRinging (or Error without network). */
	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (to == null) {
			throw new LinphoneCoreException("No destination");
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, getLocalAddress(), to, params);
		calls.add(call);
		setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		if (!networkReachable) {
			call.reason = Reason.IOError;
			end(call, LinphoneCallLog.CallStatus.Aborted, LinphoneCall.State.Error, "Network unreachable");
			return call;
		}
		// Every destination rings at once, even one that does not exist; in the real engine
		// Ringing comes only when the callee's side answers that it is ringing, and the call may
		// instead end in Error, for example when the callee is not found or is busy.
		setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		return call;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (call.getState() != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("Call is not ringing");
		}
		connect(call);
	}

	/** Hangs up (or cancels, or refuses) the call. */
	public void terminateCall(LinphoneCall call) {
		if (!calls.contains(call)) return;
		if (call.answered) {
			end(call, LinphoneCallLog.CallStatus.Success, LinphoneCall.State.CallEnd, "Call terminated");
		} else if (call.getDirection() == CallDirection.Outgoing) {
			end(call, LinphoneCallLog.CallStatus.Aborted, LinphoneCall.State.CallEnd, "Call aborted");
		} else {
			call.reason = Reason.Declined;
			end(call, LinphoneCallLog.CallStatus.Declined, LinphoneCall.State.CallEnd, "Call declined");
		}
	}

	public void declineCall(LinphoneCall call, Reason reason) {
		if (!calls.contains(call) || call.answered) return;
		call.reason = reason;
		end(call, LinphoneCallLog.CallStatus.Declined, LinphoneCall.State.CallEnd, "Call declined");
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			terminateCall(call);
		}
	}

	/** Hands the remote party over to {@code referTo}; this call then ends. */
	public void transferCall(LinphoneCall call, String referTo) {
		if (!calls.contains(call)) return;
		setCallState(call, LinphoneCall.State.Refered, "Transferred to " + referTo);
		end(call, call.answered ? LinphoneCallLog.CallStatus.Success : LinphoneCallLog.CallStatus.Aborted,
				LinphoneCall.State.CallEnd, "Call transferred");
	}

	/** Applies new media settings to a running call; null keeps the current ones. */
	public int updateCall(LinphoneCall call, LinphoneCallParams params) {
		// The new video setting applies at once, there is no state change and 0 is always
		// returned; the real engine moves the call to Updating and back to StreamsRunning once the
		// far end accepts, and the update can fail.
		if (params != null) {
			call.getCurrentParams().setVideoEnabled(params.getVideoEnabled());
		}
		return 0;
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/** The latest call that is not waiting to be answered here. */
	public LinphoneCall getCurrentCall() {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).getState() != LinphoneCall.State.IncomingReceived) {
				return calls.get(i);
			}
		}
		return null;
	}

	private void connect(LinphoneCall call) {
		call.answered = true;
		call.connectedAt = System.currentTimeMillis();
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	private void end(LinphoneCall call, LinphoneCallLog.CallStatus status, LinphoneCall.State endState, String message) {
		LinphoneCallLog log = call.getCallLog();
		if (call.answered) {
			log.duration = (int) ((System.currentTimeMillis() - call.connectedAt) / 1000);
		}
		log.status = status;
		if (status == LinphoneCallLog.CallStatus.Missed) {
			missedCallsCount++;
		}
		calls.remove(call);
		callLogs.add(0, log);
		setCallState(call, endState, message);
		setCallState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	// ---- the remote party

	/** A call arrives from {@code from} (a SIP URI or a number at the default domain). */
	public LinphoneCall receiveCall(String from) throws LinphoneCoreException {
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, getLocalAddress(), interpretUrl(from), createCallParams(null));
		calls.add(call);
		setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	/** The callee picks up an outgoing call. */
	public void remoteAnswer(LinphoneCall call) throws LinphoneCoreException {
		if (call.getDirection() != CallDirection.Outgoing || call.answered || !calls.contains(call)) {
			throw new LinphoneCoreException("Call is not waiting for an answer");
		}
		connect(call);
	}

	/**
	 * The remote party hangs up: a talk ends normally, an unanswered incoming call is missed, an
	 * unanswered outgoing call is declined.
	 */
	public void remoteHangUp(LinphoneCall call) {
		if (!calls.contains(call)) return;
		if (call.answered) {
			end(call, LinphoneCallLog.CallStatus.Success, LinphoneCall.State.CallEnd, "Call ended by remote");
		} else if (call.getDirection() == CallDirection.Incoming) {
			end(call, LinphoneCallLog.CallStatus.Missed, LinphoneCall.State.CallEnd, "Missed call");
		} else {
			call.reason = Reason.Declined;
			end(call, LinphoneCallLog.CallStatus.Declined, LinphoneCall.State.CallEnd, "Call declined by remote");
		}
	}

	/** A text message arrives from {@code from}; it is unread until its room is marked read. */
	public LinphoneChatMessage receiveMessage(String from, String text) throws LinphoneCoreException {
		LinphoneChatRoom room = getChatRoom(interpretUrl(from));
		LinphoneChatMessage message = new LinphoneChatMessage(text, room.getPeerAddress(), getLocalAddress(), false);
		message.state = LinphoneChatMessage.State.Delivered;
		room.messages.add(message);
		for (LinphoneCoreListener l : listeners) {
			l.messageReceived(this, room, message);
		}
		return message;
	}

	// ---- call logs

	/** Newest first. */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[0]);
	}

	public void clearCallLogs() {
		callLogs.clear();
	}

	public int getMissedCallsCount() {
		return missedCallsCount;
	}

	// ---- chat

	public LinphoneChatRoom[] getChatRooms() {
		return chatRooms.toArray(new LinphoneChatRoom[0]);
	}

	public LinphoneChatRoom getChatRoom(LinphoneAddress peer) {
		for (LinphoneChatRoom room : chatRooms) {
			if (room.getPeerAddress().weakEqual(peer)) {
				return room;
			}
		}
		LinphoneChatRoom room = new LinphoneChatRoom(this, peer);
		chatRooms.add(room);
		return room;
	}

	/** The room for {@code to} (a SIP URI or a number), made if needed; null if it is no address. */
	public LinphoneChatRoom getOrCreateChatRoom(String to) {
		try {
			return getChatRoom(interpretUrl(to));
		} catch (LinphoneCoreException e) {
			return null;
		}
	}

}
