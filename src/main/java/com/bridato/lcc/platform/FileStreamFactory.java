package com.bridato.lcc.platform;

import java.io.IOException;

/**
 * Provides file streams for the platform.
 */
public interface FileStreamFactory {

    /**
     * Opens a file for input. If an error occurred during the opening, an
     * exception will be thrown.
     * 
     * @param path
     *            The path of the open file.
     * @return a new InputStream for reading the requested file.
     * @throws IOException
     *             in case an error occurred during opening the file.
     */
    abstract FileInputStream openInputStream(String path) throws IOException;

    /**
     * Opens a new or existing file for writing. If an error occurred during
     * the opening, an exception will be thrown.
     * 
     * @param path
     *            The path of the file to open.
     * @param append
     *            whether to append to an existing file.
     * @return a new OutputStream for writing to the requested file.
     * @throws IOException
     *             in case an error occurred during opening the file.
     */
    abstract FileOutputStream openOutputStream(String path, boolean append) throws IOException;

    /**
     * Opens a new or existing file for writing. If an error occurred during
     * the opening, an exception will be thrown.
     * 
     * @param file
     *            The file to open.
     * @return a new java.io.FileOutputStream for writing to the requested file.
     * @throws IOException
     *             in case an error occurred during opening the file.
     */
    abstract java.io.FileOutputStream openFileOutputStream(java.io.File file) throws IOException;

}
