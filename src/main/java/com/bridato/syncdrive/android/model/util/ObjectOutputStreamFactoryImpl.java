/*
 * Creates the project's ObjectOutputStream over a given stream. Every stream made here registers
 * in the one injected StreamOutputCollection, so all are tracked in the same place.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectOutputStreamFactoryImpl implements ObjectOutputStreamFactory {
    private final StreamOutputCollection streamCollection;

    @Inject
    public ObjectOutputStreamFactoryImpl(StreamOutputCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final ObjectOutputStream createObjectOutputStream(OutputStream oStream) throws IOException {
        return new ObjectOutputStream(this.streamCollection, oStream);
    }
}
