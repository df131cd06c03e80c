/*
 * Reads the rotation angle from a JPEG byte array: getExifOrientation walks marker segments to one
 * whose payload starts with a fixed six-byte signature, checks the TIFF header inside it, and
 * scans the first directory for tag 0x0112, using readBytesAsInt for every multi-byte field. Null,
 * malformed or tagless input yields 0.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Exif {
    private static final int TIFF_ENTRY_BYTES = 12;
    private final Log log;

    @Inject
    public Exif(final Log log) {
        this.log = log;
    }

    public final int getExifOrientation(final byte[] jpegBytes) {
        int offset = 0, exifLength = 0;
        if (jpegBytes != null) {
            // Each segment needs a leading 0xFF and room for the marker byte and a two-byte
            // length; the 0xFF is consumed even when the test fails.
            while (offset + 3 < jpegBytes.length && (0xFF == (jpegBytes[offset++] & 0xFF))) {
                final int markerByte = jpegBytes[offset++] & 0xFF;

                // A repeated 0xFF is padding and is read again as the next marker's prefix.
                if (0xFF == markerByte) {
                    offset--;
                    continue;
                }
                if ((0xD8 == markerByte) || (0x01 == markerByte)) {
                    continue;
                }
                // Ends the scan with exifLength still 0, so the result is 0.
                if ((0xD9 == markerByte) || (0xDA == markerByte)) {
                    break;
                }
                // The length includes its own two bytes; e.g. len 16 read at offset 4 needs an
                // array of at least 20 bytes.
                final int len = readBytesAsInt(jpegBytes, offset, 2, false);
                if ((2 > len) || (offset + len > jpegBytes.length)) {
                    log.warn("Exif", "Invalid length");
                    return 0;
                }
                if ((0xE1 == markerByte) && (8 <= len)
                        && (0x45786966 == readBytesAsInt(jpegBytes, offset + 2, 4, false))
                        && (0 == readBytesAsInt(jpegBytes, offset + 6, 2, false))) {
                    // Skip the length and the six signature bytes to reach the TIFF header.
                    offset += 8;
                    exifLength = len - 8;
                    break;
                }
                offset += len;
            }
        }
        if (8 < exifLength) {
            final int tiffEndian = readBytesAsInt(jpegBytes, offset, 4, false);
            if ((0x49492A00 == tiffEndian) || (0x4D4D002A == tiffEndian)) {
                final boolean littleEndian = (0x49492A00 == tiffEndian);
                // The stored offset counts from the TIFF header and +2 skips the entry count, so a
                // stored 8 puts the count at offset+8 and the first entry at offset+10.
                final int firstIfdOffset = readBytesAsInt(jpegBytes, offset + 4, 4, littleEndian) + 2;
                if ((10 <= firstIfdOffset) && (firstIfdOffset <= exifLength)) {
                    int currentOffset = offset + firstIfdOffset;
                    int tagsRemaining = readBytesAsInt(jpegBytes, currentOffset - 2, 2, littleEndian);
                    int bytesRemaining = exifLength - firstIfdOffset;
                    // Bounded both by the declared entry count and by the bytes left in the
                    // segment.
                    while ((0 < tagsRemaining--) && (TIFF_ENTRY_BYTES <= bytesRemaining)) {
                        if (0x0112 == readBytesAsInt(jpegBytes, currentOffset, 2, littleEndian)) {
                            switch (readBytesAsInt(jpegBytes, currentOffset + 8, 2, littleEndian)) {
                                case 3:
                                    return 180;
                                case 6:
                                    return 90;
                                case 8:
                                    return 270;
                                default:
                                    return 0;
                            }
                        }
                        currentOffset += TIFF_ENTRY_BYTES;
                        bytesRemaining -= TIFF_ENTRY_BYTES;
                    }
                } else {
                    log.warn("Exif", "Invalid offset");
                }
            } else {
                log.warn("Exif", "Invalid byte order");
            }
        }
        return 0;
    }

    /**
     * The first byte read becomes the most significant; little-endian reads backwards, so bytes 2A
     * 00 give 0x2A00 big-endian and 42 little-endian.
     */
    private static int readBytesAsInt(final byte[] bytes, final int offset, final int length,
                                      final boolean littleEndian) {
        int value = 0, offset2 = offset, length2 = length;
        int step = 1;
        if (littleEndian) {
            offset2 += (length2 - 1);
            step = -1;
        }
        while (0 < length2--) {
            value = value << 8 | bytes[offset2] & 0xFF;
            offset2 += step;
        }
        return value;
    }
}
