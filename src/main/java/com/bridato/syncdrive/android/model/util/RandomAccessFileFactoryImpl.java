/*
 * Opens RandomAccessFiles bound to the StreamRandomAccessCollection injected here; file and mode
 * pass through unchanged, so a FileNotFoundException from opening reaches the caller.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Opens RandomAccessFiles that are listed in the app's StreamRandomAccessCollection.
 */
public class RandomAccessFileFactoryImpl implements RandomAccessFileFactory {

    private final StreamRandomAccessCollection streamCollection;

    @Inject
    public RandomAccessFileFactoryImpl(StreamRandomAccessCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final RandomAccessFile create(File file, String mode) throws FileNotFoundException {
        return new RandomAccessFile(streamCollection, file, mode);
    }
}
