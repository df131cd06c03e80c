/*
 * Creates the project's ObjectInputStream over a given stream. Every stream made here registers in
 * the one injected StreamInputCollection, so all are tracked in the same place.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectInputStreamFactoryImpl implements ObjectInputStreamFactory {
    private final StreamInputCollection streamCollection;

    @Inject
    public ObjectInputStreamFactoryImpl(StreamInputCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final ObjectInputStream createObjectInputStream(InputStream iStream) throws IOException {
        return new ObjectInputStream(this.streamCollection, iStream);
    }
}
