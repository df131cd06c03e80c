/*
 * Static helpers for writing files into a zip archive. They open a ZipOutputStream on a target
 * file, build an entry named after a source file, and copy that file's bytes in as the entry.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDownloader {
    int bufferSize = 128 * 1024;

    static ZipOutputStream createZipOutputStream(File zipFile) throws FileNotFoundException {
        return new ZipOutputStream(new FileOutputStream(zipFile));
    }

    static void addFileToZip(File zipContentFile, ZipOutputStream zipOutputStream, ZipEntry zipEntry) throws IOException {
        // The entry is opened before copying and closed after. The input is closed in finally even
        // if the copy fails, though closeEntry is then skipped.
        zipOutputStream.putNextEntry(zipEntry);
        InputStream is = new FileInputStream(zipContentFile);
        try {
            IOUtils.copy(is, zipOutputStream);
        } finally {
            is.close();
        }
        zipOutputStream.closeEntry();
    }

    static ZipEntry createZipEntry(File childContentFile) {
        // Uses only the file name, so same-named files from different folders give duplicate
        // entries, which ZipOutputStream rejects.
        return new ZipEntry(childContentFile.getName());
    }

    public interface ZipDownloaderCallback {

    }

}
