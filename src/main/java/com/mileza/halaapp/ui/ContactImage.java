/*
 * Reads a contact's photo from the contacts provider by contact id, in either the large or the
 * thumbnail form, and decodes it to a Bitmap. loadBitmap adds a cache of up to 100 thumbnails that
 * is shared by every instance in the process.
 */
package com.mileza.halaapp.ui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo of a phone contact (ContactsContract), or null when the contact has none.
 */
public class ContactImage {

	/** Thumbnails already read by loadBitmap, by contact id. */
	private static final LruCache<Long, Bitmap> thumbnails = new LruCache<Long, Bitmap>(100);

	private final long contactId;

	public ContactImage(long contactId) {
		this.contactId = contactId;
	}

	/** The contact's largest photo. */
	public Bitmap getPhoto(Context context) {
		return read(context, true);
	}

	/** The contact's thumbnail. */
	public Bitmap getBitmap(Context context) {
		return read(context, false);
	}

	/** The contact's thumbnail, kept in memory for the next call (lists bind rows often). */
	public Bitmap loadBitmap(Context context) {
		// Only non-null results are cached, so a contact without a photo is queried again on every
		// call.
		Bitmap bitmap = thumbnails.get(contactId);
		if (bitmap == null) {
			bitmap = getBitmap(context);
			if (bitmap != null) {
				thumbnails.put(contactId, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The stream is closed in finally whether decoding succeeds or throws, and a close failure is
	 * only printed. decodeStream returns null for data it cannot decode, and that null reaches the
	 * caller.
	 */
	private Bitmap read(Context context, boolean highRes) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), contactUri, highRes);
		if (input == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
