package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens files for reading as CustomFileInputStreams; throws FileNotFoundException when the file
 * cannot be opened.
 */
public interface CustomFileInputStreamFactory {

    CustomFileInputStream create(File file) throws FileNotFoundException;
}
