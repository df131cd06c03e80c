package com.bridato.lcc.platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A local file opened for writing through the platform.
 */
public abstract class FileOutputStream extends OutputStream {
    @Override
    public abstract void write(int b) throws IOException;
}
