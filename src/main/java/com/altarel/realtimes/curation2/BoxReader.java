/*
 * Walks MP4/MOV boxes one header at a time from a single forward-only stream, flattening the box
 * tree in file order. Each advance first skips the unread payload of the current leaf box, then
 * reads the next 8- or 16-byte header. Boxes whose type is in the container set are not skipped,
 * so the next header read is their first child. Callers read the type, may pull the payload once,
 * then advance again; all position state lives in the current type, cached payload and remaining
 * size.
 */
package com.altarel.realtimes.curation2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Simple recursive descending reader for MP4 and MOV boxes
 */
public class BoxReader {

    //--- fields ---------------------------------------------------------------

    private DataInputStream input;
    /**
     * Box types whose payload is a sequence of child boxes; these are entered rather than skipped.
     */
    private Set<String> containers;

    private String boxType;
    private byte[] payload;
    /**
     * Payload byte count of the current box, i.e. its declared size minus the header.
     */
    private long remainingSize;

    //--- constructors ---------------------------------------------------------

    public BoxReader(InputStream input, Set<String> containers) {
        this.input = new DataInputStream(input);
        this.containers = containers;
    }

    //--- methods --------------------------------------------------------------

    public boolean advance() {
        boolean result = false;

        try {
            // Payload not already consumed by getPayload must be skipped so that the stream sits
            // at the next sibling header.
            if (boxType != null && !isContainer(boxType)) {
                if (payload == null) {
                    skipPayload();
                }
            }

            // A leaf whose remaining size is 0 ends iteration; a size-0 header means the box runs
            // to the end of the stream.
            if (boxType == null || isContainer(boxType) || remainingSize != 0) {
                // readInt at end of stream throws, caught below, so advance returns false.
                long boxSize = readBoxSize();
                boxType = readBoxType();
                if (boxSize == 0) {
                    remainingSize = 0;
                } else if (boxSize == 1) {
                    // Size 1 means a 64-bit size follows the type, giving a 16-byte header; e.g.
                    // 100 leaves 84 payload bytes.
                    remainingSize = input.readLong() - 16;
                } else {
                    remainingSize = boxSize - 8;
                }
                payload = null;
                result = true;
            }
        } catch (IOException e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
        }

        return result;
    }

    public String getBoxType() {
        return boxType;
    }

    /**
     * Reads the current box's payload once and caches it; it must be called before the next
     * advance, and on a container it would consume the children.
     */
    public byte[] getPayload() {
        if (payload != null) {
            return payload;
        }

        try {
            if (remainingSize < 0 || remainingSize > Integer.MAX_VALUE) {
                throw new IOException("Invalid box size: " + remainingSize);
            }
            ByteArrayOutputStream buffer =
                new ByteArrayOutputStream((int) Math.min(remainingSize, 8192L));
            byte[] chunk = new byte[8192];
            long remaining = remainingSize;
            while (remaining > 0) {
                int count = input.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                // A stream that ends early yields a shorter payload rather than an error.
                if (count < 0) {
                    break;
                }
                buffer.write(chunk, 0, count);
                remaining -= count;
            }
            payload = buffer.toByteArray();
            return payload;
        } catch (IOException e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
        }

        return null;
    }

    private boolean skipPayload() {
        boolean result = false;

        try {
            long remaining = remainingSize;
            while (remaining > 0) {
                long skipped = input.skip(remaining);
                if (skipped <= 0) {
                    // skip may move nothing before the end; read one byte to tell.
                    if (input.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            result = true;
        } catch (IOException e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
        }

        return result;
    }

    private long readBoxSize() throws IOException {
        // Masks the value so the 32-bit size is read as unsigned.
        return input.readInt() & 0xFFFFFFFFL;
    }

    private String readBoxType() throws IOException {
        byte[] result = new byte[4];

        input.readFully(result);

        return new String(result);
    }

    private boolean isContainer(String boxType) {
        return containers.contains(boxType);
    }
}
