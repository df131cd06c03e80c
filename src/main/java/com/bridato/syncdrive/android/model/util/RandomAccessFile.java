package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Random access file that registers itself in a {@link StreamRandomAccessCollection}.
 */
public class RandomAccessFile extends java.io.RandomAccessFile {

    private final StreamRandomAccessCollection collection;

    /**
     * Opens the file with the specified mode and adds this instance to the collection.
     *
     * @throws FileNotFoundException If an error occurs opening or creating the file.
     */
    public RandomAccessFile(StreamRandomAccessCollection collection, File file, String mode) throws FileNotFoundException {
        super(file, mode);

        this.collection = collection;
        // Registered by weak reference, so the collection alone does not keep an unclosed file
        // reachable, and finalize can still close it.
        this.collection.streams.add(new WeakReference<RandomAccessFile>(this));
    }

    /**
     * Close Connection and remove from collection
     */
    @Override
    public void close() throws IOException {
        StreamRandomAccessCollection collection = this.collection;
        // Removes this file's entry and stops there. Cleared references met earlier are pruned on
        // the way.
        for (WeakReference<RandomAccessFile> ref : collection.streams) {
            if (ref == null) {
                continue;
            }
            RandomAccessFile connection = ref.get();

            if (connection != null && this != null && connection==this) {
                collection.streams.remove(ref);
                break;
            } else if (connection==null) {
                collection.streams.remove(ref);
            }
        }
        // The file is closed even when no matching entry is found.
        super.close();
    }

    /**
     * Finalize Connection
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Closes files that were never closed explicitly. An IOException here is ignored so
            // finalization continues.
            close();
        }
        catch (IOException e) {
            // Ignore
        }
        super.finalize();
    }

}
