/*
 * Reads creation and modification times from the header atoms of an MP4/QuickTime file and keeps
 * the earliest as Unix milliseconds. findEarliestDate opens a file channel for parseAtoms, which
 * walks the atoms by their size headers, recurses into the listed container types and reads the
 * mvhd, tkhd and mdhd headers. pickEarlierDate folds each timestamp into the earliestDate field.
 * earliestDate and boxCount are instance fields that are never reset, so a second call on the same
 * instance starts from the earlier values.
 */
package com.bridato.syncdrive.android.model.timeline;

import com.bridato.syncdrive.android.model.util.IOUtils;
import com.minonia.android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

public class Mpeg4DateHelper {

    private final Log log;
    /**
     * Atoms whose body is itself a list of atoms. Only these are descended into, so headers nested
     * under any other type are never reached.
     */
    private final static List<String> containerAtoms;
    
    static {        
        containerAtoms = Arrays.asList("moov", "trak", "mdia", "minf", "udta", "stbl");
    }
    
    private final SimpleDateFormat dateFormat;    
    private long earliestDate;
    /**
     * Counts atoms across all recursion levels. Once it reaches 100, each level breaks out in
     * turn, which bounds the work on large files.
     */
    private int boxCount;
    
    @Inject
    public Mpeg4DateHelper(Log log) {
        super();
        this.dateFormat = new SimpleDateFormat("dd. MMMM yyyy HH:mm:ss", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.log = log;
    }
    
    /**
     * Throws IllegalArgumentException when no positive timestamp was found and IOException on read
     * errors, and DateHelper treats both as no date.
     */
    public final long findEarliestDate(final String mpeg4FilePath) throws IOException, IllegalArgumentException {
        log.verboseFormat("Mpeg4DateHelper", "findEarliestValidDate(%s)", mpeg4FilePath);
    
        FileInputStream mpegFd = null;
        try {
            mpegFd = new FileInputStream(new File(mpeg4FilePath));
            FileChannel fc = mpegFd.getChannel();
            int parent = 0;
            parseAtoms(fc, parent, 0);
        }
        finally {
        	IOUtils.closeQuietly(mpegFd);          
        }

        if (0 >= earliestDate) {
        	log.verboseFormat("Mpeg4DateHelper", "findEarliestValidDate: No valid date found", new Object[] {});
            throw new IllegalArgumentException("No valid date found");
        }else {
            log.verboseFormat("Mpeg4DateHelper", "findEarliestValidDate: Earliest valid date found", new Object[] {});
		}
        
        return earliestDate;
    }
    
    private void parseAtoms(FileChannel mpegFd, int parent, long base) throws IOException, IllegalArgumentException {     
        final byte[] fourCc = new byte[4];
        final ByteBuffer box = ByteBuffer.allocate(8);
        // Continues only while more than 8 bytes remain, so the 8-byte size-and-type header can
        // always be read in full.
        while (8 < mpegFd.size() - mpegFd.position()) {
            long startPosition = mpegFd.position();
            long length;
            String  type;

            // read size, type of atom
            fillBuffer(mpegFd, box);
            length = readUnsignedInt(box);
            // readUnsignedInt never returns a negative value, so this stops only on a size of 0,
            // which in the ISO base media format means the atom runs to the end of the file.
            if (0 >= length) {
                break;
            }
            type = readFourCc(box, fourCc);
            // A size of 1 means the real size is the 64-bit value in the next 8 bytes. endPosition
            // still counts from the atom's start, so it covers this longer header.
            if (1 == length) {
                // 64-bit extended size follows the type
                fillBuffer(mpegFd, box);
                length = box.getLong();
            }
            long endPosition = length + startPosition;

            if (containerAtoms.contains(type)) {
                // The nested call reads children from the current position, just after the 8-byte
                // header. When it returns, the position is moved to this container's endPosition.
                parseAtoms(mpegFd, parent + 1, startPosition + base + 8);
            }
            // if not container atoms
            else {
                // 20 bytes fit the largest case read here: 1 version byte, 3 flag bytes and two
                // 8-byte times for version 1. Version 0 uses only the first 12 bytes.
                ByteBuffer timeBuffer = ByteBuffer.allocate(20);

                // parse presentation, track, media header atom: mvhd, tkhd, mdhd  
                if ("mvhd".equals(type) || "tkhd".equals(type) || "mdhd".equals(type)) {
                    fillBuffer(mpegFd, timeBuffer);
                    // read the atom version 
                    int version = readUnsignedByte(timeBuffer);
                    // read the atom flags
                    int flags = (readUnsignedShort(timeBuffer) << 8) + unsignedByte(timeBuffer.get());
                    long creationTimestamp;
                    long modificationTimestamp;
                                        
                    // Version 1 stores 64-bit times and version 0 stores 32-bit ones, both
                    // counting seconds from the start of 1904.
                    if (1 == version) { // 64 bit
                        creationTimestamp = readMacTimestamp(timeBuffer);
                        modificationTimestamp = readMacTimestamp(timeBuffer);
                    }
                    else {
                        creationTimestamp = readUnsignedInt(timeBuffer);
                        modificationTimestamp = readUnsignedInt(timeBuffer);
                    }
                    
                    // keep the earliest of the MP4 timestamps
                    earliestDate = pickEarlierDate(creationTimestamp, earliestDate);
                    earliestDate = pickEarlierDate(modificationTimestamp, earliestDate);
                }
            }
            
            if (boxCount >= 100) {
                // give up
                break;
            }
            
            // seek to next atom
            mpegFd.position(endPosition);
            // monitor the number of verified boxes
            boxCount++;
        }
    }

    /**
     * Clears the buffer, reads up to its capacity from the channel's current position, then
     * rewinds so the following get calls start at byte 0. Any failure is rethrown as IOException.
     */
    private static void fillBuffer(FileChannel fc, ByteBuffer buffer) throws IOException {
        try {
            ((Buffer) buffer).clear();
            fc.read(buffer);
            ((Buffer) buffer).rewind();
        }
        catch (Exception e) {  
            e.printStackTrace();
            throw new IOException("error in populateBuffer");
        }
    }
    
    /**
     * Turns a seconds value into Unix milliseconds and returns the smaller of it and earliestDate,
     * where 0 means no value yet. Example: 3,600,000,000 minus 2,082,844,800 gives 1,517,155,200
     * s, returned as 1,517,155,200,000 ms when earliestDate is 0 or larger. A timestamp of 0
     * returns earliestDate unchanged.
     */
    private long pickEarlierDate(long timestamp, long earliestDate) {
        long unixTime = 0;

        if (0 < timestamp) {           
            // timestamp in seconds
            unixTime = timestamp;
            // 2082844800 seconds between the MP4 epoch (1904) and 1970-01-01 00:00:00
            unixTime -= 2082844800L;
            // keep values that would fall before 1970 unchanged
            if (unixTime < 0) {
                unixTime = timestamp;                   
            }
            // convert to milliseconds for formatter
            unixTime *= 1000;
                                                       
            try {
                try {
                    // The formatted string is only written to the verbose log and is not used
                    // otherwise.
                    String dateString = dateFormat.format(unixTime);
                    log.verboseFormat("Mpeg4DateHelper", "- date: %s", dateString);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            catch (IllegalArgumentException iae) {
            }
        }
        else {
            try {
                throw new IllegalArgumentException("Invalid seconds value");
            }
            catch (IllegalArgumentException iae) {
            }
        }
        
        if (0 == unixTime) {
            unixTime = earliestDate;
        }
        else if (0 != earliestDate) {
            unixTime = Math.min(unixTime, earliestDate);
        }

        return unixTime;
    }
    
    /**
     * Maps the signed byte range onto 0..255, so -1 becomes 255.
     */
    private static int unsignedByte(byte b) {
        int i = b;
        // if it is a negative byte, add 256 to make it positive
        if (i < 0) {
            i += 256;
        }
        
        return i;
    }

    private int readUnsignedByte(ByteBuffer buffer) throws IOException {        
        int ret;
        try {
            byte b = buffer.get();
            ret = unsignedByte(b);
        }
        catch (Exception e) {  
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        
        return ret;
    }

    private int readUnsignedShort(ByteBuffer buffer) throws IOException {
        int ret = 0;
        try {
            byte b;
            b = buffer.get();
            ret += unsignedByte(b);

            ret <<= 8;
            b = buffer.get();
            ret += unsignedByte(b);
        }
        catch (Exception e) {  
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        
        return ret;
    }
   
    /**
     * ByteBuffer reads big-endian by default, which matches MP4 sizes and times. A negative int is
     * raised by 2^32, so -2 becomes 4294967294.
     */
    private static long readUnsignedInt(ByteBuffer buffer) throws IOException {
        long ret = 0;
        try {
            ret = buffer.getInt();
            if (0 > ret) {
                ret += 4294967296L;
            }
        }
        catch (Exception e) {  
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        
        return ret;
    }
    
    /**
     * A non-zero high word yields 0, which pickEarlierDate skips, so only 64-bit times that fit in
     * 32 bits are used.
     */
    private long readMacTimestamp(ByteBuffer buffer) throws IOException {
        long ret = 0;
        long hi = readUnsignedInt(buffer);
        long lo = readUnsignedInt(buffer);
        if (0 == hi) {
            ret = lo;
        }
        else {
            ret = 0; // overflow
        }
        
        return ret;
    }
 
    private String readFourCc(ByteBuffer buffer, byte[] fourCc) throws IOException {
        try {
            buffer.get(fourCc);
        }
        catch (Exception e) {            
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        
        return bytesToAscii(fourCc);
    }
    
    /**
     * ISO-8859-1 maps each byte to one char, so the four bytes compare directly with names such as
     * moov. Null input or an encoding failure gives an empty string.
     */
    private static String bytesToAscii(byte[] bytes) {
        String ret = null;
        
        if (null != bytes) {
            try {
                ret = new String(bytes, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (null == ret) {
            ret = "";
        }

        return ret;
    }
}
