/*
 * A phone number or SIP address with an optional display name, which can be serialized and sorted.
 */
package com.mileza.halaapp;

import java.io.Serializable;

public class LinphoneNumberOrAddress implements Serializable, Comparable {
	private String address,displayName;
	private boolean isSip;


	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when the argument is not a LinphoneNumberOrAddress.
		return compare((LinphoneNumberOrAddress) another);
	}

	public LinphoneNumberOrAddress(String add, boolean sip){
		address = add;
		isSip = sip;
		displayName = null;
	}

	public LinphoneNumberOrAddress(String add, boolean sip, String user){
		this(add, sip);
		displayName = user;
	}

	public int compare(LinphoneNumberOrAddress other) {
		// Within the same kind the order is reversed alphabetical order: with this as "b" and
		// other as "a", "a".compareTo("b") is negative, so "b" sorts first.
		if (other.isSip() == isSip())
			return other.getAddress().compareTo(getAddress());
		// Mixed kinds always put the SIP entry first.
		return isSip() ? -1 : 1;
	}

	public boolean isSip() {
		return isSip;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
