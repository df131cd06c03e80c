/*
 * A fixed-capacity ring buffer of bytes made of 32 KB blocks, used to pass data from a producer
 * such as MemoryDownload to a consumer such as MemoryUpload. readPos and writePos wrap modulo
 * capacity, and size counts the unread bytes between them. write and read split each transfer at
 * block boundaries: before each copy, getWriteBlock or getReadBlock sets the offset and chunk
 * fields that the loops then use. write, read, closeWrite and freeSpace run under one lock. Blocks
 * are allocated on first use, and once closeWrite is called, an empty stream reads as -1.
 */
package com.altarel.IMP.transfermanager;

import java.io.IOException;
import java.util.ArrayList;

public class MemoryStream
{
    /**
     * A stream of blockCount blocks, open for reading and writing.
     */
    public MemoryStream(int blockCount)
    {
        lock = new Object();
        blocks = new ArrayList<Block>(blockCount);
        this.blockCount = blockCount;
        // For example, 4 blocks give 131072 bytes.
        capacity = blockCount * KB_32_SIZE;
        flags = MFLAG_reading | MFLAG_writing;
    }

    public int write(byte[] buf, int offset, int size) throws IndexOutOfBoundsException, IllegalArgumentException, IOException
    {
        synchronized (lock)
        {
            if ((flags & MFLAG_writing) == 0) throw new IOException("memory stream is closed for writing");
            if (buf == null) throw new IllegalArgumentException();
            if (offset < 0 || size < 0 || (offset + size) > buf.length) throw new IndexOutOfBoundsException();

            // Writes can be partial: only the free space is accepted, so the return value may be
            // less than size, and is 0 when the buffer is full.
            int bytesAvail = capacity - getSize();
            int bytesToTransfer = Math.min(bytesAvail, size);
            int totalBytesWritten = bytesToTransfer;
            int bytesWritten = -1;
            // Each pass copies at most to the end of the current block. For example, at writePos
            // 32760 a 20-byte write puts 8 bytes at the end of block 0 and 12 at the start of
            // block 1.
            while (bytesToTransfer > 0 && bytesWritten != 0)
            {
                Block block = getWriteBlock(bytesToTransfer);
                // writeChunk was just set by getWriteBlock, so the call order here matters.
                int bytesInBlock = Math.min(writeChunk, bytesToTransfer);
                bytesWritten = block.write(buf, offset, writeOffset, bytesInBlock);
                bytesToTransfer -= bytesWritten;
                offset += bytesWritten;
                this.size += bytesWritten;
                writePos += bytesWritten;
                // Wraps to 0 past the end of the last block.
                writePos %= capacity;
                totalWritten += bytesWritten;
            }

            return totalBytesWritten;
        }
    }

    public int read(byte[] buf, int offset, int size) throws IndexOutOfBoundsException, IllegalArgumentException, IOException
    {
        synchronized (lock)
        {
            if ((flags & MFLAG_reading) == 0) throw new IOException("memory stream is closed for reading");
            if (buf == null) throw new IllegalArgumentException();
            if (offset < 0 || size < 0 || (offset + size) > buf.length) throw new IndexOutOfBoundsException();

            int bytesToTransfer = Math.min(getSize(), size);
            // 0 means the writer is still open and nothing is buffered yet, so the caller should
            // retry; -1 comes only when the stream is empty and closed for writing.
            if (bytesToTransfer == 0)
            {
                // at EOF when stream is closed for write.
                return (flags & MFLAG_writing) == 0 ? -1 : 0;
            }

            int totalBytesRead = bytesToTransfer;
            while (bytesToTransfer > 0)
            {
                Block block = getReadBlock(bytesToTransfer);
                int bytesInBlock = Math.min(readChunk, bytesToTransfer);
                int bytesRead = block.read(buf, offset, readOffset, bytesInBlock);
                bytesToTransfer -= bytesRead;
                offset += bytesRead;
                readPos += bytesRead;
                readPos %= capacity;
                this.size -= bytesRead;
                totalRead += bytesRead;
            }
            return totalBytesRead;
        }
    }

    /**
     * Only writing is closed; readers can still drain the remaining bytes.
     */
    public void closeWrite()
    {
        synchronized (lock)
        {
            flags &= ~MFLAG_writing;
        }
    }

    public int freeSpace()
    {
        synchronized (lock)
        {
            // The room a writer can fill: capacity minus the unread bytes.
            return capacity - getSize();
        }
    }

    public long getTotalWritten()
    {
        return totalWritten;
    }

    static private final int KB_32_SIZE = 32768;
    static private final int MFLAG_reading = 1;
    static private final int MFLAG_writing = 2;

    private Object lock;

    private ArrayList<Block> blocks;
    private int readPos; // points to first byte in stream
    private int writePos; // points to one byte past last byte in stream
    private int size;
    private int readChunk;
    private int writeChunk;
    private int readOffset;
    private int writeOffset;
    private int blockCount;
    private int capacity;
    private int flags;
    private long totalWritten;
    private long totalRead;


    // return block for current write position and limit the length to what a block can hold
    private Block getWriteBlock(int len)
    {
        int blockIndex = writePos / KB_32_SIZE; // gives us index of block since it has to fall on a block boundary
        Block b = getBlock(blockIndex);
        writeOffset = writePos % KB_32_SIZE;
        // The chunk is limited both by the room left in this block and by the free space in the
        // stream.
        writeChunk = Math.min(KB_32_SIZE - writeOffset, capacity - size);
        return b;
    }

    private Block getReadBlock(int len)
    {
        int blockIndex = readPos / KB_32_SIZE; // gives us index of block since it has to fall on a block boundary
        Block b = getBlock(blockIndex);
        readOffset = readPos % KB_32_SIZE;
        // A read chunk stops at the end of the block or at the last buffered byte, whichever comes
        // first.
        readChunk = Math.min(KB_32_SIZE - readOffset, size);
        return b;
    }

    // lock was acquired in the public API
    private Block getBlock(int absoluteBlockCount)
    {
        Block block = null;
        // Positions already wrap by capacity, so the modulo keeps the index within blockCount.
        int index = absoluteBlockCount % blockCount; // we wrap around blocks and reuse them
        if (index < blocks.size()) block = blocks.get(index);

        if (block == null)
        {
            block = new Block();
            block.index = index;
            // The write position starts at 0 and only moves forward, and reads never pass it. So
            // each new index is reached in order and equals blocks.size(), which makes this insert
            // an append.
            blocks.add(index, block); // insert at its index
        }

        return block;
    }

    public int getSize()
    {
        return size;
    }

    private class Block
    {
        private byte[] data;
        private int index;

        private Block()
        {
            // Each block holds exactly 32 KB. write and read copy len bytes with arraycopy and
            // report len as done.
            data = new byte[KB_32_SIZE];
        }

        private int write(byte[] src, int srcOffset, int offset, int len)
        {
            System.arraycopy(src, srcOffset, data, offset, len);
            return len;
        }

        private int read(byte[] dst, int dstOffset, int offset, int len)
        {
            System.arraycopy(data, offset, dst, dstOffset, len);
            return len;
        }
    }
}
