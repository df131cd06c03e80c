/*
 * Scans the box stream for the first video track and turns its sample tables into sync-sample
 * times in milliseconds and their byte sizes. The constructor drives a BoxReader across the moov
 * hierarchy. It fills the timescale, time-to-sample, sync-sample and size tables from the matching
 * leaf boxes, then derives the per-sync-sample output in one pass. A table that fails to parse is
 * left null, and the getters then return null.
 */
package com.altarel.realtimes.curation2;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility for extracting a compact summary of the sample table in an MP4 or MOV file.
 * Only the first video track found is parsed. Tables parsed include the sync sample table
 * (stss), and sample sizes (stsz or stz2). Extracted output includes timestamps (in milliseconds)
 * and sample sizes for all sync samples in the video.
 */
public class SampleTable {

    //--- fields ---------------------------------------------------------------

    private int sampleCount = -1;
    /**
     * 1-based sample numbers of the sync samples, from stss.
     */
    private int[] syncSamples;
    /**
     * Sample sizes indexed by 1-based sample number; slot 0 is unused.
     */
    private int[] sampleSizes;
    /**
     * Timescale of the first video track, kept once set.
     */
    private int timescale = -1;

    /**
     * Timescale from the most recent mdhd, whatever kind of track it belongs to.
     */
    private int mediaTimescale = -1;
    /**
     * stts entries as {sample count, delta in timescale ticks}; computeSyncTimes decrements the
     * counts in place.
     */
    private int[][] timeToSample;

    private long[] syncTimesMs;
    private int[] syncSizes;

    //--- constructors ---------------------------------------------------------

    public SampleTable(InputStream input) {
        Set<String> containers = new HashSet<String>();
        containers.add("moov");
        containers.add("trak");
        containers.add("mdia");
        containers.add("minf");
        containers.add("stbl");
        BoxReader reader = new BoxReader(input, containers);

        boolean foundVideo = false;
        while (reader.advance()) {
            String boxType = reader.getBoxType();

            // mdhd precedes hdlr within mdia, so the timescale is held until the handler shows
            // whether this track is video.
            if ("mdhd".equals(boxType)) {
                mediaTimescale = parseMdhdTimescale(reader.getPayload());
            } else if ("hdlr".equals(boxType)) {
                // Each hdlr resets the flag, so the tables of a following non-video track are
                // ignored.
                foundVideo = "vide".equals(parseHandlerType(reader.getPayload()));
                if (foundVideo && timescale == -1) {
                    timescale = mediaTimescale;
                }
            } else if ("stts".equals(boxType) && foundVideo) {
                parseSttsTable(reader.getPayload());
            } else if ("stss".equals(boxType) && foundVideo) {
                parseStssTable(reader.getPayload());
            } else if ("stsz".equals(boxType) && foundVideo) {
                parseStszTable(reader.getPayload());
            } else if ("stz2".equals(boxType) && foundVideo) {
                parseStz2Table(reader.getPayload());
            } else if (syncSamples != null && sampleCount >= 0 && sampleSizes != null
                && timescale >= 0 && timeToSample != null) {
                // Once every table is filled, the first box not matched above, such as the next
                // trak, stops the scan.
                break;
            }
        }

        computeSyncTimes();
    }

    //--- methods --------------------------------------------------------------

    public long[] getSyncTimesMs() {
        // Copies the first sampleCount entries; null when stss was absent or empty, or when a
        // table failed to parse.
        return sampleCount <= 0 || syncTimesMs == null ? null : Arrays.copyOf(syncTimesMs, sampleCount);
    }

    public int[] getSyncSizes() {
        return sampleCount <= 0 || syncSizes == null ? null : Arrays.copyOf(syncSizes, sampleCount);
    }

