/*
 * Extracts the time and size of every keyframe from an MP4 stream by walking its boxes with
 * Mp4BoxReader, descending through moov, trak, mdia, minf and stbl. The constructor records each
 * mdhd timescale. Once an hdlr box marks the track as video, it parses that track's stts
 * durations, stss keyframe numbers and stsz or stz2 sizes into fields. buildKeyframeTable then
 * combines these into millisecond times and sizes per keyframe; if any piece is missing, the
 * getters return null. Parse errors are logged and clear the affected field instead of
 * propagating.
 */
package com.altarel.IMP.realtimes.analysis.mp4;

import com.altarel.util.TagLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class parses sample table metadata from MP4 atom and make it easily
 * accessible.
 */

public class Mp4SampleTable {
    
    private int[] syncSamples;
    /**
     * Stays -1 until an stss box is parsed; the getters treat 0 or less as no keyframes.
     */
    private int keyframeCount = -1;
    /**
     * Indexed by 1-based sample number, matching the numbering in stss, so element 0 is unused.
     */
    private int[] sampleSizes;
    /**
     * Pairs of sample count and per-sample duration in timescale ticks; buildKeyframeTable
     * consumes the counts as it walks them.
     */
    private int[][] timeToSample;
    private int trackTimescale = -1;
    /**
     * Ticks per second of the first video track, taken from the mdhd box seen before that track's
     * hdlr box.
     */
    private int timescale = -1;
    
    private long[] keyframeTimes;
    private int[] keyframeSizes;
    
    public Mp4SampleTable(InputStream stream) {
        Set<String> typeAtoms = new HashSet<String> ();
        typeAtoms.add("moov");
        typeAtoms.add("trak");
        typeAtoms.add("mdia");
        typeAtoms.add("minf");
        typeAtoms.add("stbl");
        Mp4BoxReader reader = new Mp4BoxReader(stream, typeAtoms);
        boolean isVideo = false;
        
        while (reader.nextBox()) {
            String type = reader.getBoxType();
            if ("mdhd".equals(type)) {
                trackTimescale = readMdhdTimescale(reader.getPayload());
            }
            else if ("hdlr".equals(type)) {
                // isVideo is re-evaluated at every hdlr box and decides whether the following
                // stts, stss and size boxes are parsed.
                isVideo = "vide".equals(readHandlerType(reader.getPayload()));
                if (isVideo && timescale == -1) {
                    // Assume video has priority and is the only track that matters.
                    timescale = trackTimescale;
                }
            }
            else if ("stts".equals(type) && isVideo) {
                parseStts(reader.getPayload());
            }
            else if ("stss".equals(type) && isVideo) {
                parseStss(reader.getPayload());
            }
            else if ("stsz".equals(type) && isVideo) {
                parseStsz(reader.getPayload());
            }
            else if ("stz2".equals(type) && isVideo) {
                parseStz2(reader.getPayload());
            }
            else if (syncSamples != null && keyframeCount >= 0 && sampleSizes != null && timescale >= 0 && timeToSample != null) {
                // All atoms are parsed so skip everything else in boxes.
                break;
            }
        }
        
        // This runs even when the loop ended early or on a read error; it does nothing unless
        // every table was parsed.
        buildKeyframeTable();
    }
    
    public long[] getKeyframeTimes() {
        return keyframeCount <= 0 || keyframeTimes == null ? null : Arrays.copyOf(keyframeTimes, keyframeCount);
    }
    
    public int[] getKeyframeSizes() {
        return keyframeCount <= 0 || keyframeSizes == null ? null : Arrays.copyOf(keyframeSizes, keyframeCount);
    }
    
