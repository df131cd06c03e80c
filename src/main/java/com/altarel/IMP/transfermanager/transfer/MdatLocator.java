/*
 * Finds the file offset near the first "mdat" byte sequence in an MP4 file by reading it byte by
 * byte, keeping 8 bytes copied from a small ring buffer at the match. findFirstOffset and
 * findFinalOffset run the same search; the second rejects a location differing from one stored by
 * the first.
 */
package com.altarel.IMP.transfermanager.transfer;

import com.altarel.util.TagLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An object that accepts an mp4 file and finds the location of the mdat atom.
 */
class MdatLocator
{
	/**
	 * Circular store of the most recent bytes read, with the file offset of the newest one.
	 */
	static class RingBuffer {
		private byte[] buffer;
		private int writePos = 0;
		private int capacity = 0;
		private long lastPosition = 0;
		
		RingBuffer(int capacity) {
			this.buffer = new byte[capacity];
			this.capacity = capacity;
			writePos = 0;
		}
		
		public void push( byte b, long fileOffset )
		{
			buffer[writePos] = b;
			writePos++;
			if ( writePos >= capacity ) {
				writePos = 0;
			}
			lastPosition = fileOffset;
		}
		
		/**
		 * Oldest offset is lastPosition - capacity + 1, rounded up to a multiple of 4 with the
		 * read index moved alike; it copies outputBytes.length bytes from there. E.g. capacity 12
		 * and last byte at 39 give 28 and bytes 28..35; last byte at 41 gives 30, rounded to 32,
		 * bytes 32..39.
		 */
		public long copyOldest( byte[] outputBytes )
		{
			int localWritePos = writePos;
			int destOffset = 0;
			int numBytes = outputBytes.length;
			long localLastPostion = lastPosition;
			// update the offset to give the oldest data
			localLastPostion = lastPosition - capacity + 1;
			
			// now round to nearest multiple of 4
			while ((localLastPostion % 4) != 0)
			{
				localLastPostion++;
				localWritePos++;
				if (localWritePos >= capacity)
					localWritePos = 0;
			}

			for ( int i = 0; i < numBytes; i++ ) {
				outputBytes[destOffset+i] = buffer[localWritePos];
				localWritePos++;
				if ( localWritePos >= capacity ) {
					localWritePos = 0;
				}
			}
			
			return localLastPostion;
		}
	};

	private static final byte[] mdatTag = new byte[] { 'm', 'd', 'a', 't' };
	private static final byte[] moovTag = new byte[] { 'm', 'o', 'o', 'v' };
	/**
	 * 12 bytes: the 4 tag bytes plus the 8 kept before them.
	 */
	private static final int windowSize = mdatTag.length + 8;
	
	private long mdatOffset = 0L;
	private File file;

	private byte[] initialBytes;
	private byte[] firstBytes;
	
	public MdatLocator(File mp4File)
	{
		this.file = mp4File;
	}

	/*
	 * Scan keeping the first 8 bytes before mdat
	 */
	public long findFirstOffset() {
		long loc = -1L;
		byte[] first = new byte[8];
		loc = searchPattern(file, mdatTag, first);
		if (loc > 0L) {
			mdatOffset = loc;
			firstBytes = first;
		}
		return loc;
	}
	
	public long findFinalOffset() {
		long loc = -1L;
		byte[] initial = new byte[8];
		loc = searchPattern(file, mdatTag, initial);
		if (loc > 0L) {
			// A mismatch logs an error and returns -1, and -1 is also stored as the offset.
			if (mdatOffset != 0 && loc != mdatOffset) {
				TagLogger.error("RP-Transfer", "Initial check has the MDAT at different location than the final one, the muxer is not going to work on this device!");
				loc = -1L;
			}
			mdatOffset = loc;
			initialBytes = initial;
		}
		return loc;
	}

	public long getOffset() {
		return mdatOffset;
	}
	
	public byte[] getInitialBytes() {
		return initialBytes;
	}
	
	public byte[] getFirstBytes() {
		return firstBytes;
	}
	
	/**
	 * Returns the aligned window offset from copyOldest, not the tag's own position; -1 for a
	 * null, empty or unmatched file, or when reading throws before a match.
	 */
	private static long searchPattern(File file, byte[] pattern, byte[] destBytes) {
		long loc = -1L;
		
		if (file != null) {
			long location = 0L;
			int bufferIndex = 0;
			DataInputStream input = null;
			
			RingBuffer ringBuffer = new RingBuffer(windowSize);
			
			try {
				// Open the file for buffered reading
				input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			
				long fileSize = file.length();
				
				if (fileSize == 0) {
					// empty file can't have mdat
					return loc;
				}
				
				while (location < fileSize)
				{
					byte value = input.readByte();
					ringBuffer.push(value, location);
					 
					// count consecutive matching pattern bytes
					if (pattern[bufferIndex] == value) {
						++bufferIndex;
					} else {
						// On a mismatch the count restarts at 1 if this byte begins the tag.
						bufferIndex = (pattern[0] == value) ? 1 : 0;
					}
					
		        	if (bufferIndex == pattern.length) {
	        			loc = ringBuffer.copyOldest(destBytes);
	        			break;
					}
		        	
		        	++location;
				}
			} catch (Exception e){
		        
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ex) {
					}
				}			
			}
		}
		
		return loc;
	}
}
