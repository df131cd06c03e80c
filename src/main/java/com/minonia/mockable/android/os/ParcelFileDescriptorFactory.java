package com.minonia.mockable.android.os;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * A factory class wrapping {@link ParcelFileDescriptor} methods in a singleton which can be injected
 * and mocked in unit tests.
 */
public class ParcelFileDescriptorFactory {

    /**
     * Instantiates a new ParcelFileDescriptorFactory
     */
    @Inject
    public ParcelFileDescriptorFactory() {
    }

    /**
     * Create a new read-only ParcelFileDescriptor accessing a given file.
     *
     * @param file The file to be opened.
     * @param mode Ignored; the file is always opened with ParcelFileDescriptor.MODE_READ_ONLY.
     * @return A new ParcelFileDescriptor pointing to the given file.
     * @throws FileNotFoundException if the file could not be opened
     */
    public static ParcelFileDescriptor openFile(File file, int mode) throws FileNotFoundException {
        // A missing or unreadable file throws rather than returning null. The caller owns the
        // descriptor and must close it. This class is not @Singleton, so each injection gets a new
        // instance.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
