/*
 * Multipart body part that streams one slice of a file (length bytes starting at offset) from a
 * FileChannel for the Apache HTTP mime library. It reports the slice length as its content length,
 * binary as its transfer encoding and octet-stream as its type. writeTo is where the bytes are
 * actually read and copied.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class ChunkContentBody extends AbstractContentBody {
    private FileChannel channel;
    private String charset;
    private int contentLength;
    private String filename;
    private long offset;

    private ChunkContentBody(FileChannel channel2, long offset2, int length, String mimeType, String charset2, String fileName) {
        super(mimeType);
        this.channel = channel2;
        this.filename = null;
        this.charset = null;
        this.contentLength = length;
        this.offset = offset2;
    }

    public ChunkContentBody(FileChannel channel2, long offset2, int length) {
        this(channel2, offset2, length, "application/octet-stream", null, null);
    }

    public final void setFilename(String filename2) {
        this.filename = filename2;
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public long getContentLength() {
        return (long) this.contentLength;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        int nbytes;
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // Each write seeks back to offset first, so the part can be written again from the start.
        // This moves the position of the channel, which the caller also holds.
        this.channel.position(this.offset);
        ByteBuffer bb = ByteBuffer.allocate(4096);
        // The buffer limit never exceeds the bytes still owed, so reading stops at the end of the
        // slice. For length 10000, the reads are 4096, then 4096, then a limit of 1808.
        if (4096 > this.contentLength) {
            ((Buffer) bb).limit(this.contentLength);
        }
        int bytesWritten = 0;
        while (true) {
            nbytes = this.channel.read(bb);
            // Ends early at end of file, so fewer than getContentLength bytes may be sent when the
            // file is shorter than offset plus length.
            if (nbytes <= 0) {
                break;
            }
            bytesWritten += nbytes;
            out.write(bb.array(), 0, nbytes);
            ((Buffer) bb).clear();
            if (this.contentLength == bytesWritten) {
                break;
            } else if (4096 >= this.contentLength - bytesWritten) {
                ((Buffer) bb).limit(this.contentLength - bytesWritten);
            }
        }
        out.flush();
    }
}
