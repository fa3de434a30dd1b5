/*
 * A plain holder whose public fields callers can read or change directly.
 */
package com.mileza.halaapp.model;

/**
 * A row of the country picker.
 */
public class Country {

	/** The dial code, e.g. "+973". */
	public String code;
	/** The name in the device's language. */
	public String name;
	/** The ISO region code, e.g. "BH" (its lowercase form names the flag drawable). */
	public String isoCode;
	/** The English name, which the search matches. */
	public String origName;

	/**
	 * The argument order is ISO code, name, dial code, English name, which differs from the field
	 * order.
	 */
	public Country(String isoCode, String name, String code, String origName) {
		this.isoCode = isoCode;
		this.name = name;
		this.code = code;
		this.origName = origName;
	}
}
