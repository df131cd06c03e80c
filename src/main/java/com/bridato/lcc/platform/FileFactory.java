package com.bridato.lcc.platform;

import java.io.File;

/**
 * Gives the local file at a path.
 */
public interface FileFactory {
    File getFile(String path);
}
