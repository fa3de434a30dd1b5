/*
 * Builds a map once, at class load, from each region libphonenumber supports to its English
 * country name and its "+"-prefixed calling code.
 */
package com.mileza.halaapp;

import android.util.Pair;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every region libphonenumber knows: ISO region code (e.g. "BH") to the pair of its English name
 * ("Bahrain") and its dial code with "+" ("+973").
 */
public class CountryCodes {

	public static final Map<String, Pair<String, String>> countryMap = new HashMap<String, Pair<String, String>>();

	static {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		for (String region : phoneNumberUtil.getSupportedRegions()) {
			// A Locale with an empty language and the region as its country yields the region's
			// name, in English whatever the device language.
			String englishName = new Locale("", region).getDisplayCountry(Locale.ENGLISH);
			String dialCode = "+" + phoneNumberUtil.getCountryCodeForRegion(region);
			countryMap.put(region, new Pair<String, String>(englishName, dialCode));
		}
	}
}
