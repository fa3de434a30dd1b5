// Stand-in for the VoIP engine (org.linphone.core): a SIP address such as
// "Name" <sip:user@domain:port;transport=tcp>, parsed and printed back.
package org.linphone.core;

public class LinphoneAddress {
	public enum TransportType {
		LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
	}

	private String displayName;
	private String userName;
	private String domain;
	private int port;
	private TransportType transport = TransportType.LinphoneTransportUdp;

	LinphoneAddress(String userName, String domain, String displayName) {
		this.userName = userName;
		this.domain = domain;
		this.displayName = displayName;
	}

	/** Parses a SIP URI, optionally with a quoted display name and angle brackets. */
	static LinphoneAddress parse(String text) throws LinphoneCoreException {
		if (text == null) {
			throw new LinphoneCoreException("Null address");
		}
		String s = text.trim();
		String name = null;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) {
				throw new LinphoneCoreException("Cannot parse address " + text);
			}
			name = s.substring(0, lt).trim();
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
				name = name.substring(1, name.length() - 1);
			}
			if (name.isEmpty()) {
				name = null;
			}
			s = s.substring(lt + 1, gt).trim();
		}
		if (s.startsWith("sips:")) {
			// sips: is accepted but not kept, so such an address prints back as sip:, whereas
			// liblinphone keeps the secure scheme.
			s = s.substring(5);
		} else if (s.startsWith("sip:")) {
			s = s.substring(4);
		} else {
			throw new LinphoneCoreException("Cannot parse address " + text);
		}
		String params = "";
		int semi = s.indexOf(';');
		if (semi >= 0) {
			// Parameters are read only for transport, and every other one is dropped when printed
			// back, unlike liblinphone, which keeps the URI's parameters.
			params = s.substring(semi);
			s = s.substring(0, semi);
		}
		String user = null;
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			s = s.substring(at + 1);
		}
		int port = 0;
		int colon = s.indexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(s.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new LinphoneCoreException("Cannot parse address " + text);
			}
			s = s.substring(0, colon);
		}
		if (s.isEmpty() || (user != null && user.isEmpty())) {
			throw new LinphoneCoreException("Cannot parse address " + text);
		}
		LinphoneAddress address = new LinphoneAddress(user, s, name);
		address.port = port;
		String lower = params.toLowerCase();
		if (lower.contains("transport=tcp")) {
			address.transport = TransportType.LinphoneTransportTcp;
		} else if (lower.contains("transport=tls")) {
			address.transport = TransportType.LinphoneTransportTls;
		}
		return address;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public int getPort() {
		return port;
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	/** The bare URI, without display name: sip:user@domain[:port][;transport=...]. */
	public String asStringUriOnly() {
		StringBuilder sb = new StringBuilder("sip:");
		if (userName != null) {
			sb.append(userName).append('@');
		}
		sb.append(domain);
		if (port > 0) {
			sb.append(':').append(port);
		}
		if (transport == TransportType.LinphoneTransportTcp) {
			sb.append(";transport=tcp");
		} else if (transport == TransportType.LinphoneTransportTls) {
			sb.append(";transport=tls");
		}
		return sb.toString();
	}

	/** The full address, with the display name when there is one. */
	public String asString() {
		if (displayName == null) {
			return asStringUriOnly();
		}
		return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}

	/** Same user and domain: the same party, whatever the display name or port. */
	boolean weakEqual(LinphoneAddress other) {
		return other != null && domain.equalsIgnoreCase(other.domain)
				&& (userName == null ? other.userName == null : userName.equals(other.userName));
	}
}
