/*
 * Keeps a random UUID in a file named INSTALLATION in the app's private files directory and
 * returns it, creating the file on the first call. The value is cached in a static field, so later
 * calls in the same process skip the disk.
 */
package com.bridato.syncdrive.android.model.device;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/***
 * 
 * Class to create a random installation id
 * 
 *
 */
public final class Installation {
	private static String cacheId;

	/**
	 * Synchronized so two threads cannot both find no file and write different ids. Any I/O error
	 * is rethrown unchecked and leaves cacheId null, so the next call tries again.
	 */
	public synchronized static String getId(Context context) {
		if (cacheId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				cacheId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cacheId;
	}

	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file; both writing and reading use the platform default charset, so the
		// id round-trips unchanged.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
