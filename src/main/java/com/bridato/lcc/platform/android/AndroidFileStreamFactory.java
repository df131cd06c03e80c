/*
 * Implements the platform stream factory for Android. The path-based openers return the Android
 * input and output stream wrappers. The File-based opener returns a plain java.io.FileOutputStream
 * built without an append flag, so it truncates an existing file.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileOutputStream;
import com.bridato.lcc.platform.FileStreamFactory;

import java.io.File;
import java.io.IOException;

class AndroidFileStreamFactory implements FileStreamFactory {

    @Override
    public final FileInputStream openInputStream(String path) throws IOException {
        return new AndroidFileInputStream(path);
    }

    @Override
    public final FileOutputStream openOutputStream(String path, boolean append) throws IOException {
        return new AndroidFileOutputStream(path, append);
    }

    @Override
    public final java.io.FileOutputStream openFileOutputStream(File file) throws IOException {
        return new java.io.FileOutputStream(file);
    }

}
