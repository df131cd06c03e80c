package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/** Opens a RandomAccessFile (the module binds RandomAccessFileFactoryImpl). */
public interface RandomAccessFileFactory {

    RandomAccessFile create(File file, String mode) throws FileNotFoundException;
}
