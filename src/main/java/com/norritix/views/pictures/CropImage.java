/*
 * Decodes the file named by the "path" extra, cuts out its centred square and shows a preview. OK
 * writes the square as JPEG at quality 90 to the path of the "output" Uri and returns RESULT_OK.
 * Cancel, a missing output path or a write failure returns RESULT_CANCELED, together with the
 * source's index in the activity's photo list, or 0 when the source is not found.
 */
package com.norritix.views.pictures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops a picture of this device: shows the crop (the largest square in the picture's centre)
 * and, on save, writes it as JPEG to the "output" file the caller reserved. The result carries
 * the original's "path" and the new file's "uri"; a cancelled crop carries the original's
 * "originIndex" in the photo list.
 */
public class CropImage extends Activity {

	private String mPath;
	private Uri mOutput;
	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		Bundle extras = getIntent().getExtras();
		mPath = extras != null ? extras.getString("path") : null;
		mOutput = extras != null ? (Uri) extras.getParcelable("output") : null;

		// A missing path or a file that will not decode ends the activity at once with a cancel
		// result, before the buttons are wired.
		Bitmap source = mPath != null ? BitmapFactory.decodeFile(mPath) : null;
		if (source == null) {
			Toast.makeText(this, R.string.message_format_not_supported, Toast.LENGTH_LONG).show();
			cancel();
			return;
		}
		int side = Math.min(source.getWidth(), source.getHeight());
		// The side is the shorter edge and the offsets centre the square. For example, 1600x1200
		// gives side 1200, left offset 200 and top offset 0.
		mCropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		((ImageView) findViewById(R.id.image_preview)).setImageBitmap(mCropped);

		((Button) findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void save() {
		// Only the path part of the Uri is used as the file name; a Uri with no path cancels.
		String file = mOutput != null ? mOutput.getPath() : null;
		if (file == null) {
			cancel();
			return;
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			mCropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			cancel();
			return;
		} finally {
			// The stream is closed on both success and failure. An error while closing is ignored
			// and does not change the result.
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
		Intent data = new Intent();
		data.putExtra("path", mPath);
		// "uri" carries the written file's path as a String, not as a Uri object.
		data.putExtra("uri", file);
		setResult(RESULT_OK, data);
		finish();
	}

	private void cancel() {
		Intent data = new Intent();
		int index = 0;
		if (NorriTixActivity.getPhotoList() != null) {
			ContentItem item = NorriTixActivity.getPhotoList().findItem(mPath);
			if (item != null)
				index = Math.max(0, NorriTixActivity.getPhotoList().find(item));
		}
		data.putExtra("originIndex", index);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
