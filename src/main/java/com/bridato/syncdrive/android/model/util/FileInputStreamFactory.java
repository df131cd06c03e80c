package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Supplies FileInputStreams through an injectable object instead of direct constructor calls; both
 * methods throw FileNotFoundException when the file cannot be opened.
 */
public interface FileInputStreamFactory {

    /**
     * Opens an input stream for the given path.
     *
     * @param name path of the file
     * @return InputStream
     * @throws FileNotFoundException
     */
    public FileInputStream open(String name) throws FileNotFoundException;

    /**
     * Opens an input stream for the given file.
     *
     * @param file file to read
     * @return InputStream
     * @throws FileNotFoundException
     */
    public FileInputStream open(File file) throws FileNotFoundException;
}
