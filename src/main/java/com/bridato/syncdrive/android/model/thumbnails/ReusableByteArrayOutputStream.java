package com.bridato.syncdrive.android.model.thumbnails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes its backing array so callers can read data without a copy.
 */
public class ReusableByteArrayOutputStream extends ByteArrayOutputStream {
    private byte[] readBuffer;

    public ReusableByteArrayOutputStream() {
        super();

        readBuffer = new byte[ 16384 ];
    }

    /**
     * @return internal buffer of stream
     */
    public final byte[] getBuffer() {
        // Only the first size() bytes are valid.
        return buf;
    }

    /**
     * Resets stream and shrink internal buffer if it too big
     */
    final void resetAndShrink() {
        if (null != buf) {
            // Buffers over 262144 bytes are swapped for a 32-byte one so one large read does not
            // keep memory held.
            if (262144 < buf.length) {
                buf = new byte[ 32 ];
            }
        }
        reset();
    }

    /**
     * Puts data from input stream to memory buffer
     * @param in - InputStream with data to store
     * @return number of bytes read from stream
     * @throws IOException
     */
    public final int readFrom( final InputStream in ) throws IOException {
        int result = 0;

        int iPortion;
        // Reads 16384-byte chunks until end of stream and returns the total copied.
        while( -1 != ( iPortion = in.read( readBuffer ) ) ) {
            write( readBuffer, 0, iPortion );
            result += iPortion;
        }

        return result;
    }

    /**
     * @return internal buffer used for read data from stream
     */
    public final byte[] getReadBuffer() {
        return readBuffer;
    }
}
