/*
 * OkHttp request body that streams length bytes of a FileChannel starting at offset, reporting an
 * octet-stream type and that length. writeTo seeks the channel and copies the slice in blocks of
 * at most 4096 bytes.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class StreamingRequestBody extends RequestBody {
    private FileChannel channel;
    private String filename;
    private int length;
    private long offset;

    public StreamingRequestBody(FileChannel channel2, long offset2, int length2) {
        this.channel = channel2;
        this.offset = offset2;
        this.length = length2;
    }

    public final void setFilename(String filename2) {
        this.filename = filename2;
    }

    @Override
    public final MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public final long contentLength() throws IOException {
        return (long) this.length;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        int nbytes;
        if (sink == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // Seeks on every call, so each write starts from offset again. It changes the position of
        // the channel, which the caller also holds.
        this.channel.position(this.offset);
        ByteBuffer bb = ByteBuffer.allocate(4096);
        // Capping the limit at the remaining count stops reads at the end of the slice. For length
        // 5000, the reads are 4096 bytes, then a limit of 904.
        if (4096 > this.length) {
            ((Buffer) bb).limit(this.length);
        }
        int bytesWritten = 0;
        while (true) {
            nbytes = this.channel.read(bb);
            // End of file stops the loop, leaving fewer bytes written than contentLength reported.
            if (nbytes <= 0) {
                break;
            }
            bytesWritten += nbytes;
            sink.write(bb.array(), 0, nbytes);
            ((Buffer) bb).clear();
            if (this.length == bytesWritten) {
                break;
            } else if (4096 >= this.length - bytesWritten) {
                ((Buffer) bb).limit(this.length - bytesWritten);
            }
        }
        sink.flush();
    }
}
