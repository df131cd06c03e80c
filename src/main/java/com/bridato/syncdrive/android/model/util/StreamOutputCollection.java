/*
 * Output-stream counterpart of the input registry. Streams are held through weak references in a
 * synchronized list and accessed under its monitor. remove drops one stream by identity, pruning
 * cleared references on the way, and closeAll closes every live stream and empties the list.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamOutputCollection {
    /**
     * Weak references let unclosed streams still be garbage collected while they are registered.
     */
    private final List<WeakReference<OutputStream>> streams;

    @Inject
    public StreamOutputCollection() {
        streams = Collections.synchronizedList(new ArrayList<WeakReference<OutputStream>>());
    }

    public final void add(OutputStream outputStream) {
        streams.add(new WeakReference<OutputStream>(outputStream));
    }

    /**
     * Stops at the first identity match, removing cleared references found before it; a null
     * argument only prunes.
     */
    public final void remove(OutputStream outputStream) {
        synchronized (streams) {
            for (int i = 0; i < streams.size(); i++) {
                WeakReference<OutputStream> inputRef = streams.get(i);
                if (inputRef != null) {
                    OutputStream output = inputRef.get();
                    if (output != null && null != outputStream && output == outputStream) {
                        streams.remove(inputRef);
                        break;
                    }
                    if (output == null) {
                        streams.remove(inputRef);
                        // Steps the index back because removal shifted the next entry into this
                        // slot.
                        i--;
                    }
                }
            }
        }
    }

    public final void closeAll() {
        synchronized (streams) {
            for (int i = 0; i < streams.size(); i++) {
                WeakReference<OutputStream> outputRef = streams.get(i);
                if (outputRef != null) {
                    OutputStream output = outputRef.get();
                    if (output != null) {
                        try {
                            // Types offering closeQuietly use it, and everything else uses
                            // close().
                            if (output instanceof FileOutputStream) {
                                ((FileOutputStream)output).closeQuietly();
                            } else if (output instanceof ObjectOutputStream) {
                                ((ObjectOutputStream)output).closeQuietly();
                            } else {
                                output.close();
                            }
                        } catch (IOException e) {
                            // Only IOException from closing is caught here; any other exception
                            // leaves closeAll, and later entries are left in the list.
                            e.printStackTrace();
                        }
                    }
                    // Removed even when the reference was already cleared, so a full pass leaves
                    // the list empty.
                    streams.remove(outputRef);
                    i--;
                }
            }
        }
    }
}
