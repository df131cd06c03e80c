package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Opens files for writing through an injectable object; each method throws FileNotFoundException
 * when the file cannot be opened.
 */
public interface FileOutputStreamFactory {

    FileOutputStream create(File file) throws FileNotFoundException;

    FileOutputStream create(String path) throws FileNotFoundException;

    /**
     * @param append true to write after the file's current end
     */
    FileOutputStream create(File file, boolean append) throws FileNotFoundException;

    FileOutputStream createFileOutputStream(File file) throws FileNotFoundException;

    OutputStream open(File file) throws FileNotFoundException;
}
