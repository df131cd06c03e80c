/*
 * Opens a RandomAccessFile in the given mode, such as "r" or "rw". A file that is missing in read
 * mode raises FileNotFoundException.
 */
package com.minonia.mockable.java.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RandomAccessFileFactory {

    @Inject
    public RandomAccessFileFactory() {
    }

    public static RandomAccessFile createRandomAccessFile(File file, String io_mode) throws FileNotFoundException {
        return new RandomAccessFile(file, io_mode);
    }
}
