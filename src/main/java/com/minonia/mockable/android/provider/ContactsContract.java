package com.minonia.mockable.android.provider;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;

import javax.inject.Inject;

/**
 * A class wrapping the originally static {@link android.provider.ContactsContract} members so that they can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link android.provider.ContactsContract} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 * </p>
 * 
 * @see android.provider.ContactsContract
 */
public class ContactsContract {

	public static class Contacts {
		@Inject
		public Contacts() {
		}

		/**
		 * The content:// style URI for the contacts table.
		 *
		 *
		 * @see android.provider.ContactsContract.Contacts#CONTENT_URI
		 */
		public static Uri getContentUri() {
			return android.provider.ContactsContract.Contacts.CONTENT_URI;
		}

		/**
		 * Returns the thumbnail, not the full-size photo, or null when the contact has none. The
		 * caller must close the stream.
		 */
		public static InputStream openContactPhotoInputStream(ContentResolver resolver, Uri uri) {
			return android.provider.ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
		}
	}

}
