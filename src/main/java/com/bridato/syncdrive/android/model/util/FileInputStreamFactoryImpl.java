package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Returns plain FileInputStreams; the caller owns each returned stream and must close it. Both
 * methods are final, so subclasses cannot change how streams are opened.
 */
public class FileInputStreamFactoryImpl implements FileInputStreamFactory {

    @Inject
    public FileInputStreamFactoryImpl() {}

    /**
     * Opens an input stream for the given path.
     *
     * @param name path of the file
     * @return InputStream
     * @throws FileNotFoundException
     */
    @Override
    public final FileInputStream open(String name) throws FileNotFoundException {
        return new FileInputStream(name);
    }

    /**
     * Opens an input stream for the given file.
     *
     * @param file file to read
     * @return InputStream
     * @throws FileNotFoundException
     */
    @Override
    public final FileInputStream open(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
