/*
 * Parses one box from a DataSource. It reads the 8-byte size/type header, plus an optional 64-bit
 * size and a 16-byte uuid. It rejects sizes that cannot fit in the header or the remaining data,
 * asks the subclass's createBox for an instance, then passes the stream, the header buffer and the
 * content size to that box's own parse. The header bytes go through a per-thread buffer, so
 * concurrent parses on different threads do not share it.
 */
package com.coremedia.iso;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public abstract class AbstractBoxParser implements BoxParser {
    private static Logger LOG = Logger.getLogger(AbstractBoxParser.class.getName());

    //parser utils
    ThreadLocal<ByteBuffer> bufferHolder = new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            // 32 bytes is enough for the largest header read here: 8 compact bytes, 8 bytes of
            // 64-bit size and 16 bytes of uuid.
            return ByteBuffer.allocate(32);
        }
    };

    /**
     * {@inheritDoc}
     * @param in {@inheritDoc}
     * @param parent {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    @Override
    public final Box parseBox(DataSource in, Container parent) throws IOException {

        Box box = null;
        // The start offset is kept so a truncated header can rewind the source before the
        // EOFException is thrown.
        long start = in.position();
        // Rewind plus limit 8 makes the next reads fill exactly the size and type fields.
        bufferHolder.get().rewind().limit(8);

        // read the 8-byte box header
        while (true) {
            // Partial reads are retried until the buffer is full; a count of 0 just loops again,
            // and only a negative count before the buffer fills raises EOF.
            int count = in.read(bufferHolder.get());
            if (!bufferHolder.get().hasRemaining()) {
                break;
            }
            if (count < 0) {
                in.position(start);
                throw new EOFException();
            }
        }
        bufferHolder.get().rewind();

        long size = IsoTypeReader.readUInt32(bufferHolder.get());

        // Sizes 0 and 1 are markers handled below, and 2 to 7 cannot even hold the 8-byte header,
        // so parsing stops with null.
        if ((size < 8) && (size > 1)) {
            LOG.severe("Plausibility check failed: size < 8 (size = " + size + "). Stop parsing!");
            return null;
        }

        String type = IsoTypeReader.readFourCC(bufferHolder.get());

        long contentSize;
        // Size 1 means a 64-bit size follows the type; size 0 means the content runs to the end of
        // the source.
        if (size == 1) {
            // a 64-bit size follows the type
            bufferHolder.get().limit(16);
            in.read(bufferHolder.get());

            bufferHolder.get().position(8);
            // The 16 bytes are the compact header plus the 64-bit size, so a large size of 100
            // leaves 84 content bytes.
            contentSize = IsoTypeReader.readUInt64(bufferHolder.get()) - 16;

        } else if (size == 0) {
            // the box extends to the end of the source
            contentSize = in.size() - in.position();
        } else {
            // For example, size 24 gives 16 bytes of content.
            contentSize = size - 8;
        }
        byte[] userType = null;
        if ("uuid".equals(type)) {
            // Extending the limit by 16 places the uuid directly after whatever header bytes are
            // already in the buffer, at 8..23 or 16..31; the loop copies the 16 bytes just before
            // the position.
            bufferHolder.get().limit(bufferHolder.get().limit() + 16);
            in.read(bufferHolder.get());
            userType = new byte[16];
            for (int i = bufferHolder.get().position() - 16; i < bufferHolder.get().position(); i++) {
                userType[i - (bufferHolder.get().position() - 16)] = bufferHolder.get().get(i);
            }
            contentSize -= 16;
        }

        if (contentSize < 0) {
            LOG.severe("Plausibility check failed: content size < 0 (size = " + contentSize + "). Stop parsing!");
            return null;
        }
        // Content that would run past the end of the source is refused instead of handed to the
        // box.
        long remaining = in.size() - in.position();
        if (contentSize > remaining) {
            LOG.severe("Plausibility check failed: content size exceeds remaining data (size = " + contentSize + ", remaining = " + remaining + "). Stop parsing!");
            return null;
        }

        // A parent that is not a Box, such as a top-level container, contributes an empty parent
        // type.
        box = createBox(type, userType, parent instanceof Box ? ((Box) parent).getType() : "");
        box.setParent(parent);
        // Rewind keeps the current limit, so the box sees the header bytes already consumed in the
        // buffer.
        bufferHolder.get().rewind();

        box.parse(in, bufferHolder.get(), contentSize, this);

        return box;
    }


    /**
     * Subclasses map a four-character type, optional uuid and parent type to a box instance;
     * parseBox calls setParent and parse on it right away.
     */
    public abstract Box createBox(String type, byte[] userType, String parentType);
}