    private int readMdhdTimescale(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Full box fields.
            int fullField = input.readInt();
            // The top byte of the full-box header is the version; 0x01000000 gives version 1,
            // whose creation and modification times are 64-bit.
            int version = fullField >>> 24;
            // Box specific fields.
            if (version == 0) {
                input.skip(8); // int creationTime, int modificationTime
            }
            else if (version == 1) {
                input.skip(16); // long creationTime, long modificationTime;
            }
            int timescale = input.readInt();
            input.close();
            
            return timescale;
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            // -1 marks an unknown timescale, which fails the timescale >= 0 check in
            // buildKeyframeTable unless a later video track supplies one.
            return -1;
        }
    }
    
    private String readHandlerType(byte[] payload) {
        try {
            // The handler type sits after the 4-byte version and flags and the 4-byte pre_defined
            // field, hence offset 8; a payload shorter than 12 bytes throws and yields null.
            return new String(payload, 8, 4);
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            return null;
        }
    }
    
    private void parseStts(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Full box fields: version and flags.
            input.skip(4);
            // Box specific fields.
            int count = input.readInt();
            // Each entry is 8 bytes, so a count larger than the remaining bytes allow is rejected
            // before the array is allocated.
            if (count < 0 || count > input.available() / 8) {
                throw new IOException("Invalid stts entry count " + count);
            }
            timeToSample = new int[count][2];
            for (int i = 0; i < count; i++) {
                timeToSample[i][0] = input.readInt(); // sample_count
                timeToSample[i][1] = input.readInt(); // sample_delta
            }
            input.close();
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            timeToSample = null;
            // Resetting keyframeCount also makes the completeness checks fail unless a later stss
            // box sets it again.
            keyframeCount = -1;
        }
    }
    
    private void parseStss(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Full box fields: version and flags.
            input.skip(4);
            // Box specific fields.
            keyframeCount = input.readInt();
            // Entries are 4-byte sample numbers, and the same size check stops a corrupt count
            // from causing a huge allocation.
            if (keyframeCount < 0 || keyframeCount > input.available() / 4) {
                throw new IOException("Invalid stss entry count " + keyframeCount);
            }
            syncSamples = new int[keyframeCount];
            for (int i = 0; i < keyframeCount; i++) {
                syncSamples[i] = input.readInt();
            }
            input.close();
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            syncSamples = null;
        }
    }
    
    private void parseStsz(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Full box fields: version and flags.
            input.skip(4);
            // Box specific fields.
            int sampleSize = input.readInt();
            int sampleCount = input.readInt();
            // A nonzero sampleSize means every sample has that size and no table follows, so the
            // byte check applies only when sizes are listed.
            if (sampleCount < 0 || (sampleSize == 0 && sampleCount > input.available() / 4)) {
                throw new IOException("Invalid stsz sample count " + sampleCount);
            }
            sampleSizes = new int[sampleCount + 1];
            for (int i = 1; i <= sampleCount; i++) {
                sampleSizes[i] = sampleSize == 0 ? input.readInt() : sampleSize;
            }
            input.close();
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            sampleSizes = null;
        }
    }
    
    private void parseStz2(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Full box fields: version and flags.
            input.skip(4);
            // Box specific fields.
            input.skip(3); // reserved attributes
            int fieldSize = input.read();
            int sampleCount = input.readInt();
            // Bytes needed: 4-bit fields pack two per byte, so 5 samples need 3 bytes, while
            // 16-bit fields take 2 bytes each and are compared against available divided by 2.
            if (sampleCount < 0 || (fieldSize == 4 ? (sampleCount + 1L) / 2 : sampleCount) > input.available() / (fieldSize == 16 ? 2 : 1)) {
                throw new IOException("Invalid stz2 sample count " + sampleCount);
            }
            sampleSizes = new int[sampleCount + 1];
            
            for (int i = 1; i <= sampleCount; i++) {
                if (fieldSize == 4) {
                    int entry = input.read();
                    // The high nibble comes first: a byte with nibbles 3 and 10 gives sizes 3 then
                    // 10, and the loop index advances twice per byte.
                    sampleSizes[i] = (entry >> 4) & 0xF;
                    if (i < sampleCount) {
                        sampleSizes[++i] = entry & 0xF;
                    }
                }
                else if (fieldSize == 8) {
                    sampleSizes[i] = input.read();
                }
                else if (fieldSize == 16) {
                    sampleSizes[i] = input.readShort() & 0xFFFF;
                }
            }
            input.close();
        } catch (Exception ex) {
            TagLogger.error("RP-RealTimes", ex.getMessage(), ex);
            sampleSizes = null;
        }
    }
    
    private void buildKeyframeTable() {
        // All five pieces tested here must be present; otherwise the keyframe arrays stay null.
        if (syncSamples != null && keyframeCount >= 0 && sampleSizes != null && timescale >= 0 && timeToSample != null) {
            long[] sampleTimes = new long[sampleSizes.length];
            // Building presentation times of samples.
            int i = 2, ttsIndex = 0;
            while (i < sampleTimes.length) {
                sampleTimes[i] = sampleTimes[i - 1] + timeToSample[ttsIndex][1];
                timeToSample[ttsIndex][0]--;
                if (timeToSample[ttsIndex][0] == 0) {
                    ttsIndex++;
                }
                i++;
            }
            // Building keyframe table lookups.
            keyframeTimes = new long[keyframeCount];
            keyframeSizes = new int[keyframeCount];
            for (i = 0; i < keyframeCount; i++) {
                // Ticks are converted to milliseconds: at a timescale of 90000, a keyframe at
                // 180000 ticks becomes 2000 ms.
                keyframeTimes[i] = sampleTimes[syncSamples[i]] * 1000 / timescale;
                keyframeSizes[i] = sampleSizes[syncSamples[i]];
            }
        }
    }
    
}
