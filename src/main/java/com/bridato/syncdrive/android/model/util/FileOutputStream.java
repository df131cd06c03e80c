package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file output stream that is listed in StreamOutputCollection while it is open, so that the
 * streams still open can be found and closed together.
 */
public class FileOutputStream extends java.io.FileOutputStream {

    private final StreamOutputCollection streamCollection;

    private boolean open;

    public FileOutputStream(StreamOutputCollection streamCollection, File file, boolean append)
            throws FileNotFoundException {
        super(file, append);
        this.streamCollection = streamCollection;
        this.streamCollection.add(this);
        this.open = true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (open) {
            streamCollection.remove(this);
            open = false;
        }
    }

    public final void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            // ignore
        }
    }
}
