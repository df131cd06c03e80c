/*
 * Creates java.io.File objects from a path, or from a parent directory and a child name. Nothing
 * on disk is touched or checked.
 */
package com.minonia.mockable.java.io;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileFactory {
    @Inject
    public FileFactory() {
    }

    static public File createFile(String pathName) {
        return new File(pathName);
    }

    static public File createChildFile(File path, String childName) {
        return new File(path, childName);
    }
}
