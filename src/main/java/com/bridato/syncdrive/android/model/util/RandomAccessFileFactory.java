package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

/** Opens a RandomAccessFile listed in the app's StreamRandomAccessCollection (the module binds RandomAccessFileFactoryImpl). */
public interface RandomAccessFileFactory {

    RandomAccessFile create(File file, String mode) throws FileNotFoundException;
}
