package com.bridato.lcc.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * A local file opened for reading through the platform.
 */
public abstract class FileInputStream extends InputStream {
    @Override
    public abstract int read() throws IOException;
}
