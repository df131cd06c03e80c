package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.inject.Inject;

/** Opens the file through the mockable factory com.minonia.mockable.java.io.RandomAccessFileFactory. */
public class RandomAccessFileFactoryImpl implements RandomAccessFileFactory {

    @Inject
    public RandomAccessFileFactoryImpl() {
    }

    @Override
    public RandomAccessFile create(File file, String mode) throws FileNotFoundException {
        return com.minonia.mockable.java.io.RandomAccessFileFactory.createRandomAccessFile(file, mode);
    }
}
