/*
 * Copies a ContentItem to a temporary file on a background thread. Back on the UI thread it hides
 * the loading dialog and starts an ACTION_VIEW intent for the file. A null path or a missing file
 * shows the not-ready toast, and a type that no app handles shows the not-supported toast.
 */
package com.norritix.views.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.TempFileCache;

import java.io.File;

/**
 * Opens a document: copies it from its node into the temporary file cache, then hands the file
 * to the viewer that takes its type.
 */
public class OpenDocument extends AsyncTask<ContentItem, Void, String> {

	private ContentItem item;

	@Override
	protected String doInBackground(ContentItem... items) {
		// Only the first argument is used. It is kept in a field so that onPostExecute can read
		// its MIME type and extension.
		item = items[0];
		return new TempFileCache().getTempFile(item);
	}

	@Override
	protected void onPostExecute(String path) {
		NorriTixActivity activity = NorriTixActivity.singletone;
		if (activity == null)
			return;
		activity.toggleLoadingDialog(false);
		File file = path != null ? new File(path) : null;
		if (file == null || !file.exists()) {
			Toast.makeText(activity, R.string.message_content_not_ready, Toast.LENGTH_LONG).show();
			return;
		}
		String mime = item.getMimeType();
		// When the item has no MIME type, the type is looked up from its lowercased extension.
		if (mime == null || mime.length() == 0)
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension().toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.message_format_not_supported, Toast.LENGTH_LONG).show();
		}
	}
}
