package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.mockable.android.provider.ContactsContract.Contacts;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Lets Picasso load the contacts provider's photos (a contact's uri, or its photo and display
 * photo uris) for the contact list and the contact's details, through the given ContentResolver.
 */
public class ContactPhotoRequestHandler extends RequestHandler {

    private final ContentResolver contentResolver;

    @Inject
    public ContactPhotoRequestHandler(Context context, Contacts contacts) {
        this(context.getContentResolver(), contacts);
    }

    /** contacts: the contacts table a contact's photo is read from. */
    public ContactPhotoRequestHandler(ContentResolver contentResolver, Contacts contacts) {
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && ContactsContract.AUTHORITY.equals(uri.getAuthority());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        String path = uri.getPath();
        InputStream stream;
        if (path != null && (path.endsWith("/photo") || path.endsWith("/display_photo")
                || path.startsWith("/display_photo"))) {
            stream = contentResolver.openInputStream(uri);
        } else {
            // a contact's uri (or its lookup uri): its photo
            stream = Contacts.openContactPhotoInputStream(contentResolver, uri);
        }
        return stream == null ? null : new Result(stream, Picasso.LoadedFrom.DISK);
    }
}
