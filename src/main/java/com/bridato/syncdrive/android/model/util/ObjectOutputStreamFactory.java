/*
 * Creates the project's ObjectOutputStream over a given output stream.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;

public interface ObjectOutputStreamFactory {
    ObjectOutputStream createObjectOutputStream(OutputStream outputStream) throws IOException;
}
