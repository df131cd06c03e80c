/*
 * Hands every stream it opens the same injected StreamInputCollection, so all streams made through
 * this factory share one collection.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Opens CustomFileInputStreams that are listed in the app's StreamInputCollection.
 */
public class CustomFileInputStreamFactoryImpl implements CustomFileInputStreamFactory {

    private final StreamInputCollection streamCollection;

    @Inject
    public CustomFileInputStreamFactoryImpl(StreamInputCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final CustomFileInputStream create(File file) throws FileNotFoundException {
        // Makes a new stream on each call; opening the file, and any FileNotFoundException, come
        // from the CustomFileInputStream constructor.
        return new CustomFileInputStream(streamCollection, file);
    }
}
