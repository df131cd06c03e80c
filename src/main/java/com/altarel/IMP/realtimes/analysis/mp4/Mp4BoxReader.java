/*
 * Walks the boxes of an MPEG-4 stream one header at a time. Any box whose type is in the container
 * set is entered instead of skipped, so callers see a flattened, depth-first sequence. The caller
 * loops on nextBox, reads getBoxType, and may call getPayload for the current box; a payload that
 * was not read is skipped on the following nextBox call. Errors, including reaching the end of the
 * stream, are logged and end the iteration by making nextBox return false.
 */
package com.altarel.IMP.realtimes.analysis.mp4;

import com.altarel.util.TagLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Reads and iterates boxes in MPEG-4 data stream.
 */

public class Mp4BoxReader {
    
    private DataInputStream input;
    private Set<String> containerTypes;
    /**
     * Payload length of the current box, that is, the declared size minus its header; 0 means the
     * box runs to the end of the stream.
     */
    private long boxSize;
    private String boxType;
    
    /**
     * Cached payload of the current box; it is null until getPayload reads it and is reset to null
     * at each new header.
     */
    private byte[] payload;
    
    public Mp4BoxReader(InputStream is, Set<String> containerTypes) {
        this.input = new DataInputStream(is);
        this.containerTypes = containerTypes;
    }
    
    public boolean nextBox() {
        boolean result = false;
        
        try {
            // Skip the payload of a non-container box that was not read.
            if (boxType != null && !isContainer(boxType) && payload == null) {
                skipPayload();
            }
            // Read the next box header unless the last box extends to the end of the stream.
            if (boxType == null || isContainer(boxType) || boxSize != 0) {
                long tempSize = readBoxSize();
                boxType = readBoxType();
                if (tempSize == 0) {
                    boxSize = 0;
                }
                else if (tempSize == 1) {
                    long tempLongSize = input.readLong();
                    // A size of 1 means a 64-bit size follows, and that size counts the 8-byte
                    // header plus the 8-byte extended field, hence subtracting 16.
                    boxSize = tempLongSize - 8 - 8;
                }
                else {
                    // The 32-bit size includes the 8-byte size and type header, so a 24-byte box
                    // has 16 bytes of payload.
                    boxSize = tempSize - 8;
                }
                payload = null;
                result = true;
            }
        } catch (IOException ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
        }
        
        return result;
    }
    
    public String getBoxType() {
        return boxType;
    }
    
    public byte[] getPayload() {
        if (payload != null) {
            // If payload was already read, return it.
            return payload;
        }
        
        if (boxSize < 0 || boxSize > Integer.MAX_VALUE) {
            TagLogger.error("RP-RealTimes", "Invalid box size " + boxSize + " for box " + boxType);
            return null;
        }
        
        try {
            // Read in chunks so that memory use follows the data actually present in the stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long remaining = boxSize;
            while (remaining > 0) {
                // Reading stops early at the end of the stream, so the returned payload can be
                // shorter than boxSize.
                int count = input.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                if (count < 0) {
                    break;
                }
                buffer.write(chunk, 0, count);
                remaining -= count;
            }
            payload = buffer.toByteArray();
            return payload;
        } catch (IOException ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            return null;
        }
    }
    
    private boolean skipPayload() {
        try {
            long remaining = boxSize;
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
            return true;
        } catch (IOException ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            return false;
        }
    }
    
    private long readBoxSize() throws IOException {
        // Masking treats the size as unsigned, so 0xFFFFFFFF reads as 4294967295 instead of -1.
        return input.readInt() & 0xFFFFFFFFL;
    }
    
    private String readBoxType() throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        
        return new String(bytes);
    }
    
    private boolean isContainer(String type) {
        return containerTypes.contains(type);
    }
    
}
