/*
 * Opens files for writing as FileOutputStreams that each register themselves in the one
 * StreamOutputCollection this factory was built with, so every stream handed out can be found
 * while it is open. The create overloads differ only in how the file and the append flag are
 * given, and the two remaining methods delegate to create(File).
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.inject.Inject;

/**
 * Opens FileOutputStreams that are listed in the app's StreamOutputCollection.
 */
public class FileOutputStreamFactoryImpl implements FileOutputStreamFactory {

    /**
     * Shared by every stream made here: each stream adds itself when constructed and removes
     * itself on its first close.
     */
    private final StreamOutputCollection streamCollection;

    @Inject
    public FileOutputStreamFactoryImpl(StreamOutputCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final FileOutputStream create(File file) throws FileNotFoundException {
        // Append is false, so an existing file is truncated to zero length when opened.
        return new FileOutputStream(streamCollection, file, false);
    }

    @Override
    public final FileOutputStream create(String path) throws FileNotFoundException {
        return new FileOutputStream(streamCollection, new File(path), false);
    }

    @Override
    public final FileOutputStream create(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(streamCollection, file, append);
    }

    @Override
    public final FileOutputStream createFileOutputStream(File file) throws FileNotFoundException {
        return create(file);
    }

    /**
     * Typed as a plain OutputStream, yet the stream is registered in the collection like those
     * from create.
     */
    @Override
    public final OutputStream open(File file) throws FileNotFoundException {
        return create(file);
    }
}
