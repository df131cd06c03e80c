/*
 * Subclasses FileInputStream so that each stream passes itself to a StreamInputCollection once the
 * file is opened and is removed from it on the first close. An open flag keeps repeated close
 * calls, including the one from finalize, from removing it again.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CustomFileInputStream extends FileInputStream {

    private final StreamInputCollection streamCollection;
    private boolean open;

    public CustomFileInputStream(StreamInputCollection streamCollection, File file) throws FileNotFoundException {
        super(file);
        this.streamCollection = streamCollection;
        // Registration happens only after super(file) succeeds, so a missing file throws before
        // anything is added to the collection.
        this.streamCollection.add(this);
        this.open = true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Only the first close removes this stream; later calls still close the underlying file
        // but skip the removal.
        if (open) {
            streamCollection.remove(this);
            open = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            // ignore
        }
        super.finalize();
    }

    public final void closeQuietly() {
        try {
            super.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
