/*
 * Scans a file forward from a given offset for a four-character box type. It reads 10240-byte
 * chunks and feeds every byte to one matcher for the target and one for a terminator type. A
 * target hit returns the absolute offset of the last byte of the target's name. A terminator hit
 * reads that box's size and passes the search to a new nested searcher that starts just past the
 * box; a nested searcher throws on its own terminator, so at most one such box is skipped. End of
 * file, I/O errors, bad sizes and the scan limit all end in BoxNotFoundException.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

import com.altarel.util.TagLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

class BoxSearcher
{
    private RandomAccessFile file = null;
    private byte[] buffer = new byte[10240];
    private byte[] previousBuffer = new byte[10240];
    /**
     * Number of the chunk now in buffer, -1 before the first read; bufferOffset uses it to map
     * bytesScanned into the buffer.
     */
    private int bufferIndex = -1;
    private int bufferLength = 0;
    private String targetBox;
    private String terminatorBox;
    /**
     * Bytes fed since startOffset; on a match it is the index of the matched name's last byte,
     * relative to startOffset.
     */
    private long bytesScanned;
    private SignatureMatcher targetMatcher;
    private SignatureMatcher terminatorMatcher;
    private long startOffset;
    private boolean nested;

    public BoxSearcher(RandomAccessFile file)
    {
        this.file = file;
    }

    public long search(String target, String terminator, long offset, boolean nested) throws BoxNotFoundException
    {
    	this.startOffset = offset;
        this.targetBox = target;
        this.terminatorBox = terminator;
        this.nested = nested;
        
        try
        {
        	file.seek(offset);        	
        }
        catch (Exception ex) 
        {
        	throw new BoxNotFoundException();
		}

        // Each call builds fresh matchers and zeroes bytesScanned, but bufferIndex keeps its
        // value.
        targetMatcher = new SignatureMatcher(targetBox.getBytes());
        terminatorMatcher = new SignatureMatcher(terminatorBox.getBytes());
        bytesScanned = 0;

        readNextChunk();

        while (bufferLength != -1)
        {
            long foundBoxOffset = scanBuffer();
            if (foundBoxOffset != -1)
            {
                return foundBoxOffset;
            }

            readNextChunk();
        }

        throw new BoxNotFoundException();
    }

    private long scanBuffer() throws BoxNotFoundException
    {
        long foundBoxOffset; 

    	int offset = bufferOffset();

        while (offset < bufferLength)
        {
            targetMatcher.feed(buffer[offset]);
            terminatorMatcher.feed(buffer[offset]);

            // The limit is tested after feeding but before the match checks, so a name completed
            // past the limit is not reported.
            if (bytesScanned > 20971520L) 
            {
                TagLogger.error("RP-ChromeCast", "Finishing the search because I've reached the size limit");
                throw new BoxNotFoundException();
            }

            if (targetMatcher.isMatched())
            {
                foundBoxOffset = startOffset + bytesScanned;

                return foundBoxOffset;
            }
            else if (terminatorMatcher.isMatched())
            {
                try
                {
                    // Every branch after readBoxSize returns or throws, so the moved file pointer
                    // never affects a later chunk read by this instance.
                    long boxSize = readBoxSize();
                    
                    // A zero size would resume the search at the terminator box itself.
                    if (boxSize == 0)
                    {
                    	throw new BoxNotFoundException(); 
                    }
                    
                    if (startOffset + boxSize > file.length()) 
                    {
                    	throw new BoxNotFoundException();
                    }
                    
                    if (nested)
                    {
                        throw new BoxNotFoundException();
                    }

                    BoxSearcher boxSearcher = new BoxSearcher(file);

                    // The box starts at startOffset + bytesScanned - 7, so adding its size lands
                    // on the next box: a terminator box that starts at 100 with size 5000 resumes
                    // the search at 5100.
                    foundBoxOffset = boxSearcher.search(targetBox, terminatorBox, startOffset + bytesScanned - 7 + boxSize, true);

                    return foundBoxOffset;
                }
                catch (IOException ex)
                {
                	throw new BoxNotFoundException();
                }
            }

            offset++;
            bytesScanned++;
        }

        return -1;
    }

    private long readBoxSize() throws IOException
    {
        // The size field starts 7 bytes before the last byte of the box type
        file.seek(startOffset + bytesScanned - 7);

        long boxSize = file.readInt();
        if (boxSize == 1)
        {
            // Size 1 means a 64-bit size follows the type field, starting one byte after the
            // type's last byte.
            file.seek(startOffset + bytesScanned + 1);
            boxSize = file.readLong();
        }

        return boxSize;
    }

    private int bufferOffset()
    {
        int offset = (int) (bytesScanned - (bufferIndex * 10240));
        
        // Clamping keeps a reused instance working: search resets bytesScanned but not
        // bufferIndex, so the difference can go negative.
        return (offset < 0) ? 0 : offset;
    }

    private void readNextChunk() throws BoxNotFoundException
    {
        if (bufferIndex != -1)
        {
            System.arraycopy(buffer, 0, previousBuffer, 0, bufferLength);
        }

        bufferIndex++;
        
        try 
        {
            // read returns -1 at end of file, which ends the loop in search.
            bufferLength = file.read(buffer);        	
		}
        catch (IOException ex)
        {
        	throw new BoxNotFoundException();
        }
    }
}
