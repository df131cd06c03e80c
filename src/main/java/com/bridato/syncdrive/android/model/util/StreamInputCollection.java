/*
 * Registry of input streams held through weak references, so registering a stream does not keep it
 * from being garbage collected. Every access happens under the list's own monitor, which is the
 * lock used by the synchronized list. closeAll closes each stream that is still live and empties
 * the list, while remove drops a single stream and prunes any cleared references it passes along
 * the way.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamInputCollection {
    /**
     * Package-private, so other classes in the package can reach the list directly.
     */
    final List<WeakReference<InputStream>> streams;

    @Inject
    public StreamInputCollection() {
        streams = Collections.synchronizedList(new ArrayList<WeakReference<InputStream>>());
    }

    public final void add(InputStream inputStream) {
        streams.add(new WeakReference<InputStream>(inputStream));
    }

    /**
     * Matches by identity and stops at the first match; cleared references before the match are
     * removed too, while later ones stay. A null argument only prunes cleared references.
     */
    public final void remove(InputStream inputStream) {
        synchronized (streams) {
            for (int i = 0; i < streams.size(); i++) {
                try {
                    WeakReference<InputStream> inputRef = streams.get(i);
                    if (inputRef != null) {
                        InputStream input = inputRef.get();
                        if (input != null && null != inputStream && input == inputStream) {
                            streams.remove(inputRef);
                            break;
                        }
                        if (input == null) {
                            streams.remove(inputRef);
                            // Removal shifts later entries down, so the index steps back to avoid
                            // skipping one.
                            i--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void closeAll() {
        synchronized (streams) {
            for (int i = 0; i < streams.size(); i++) {
                try {
                    WeakReference<InputStream> inputRef = streams.get(i);
                    if (inputRef != null) {
                        InputStream input = inputRef.get();
                        if (input != null) {
                            try {
                                // Streams offering closeQuietly are closed through it, and any
                                // other stream through close().
                                if (input instanceof CustomFileInputStream) {
                                    ((CustomFileInputStream)input).closeQuietly();
                                } else if (input instanceof ObjectInputStream) {
                                    ((ObjectInputStream)input).closeQuietly();
                                } else {
                                    input.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Each non-null entry is removed whether it was closed, already cleared,
                        // or failed to close; the index step back keeps the loop on the shifted
                        // list.
                        streams.remove(inputRef);
                        i--;
                    }
                } catch (Exception e) {
                    // Any other failure for an entry is printed and the loop moves on to the next
                    // index.
                    e.printStackTrace();
                }
            }
        }
    }
}
