/*
 * Immutable holder of a contact's name and photo locations, filled from provider rows and read
 * back as Uris by the screens.
 */
package com.mileza.halaapp;

import android.net.Uri;

import java.io.Serializable;

/**
 * A phone contact as the call and chat screens show it: its name and photo. Uris are kept as
 * strings so the contact can travel in a Bundle.
 */
public class LinphoneContact implements Serializable {

	private final String fullName;
	private final String photoUri;
	private final String thumbnailUri;

	public LinphoneContact(String fullName, String photoUri, String thumbnailUri) {
		this.fullName = fullName;
		this.photoUri = photoUri;
		// A contact with a photo always has a thumbnail: the photo itself when none is stored.
		this.thumbnailUri = thumbnailUri != null ? thumbnailUri : photoUri;
	}

	public String getFullName() {
		return fullName;
	}

	/** The photo, or null when the contact has none. */
	public Uri getPhotoUri() {
		// Each call parses a new Uri from the stored string, so only plain strings are serialized.
		return photoUri != null ? Uri.parse(photoUri) : null;
	}

	/** The small photo, or null when the contact has none. */
	public Uri getThumbnailUri() {
		return thumbnailUri != null ? Uri.parse(thumbnailUri) : null;
	}
}
