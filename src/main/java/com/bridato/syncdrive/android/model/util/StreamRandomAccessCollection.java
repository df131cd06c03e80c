/*
 * Injected singleton holding a synchronized, initially empty list of weak references to
 * RandomAccessFile objects. The package-private field is reached directly by other classes in the
 * package.
 */
package com.bridato.syncdrive.android.model.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamRandomAccessCollection {
    List<WeakReference<RandomAccessFile>> streams;

    @Inject
    public StreamRandomAccessCollection() {
        streams = Collections.synchronizedList(new ArrayList<WeakReference<RandomAccessFile>>());
    }
}
