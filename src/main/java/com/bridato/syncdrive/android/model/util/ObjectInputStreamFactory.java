package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens ObjectInputStreams through an injectable object.
 */
public interface ObjectInputStreamFactory {
    ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException;
}
