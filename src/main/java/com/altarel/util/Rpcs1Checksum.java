/*
 * Computes a 32-bit checksum over a byte stream that is fed in pieces, where each word's value
 * depends on its position. update carries up to three bytes between calls so that each full
 * little-endian word is summed at its aligned stream offset, and finish adds the trailing partial
 * word. Each word is XORed with 0x01010101 times its word index, so equal bytes at different
 * offsets sum differently.
 */
package com.altarel.util;

public class Rpcs1Checksum implements ByteBuffer2, Cloneable {
	/**
	 * Returns the unmasked sum for len bytes starting at offset, read as if they begin at stream
	 * byte pos. Each term is masked to 32 bits, so chunk sums simply add, and addChunk and
	 * removeChunk rely on that. Example: bytes 01 02 03 04 at pos 4 form 0x04030201 with key
	 * 0x01010101, adding 0x05020300.
	 */
	private static long computeChecksum(byte[] buf, int offset, int len, long pos) throws IllegalArgumentException {
		if (buf == null || len <= 0 || pos < 0 || offset < 0 || offset + len > buf.length) {
			TagLogger.error("RP-Transfer", "checksum: " + buf + " " + offset + " " + len + " " + pos );
			throw new IllegalArgumentException("invalid argument");
		}
		
		/*
		 * Determine if we should process any remainder bytes, that is, any bytes
		 * that are not divisible by four. 
		 */
		
		boolean remainder = (len & (CHECKSUM_MASK)) != 0;
		
		/*
		 * Determine how many actual checksums must be computed.
		 */
		
		int words = len >> CHECKSUM_BITS;
		
		long checksum = 0;
		int i = offset;
		long n = pos >> CHECKSUM_BITS;
		for (int k = 0; k < words; k++) {
			long x = buf[i++] & 0x000000ffL;
			x += (buf[i++] << 8) & 0x0000ff00L;
			x += (buf[i++] << 16) & 0x00ff0000L;
			x += (buf[i++] << 24) & 0xff000000L;
			long y = (PERSONALITY_SCALAR * n++) & 0xffffffffL;
			checksum += (x ^ y) & 0xffffffffL;
		}
		
		/*
		 * Next, process the remainder bytes if present. The remainder bytes
		 * are those which stretch beyond the normal alignment block size due
		 * to some residual bytes that do not fill a checksum block. 
		 */
		
		if (remainder) {
			long x = buf[i] & 0x000000ffL;
			// The cases fall through, so three leftover bytes add the third and the second above
			// the first. The key reuses n, which is the word index just after the last whole word.
			switch (len - (i - offset)) {
			case 3:
				x += (buf[i + 2] << 16) & 0x00ff0000L;
			case 2:
				x += (buf[i + 1] << 8) & 0x0000ff00L;
			case 1:
			default:
			}
			long y = (PERSONALITY_SCALAR * n) & 0xffffffffL;
			checksum += (x ^ y) & 0xffffffffL;
		}
		
		return checksum;
	}
	
    public Rpcs1Checksum() {
    	super();
    	m_buf = new byte[ChecksumBytes];
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        
        // super.clone copies the counters, and the carried bytes get a new array so the two
        // objects do not share one.
        Rpcs1Checksum copy = (Rpcs1Checksum) super.clone();
        copy.m_buf = new byte[ChecksumBytes];
        
        System.arraycopy(m_buf, 0, copy.m_buf, 0, ChecksumBytes);
        
        return copy;
    }

	@Override
	public void update(byte[] b, int len) {
		update(b, 0, len);
	}

    @Override
    public void update(byte[] b, int offset, int len) throws IllegalArgumentException {
    	if (b == null || len < 0 || offset + len > b.length) {
    		throw new IllegalArgumentException("invalid argument");
    	}
    	
    	if (len == 0) {
    		return;
    	}
    	
    	int i = offset;
    	
		/*
		 * Process any left-over bytes first.
		 */
		
		if (m_offset > 0) {
			// Tops up the carried word first; if it is still short, all the new bytes stay
			// buffered and the call ends. Example: three carried bytes plus six new ones complete
			// one word, sum one more word, and carry one byte.
			int n = Math.min(ChecksumBytes - m_offset, len);
			for (int k = 0; k < n; k++) {
				m_buf[m_offset++] = b[i + k];
			}
			if (m_offset == ChecksumBytes) {
				m_checksum += computeChecksum(m_buf, 0, ChecksumBytes, m_length);
				m_length += ChecksumBytes;
				len -= n;
				i += n;
			} else {
				return;
			}
		}
		
		/*
		 * Process the whole words, then keep the remaining bytes in m_buf.
		 */
		
		int remainder = len & CHECKSUM_MASK;
		int bytes = len - remainder;
		if (bytes > 0) {
			m_checksum += computeChecksum(b, i, bytes, m_length);
			m_length += bytes;
		}		
		
		if (remainder > 0) {
			for (int j = 0, k = bytes + i; j < remainder; j++, k++) {
				m_buf[j] = b[k];
			}	
		}
		
		m_offset = remainder;
    }
    
    @Override
    public void removeChunk(byte[] b, int len, long length) {
    	m_checksum -= computeChecksum(b, 0, len, length);
    }

    @Override
    public void addChunk(byte[] b, int len, long length) {
    	m_checksum += computeChecksum(b, 0, len, length);
    }

    @Override
    public long finish() {
    	if (m_offset > 0) {
			// Folds the one to three carried bytes in as a partial word, which can leave m_length
			// not a multiple of four.
			m_checksum += computeChecksum(m_buf, 0, m_offset, m_length);
			m_length += m_offset;
			m_offset = 0;
		}
		
		return getChecksum();
    }
    
	@Override
	public String getAlgorithm() {
		return "rpcs1";
	}

	@Override
	public long getChecksum() {
		return m_checksum & 0xffffffffL;
	}
	    
	@Override
	public String getChecksumString() {
		return Long.toString(getChecksum());
	}

	@Override
	public long getLength() {
		return m_length + m_offset;
	}

	@Override
	public long getRawChecksum() {
		return m_checksum;
	}

	@Override
	public void setState(long length, long checksum) {
	    // Restores a saved length and raw sum and drops any carried bytes.
	    m_length = length;
	    m_checksum = checksum;
	    m_offset = 0;
	}

	private byte[] m_buf;
	private int m_offset;
    private long m_length;
	private long m_checksum;
	
	private static final int ChecksumBytes = 4;	
	private static final int CHECKSUM_BITS = 2;
    private static final int CHECKSUM_MASK = 0x00000003;
	private static final long PERSONALITY_SCALAR = 0x01010101L;
}
