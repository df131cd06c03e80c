/*
 * Extends the standard object input stream so each instance registers itself in a shared
 * StreamInputCollection when built and removes itself when closed. finalize closes any instance
 * its owner did not.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;

public class ObjectInputStream extends java.io.ObjectInputStream {
    private final StreamInputCollection streamCollection;

    public ObjectInputStream(StreamInputCollection streamCollection, InputStream inputStream) throws IOException {
        super(inputStream);
        this.streamCollection = streamCollection;
        // Registration comes after super has read the stream header, so a constructor that throws
        // leaves nothing in the collection.
        this.streamCollection.add(this);
    }

    public void close() throws IOException {
        super.close();
        this.streamCollection.remove(this);
    }

    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
        }
        super.finalize();
    }

    public final void closeQuietly() {
        try {
            // Closes the underlying stream but, unlike close, leaves this entry in the collection.
            super.close();
        } catch (IOException e) {
        }
    }
}
