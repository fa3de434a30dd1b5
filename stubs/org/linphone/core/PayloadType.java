// Stand-in for the VoIP engine (org.linphone.core): an audio codec the core can offer.
package org.linphone.core;

public class PayloadType {
	private final String mime;
	private final int rate;
	boolean enabled;

	PayloadType(String mime, int rate, boolean enabled) {
		this.mime = mime;
		this.rate = rate;
		this.enabled = enabled;
	}

	public String getMime() {
		return mime;
	}

	public int getRate() {
		return rate;
	}

	@Override
	public String toString() {
		return mime + "/" + rate;
	}
}