    private int parseMdhdTimescale(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // The top byte of the first word is the box version; the lower 24 bits are flags.
            int version = input.readInt() >>> 24;
            if (version == 0) {
                // Version 0 has 32-bit creation and modification times, version 1 has 64-bit ones;
                // the timescale follows them.
                input.skip(8L);
            } else if (version == 1) {
                input.skip(16L);
            }
            int result = input.readInt();
            input.close();
            return result;
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
        }
        return -1;
    }

    private String parseHandlerType(byte[] payload) {
        String result = null;

        try {
            // The handler type sits after 4 bytes of version/flags and 4 bytes of pre_defined; a
            // short payload throws and yields null.
            result = new String(payload, 8, 4);
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
        }

        return result;
    }

    private void parseSttsTable(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            input.skip(4L);
            int entryCount = input.readInt();
            // Each entry is 8 bytes, so a count larger than the remaining data is rejected before
            // allocating.
            if (entryCount < 0 || entryCount > input.available() / 8) {
                throw new IOException("Invalid stts entry count: " + entryCount);
            }
            timeToSample = new int[entryCount][2];
            for (int i = 0; i < entryCount; i++) {
                timeToSample[i][0] = input.readInt();
                timeToSample[i][1] = input.readInt();
            }
            input.close();
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
            timeToSample = null;
            // Clearing sampleCount also makes both getters return null.
            sampleCount = -1;
        }
    }

    private void parseStssTable(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            input.skip(4L);
            // Here sampleCount is the number of sync-sample entries, which later sizes the output
            // arrays.
            sampleCount = input.readInt();
            if (sampleCount < 0 || sampleCount > input.available() / 4) {
                throw new IOException("Invalid stss entry count: " + sampleCount);
            }
            syncSamples = new int[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                syncSamples[i] = input.readInt();
            }
            input.close();
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
            syncSamples = null;
        }
    }

    private void parseStszTable(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            input.skip(4L);
            int defaultSize = input.readInt();
            int sampleCount = input.readInt();
            // A nonzero default size means every sample has that size and no per-sample table
            // follows, so the size check applies only when defaultSize is 0.
            if (sampleCount < 0 || (defaultSize == 0 && sampleCount > input.available() / 4)) {
                throw new IOException("Invalid stsz sample count: " + sampleCount);
            }
            sampleSizes = new int[sampleCount + 1];
            for (int i = 1; i <= sampleCount; i++) {
                sampleSizes[i] = defaultSize == 0 ? input.readInt() : defaultSize;
            }
            input.close();
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void parseStz2Table(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            input.skip(4L);
            // Three reserved bytes precede the one-byte field size of 4, 8 or 16 bits.
            input.skip(3L);
            int fieldSize = input.read();
            int sampleCount = input.readInt();
            // Bytes needed: 4-bit entries pack two per byte, so 5 samples need 3 bytes; 16-bit
            // entries need 2 bytes each.
            if (sampleCount < 0 || (fieldSize == 4 ? (sampleCount + 1L) / 2 : sampleCount) > input.available() / (fieldSize == 16 ? 2 : 1)) {
                throw new IOException("Invalid stz2 sample count: " + sampleCount);
            }
            sampleSizes = new int[sampleCount + 1];
            for (int i = 1; i <= sampleCount; i++) {
                if (fieldSize == 4) {
                    // High nibble first: byte 0x3A gives sizes 3 and 10; with an odd count the
                    // last low nibble is ignored.
                    int nibbles = input.read();
                    sampleSizes[i] = (nibbles >> 4) & 0x0f;
                    if (i < sampleCount) {
                        sampleSizes[++i] = nibbles & 0x0f;
                    }
                } else if (fieldSize == 8) {
                    sampleSizes[i] = input.read();
                } else if (fieldSize == 16) {
                    sampleSizes[i] = input.readShort() & 0xFFFF;
                }
            }

            input.close();
        } catch (Exception e) {
            Log.e("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void computeSyncTimes() {
        if (syncSamples == null || sampleCount < 0 || sampleSizes == null
            || timescale < 0 || timeToSample == null) {
            return;
        }

        int timeEntry = 0;
        long[] times = new long[sampleSizes.length]; // sample 0 is never used, and sample 1 is always zero
        // Each sample's time is the previous time plus the delta of the current stts run, whose
        // count is used up as it goes; e.g. entries {3,512},{2,1024} give times 0, 512, 1024, 1536
        // and 2560 for samples 1 to 5.
        for (int sample = 2; sample < sampleSizes.length; sample++) {
            times[sample] = times[sample - 1] + (long) timeToSample[timeEntry][1];
            timeToSample[timeEntry][0]--;
            if (timeToSample[timeEntry][0] == 0) {
                timeEntry++;
            }
        }

        syncTimesMs = new long[sampleCount];
        syncSizes = new int[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            // Converts ticks to milliseconds: 45000 ticks at timescale 90000 give 500 ms.
            syncTimesMs[i] = times[syncSamples[i]] * 1000 / timescale;
            syncSizes[i] = sampleSizes[syncSamples[i]];
        }
    }
}
