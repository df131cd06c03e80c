/*
 * Walks data with one cursor, pos, which every read and skip helper advances, so the helpers must
 * be called in the order the bytes come. Header fields are gathered into a scratch GenericPdu
 * until the content-type header, which ends the headers. The message type then picks
 * NotificationInd, RetrieveConf or GenericPdu, the headers are copied into it, and a
 * RetrieveConf's body is read from where the cursor stopped. A RuntimeException from a read past
 * the end or a bad length makes parse return null, as does a PDU with no message type or a
 * notification with no content location.
 */
package com.bridato.com.google.android.mms.pdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Reads an MMS PDU in the OMA MMS encapsulation (WSP encoded headers, then for a retrieved
 * message its multipart body). parse gives null for data it can't read.
 */
public class PduParser {

    /** WSP's well-known content types, by their number. */
    private static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
        "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
        "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
        "multipart/alternative", "application/*", "application/java-vm",
        "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
        "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
        "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
        "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
        "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
        "application/xml", "text/xml", "application/vnd.wap.wbxml",
    };
    /**
     * Kept apart from CONTENT_TYPES because 0x33 (51) lies past that table's 42 entries, so
     * wellKnown checks it first.
     */
    private static final int MULTIPART_RELATED = 0x33;

    /** Message-class tokens 0x80..0x83. */
    private static final String[] MESSAGE_CLASSES = {"personal", "advertisement", "informational", "auto"};

    /**
     * The PDU is only read here; parts get their own copies of slices of it.
     */
    private final byte[] data;
    /**
     * The next byte to read. After a length-prefixed value it is set to the end that the length
     * declared, which drops any bytes the value's reader left unread.
     */
    private int pos;

    public PduParser(byte[] data) {
        this.data = data;
    }

    public GenericPdu parse() {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            GenericPdu headers = new GenericPdu();
            String[] contentType = null;
            // Content-Type is the last header, so once it is read the cursor stands at the body
            // and the loop stops.
            while (pos < data.length && contentType == null) {
                int field = data[pos] & 0xFF;
                // Field numbers have the high bit set; a byte below 0x80 begins an application
                // header whose name and value are both NUL-terminated texts, and both are skipped.
                if (field < 0x80) {
                    // an application header: a name and a value, both text
                    readText();
                    readText();
                    continue;
                }
                // Steps past the field byte so each case starts at the value.
                pos++;
                switch (field) {
                    case GenericPdu.MESSAGE_TYPE:
                    case GenericPdu.MMS_VERSION:
                        // The value byte is kept whole as an Integer, so a type byte 0x82 is
                        // stored as 130 and matches MESSAGE_TYPE_NOTIFICATION_IND.
                        headers.setHeader(field, data[pos++] & 0xFF);
                        break;
                    case GenericPdu.TRANSACTION_ID:
                    case GenericPdu.CONTENT_LOCATION:
                    case GenericPdu.MESSAGE_ID:
                        headers.setHeader(field, readText());
                        break;
                    case GenericPdu.SUBJECT:
                    case GenericPdu.TO:
                    case GenericPdu.CC:
                    case GenericPdu.BCC:
                        headers.setHeader(field, readEncodedString());
                        break;
                    case GenericPdu.FROM: {
                        // From is length-prefixed. The token 0x80 means an address follows; any
                        // other token leaves From unset, and pos = end moves to the next field
                        // either way.
                        int end = readValueLength();
                        end += pos;
                        int token = data[pos++] & 0xFF;
                        if (token == 0x80) {
                            headers.setHeader(field, readEncodedString());
                        }
                        pos = end;
                        break;
                    }
                    case GenericPdu.DATE:
                    case GenericPdu.MESSAGE_SIZE:
                        headers.setHeader(field, readIntegerValue());
                        break;
                    case GenericPdu.EXPIRY: {
                        int end = readValueLength();
                        end += pos;
                        // The absolute or relative token is dropped, so both kinds of expiry are
                        // stored the same way.
                        pos++; // absolute (0x80) or relative (0x81) token
                        headers.setHeader(field, readIntegerValue());
                        pos = end;
                        break;
                    }
                    case GenericPdu.MESSAGE_CLASS: {
                        int token = data[pos] & 0xFF;
                        // Tokens 0x80 to 0x83 become the class names, e.g. 0x81 gives
                        // "advertisement"; any other byte starts a text class.
                        if (token >= 0x80 && token - 0x80 < MESSAGE_CLASSES.length) {
                            pos++;
                            headers.setHeader(field, MESSAGE_CLASSES[token - 0x80].getBytes());
                        } else {
                            headers.setHeader(field, readText());
                        }
                        break;
                    }
                    case GenericPdu.CONTENT_TYPE:
                        // A non-null contentType ends the header loop.
                        contentType = readContentType();
                        break;
                    default:
                        // Fields that are not kept are passed over by the shape of their value.
                        skipValue();
                        break;
                }
            }
            GenericPdu pdu;
            int type = headers.getMessageType();
            // getMessageType gives -1 when no type header was read, which makes the result null;
            // other types fall to a plain GenericPdu.
            if (type == GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND) {
                pdu = new NotificationInd();
            } else if (type == GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF) {
                pdu = new RetrieveConf();
            } else if (type < 0) {
                return null;
            } else {
                pdu = new GenericPdu();
            }
            // The scratch headers are copied because the class could only be chosen after all of
            // them were read.
            pdu.headers.putAll(headers.headers);
            if (pdu instanceof NotificationInd && ((NotificationInd) pdu).getContentLocation() == null) {
                return null;
            }
            // Only a RetrieveConf gets a body, and only when a content type was read; otherwise
            // the bytes after the headers are ignored.
            if (pdu instanceof RetrieveConf && contentType != null) {
                RetrieveConf conf = (RetrieveConf) pdu;
                conf.setContentType(contentType[0]);
                if (isMultipart(contentType[0])) {
                    readParts(conf);
                } else {
                    // A single-part body is the rest of data as one part, named by the content
                    // type's name parameter.
                    conf.getParts().add(new PduPart(contentType[0], contentType[1],
                            Arrays.copyOfRange(data, pos, data.length)));
                }
            }
            return pdu;
        } catch (RuntimeException e) {
            // truncated or malformed data
            return null;
        }
    }

    private static boolean isMultipart(String type) {
        return type.startsWith("multipart/") || type.startsWith("application/vnd.wap.multipart");
    }

    private void readParts(RetrieveConf conf) {
        // A part count, then for each part a headers length, a data length, its content type and
        // other headers, then its data. The loop also ends at the end of data, so a count larger
        // than the parts present gives fewer parts.
        long count = readUintvar();
        for (long i = 0; i < count && pos < data.length; i++) {
            // The uintvars are cast to int, so a large length can turn negative or overflow pos;
            // both cases throw and parse returns null.
            int headersLength = (int) readUintvar();
            int dataLength = (int) readUintvar();
            int headersEnd = pos + headersLength;
            if (headersLength < 0 || headersEnd < pos) {
                throw new IllegalStateException("part headers length");
            }
            // The content type's name or file name parameter wins; Content-Location or Content-ID
            // only fill in a missing name.
            String[] type = readContentType();
            String name = type[1];
            while (pos < headersEnd) {
                int field = data[pos] & 0xFF;
                if (field == 0x8E || field == 0xC0) {
                    // Content-Location / Content-ID: a name for a part that has none
                    pos++;
                    byte[] value = readText();
                    if (name == null) {
                        // Angle brackets are dropped, so a Content-ID "<img1>" names the part
                        // "img1".
                        name = new String(value).replace("<", "").replace(">", "");
                    }
                } else if (field < 0x80) {
                    readText();
                    readText();
                } else {
                    pos++;
                    skipValue();
                }
            }
            // Resets to the declared end even if the header loop read past it, so the data is
            // sliced where the length says.
            pos = headersEnd;
            // The data length must fit in the bytes left: with 10 bytes left, a length of 12
            // throws.
            if (dataLength < 0 || dataLength > data.length - pos) {
                throw new IllegalStateException("part data length");
            }
            conf.getParts().add(new PduPart(type[0], name, Arrays.copyOfRange(data, pos, pos + dataLength)));
            pos += dataLength;
        }
    }

    /** The media type and the name (or file name) parameter, or null for none. */
    private String[] readContentType() {
        // Three encodings: a byte with the high bit set is a well-known type, a byte above 31
        // begins a text type, and 0 to 31 begin a value length followed by the type and its
        // parameters.
        int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
            // Masking the high bit gives the table number, e.g. 0x83 gives 3, "text/plain".
            return new String[] {wellKnown(first & 0x7F), null};
        }
        if (first > 31) {
            return new String[] {new String(readText()), null};
        }
        int end = readValueLength();
        end += pos;
        String media;
        int b = data[pos] & 0xFF;
        if (b >= 0x80) {
            pos++;
            media = wellKnown(b & 0x7F);
        } else if (b <= 30) {
            // A byte from 0 to 30 here is a long integer's length, so the type number is read as a
            // long integer.
            media = wellKnown((int) readIntegerValue());
        } else {
            media = new String(readText());
        }
        String name = null;
        // Each parameter is a well-known token (high bit set) or a text name, followed by a short
        // integer, a long integer or a text value; only a text value can become the name.
        while (pos < end) {
            int parameter = data[pos] & 0xFF;
            if (parameter >= 0x80) {
                pos++;
                parameter &= 0x7F;
            } else {
                readText();
                parameter = -1;
            }
            int valueStart = data[pos] & 0xFF;
            if (valueStart >= 0x80) {
                pos++;
            } else if (valueStart <= 30) {
                readIntegerValue();
            } else {
                byte[] value = readText();
                // name (0x05, 0x17) and filename (0x06, 0x18)
                if (parameter == 0x05 || parameter == 0x17 || parameter == 0x06 || parameter == 0x18) {
                    name = new String(value);
                }
            }
        }
        // Jumps to the end that the value length declared, skipping any parameter bytes that were
        // not read.
        pos = end;
        return new String[] {media, name};
    }

    private static String wellKnown(int number) {
        if (number == MULTIPART_RELATED) {
            return "application/vnd.wap.multipart.related";
        }
        // An unknown number reads as application/octet-stream, and parsing goes on.
        return number < CONTENT_TYPES.length ? CONTENT_TYPES[number] : "application/octet-stream";
    }

    /** A header value of a field this parser doesn't keep. */
    private void skipValue() {
        // A byte with the high bit set is a one-byte short integer. A byte from 0 to 30 is a
        // length followed by that many bytes, so 0x02 0x01 0x00 moves pos by 3. 31 is followed by
        // a uintvar length, and anything else is text.
        int b = data[pos] & 0xFF;
        if (b >= 0x80) {
            pos++;
        } else if (b <= 30) {
            pos += b + 1;
        } else if (b == 31) {
            pos++;
            long length = readUintvar();
            // Compares the length with the bytes left by subtracting from data.length instead of
            // adding to pos, so the check itself can't overflow int.
            if (length < 0 || length > data.length - pos) {
                throw new IllegalStateException("value length");
            }
            pos += (int) length;
        } else {
            readText();
        }
    }

    private int readValueLength() {
        // A byte from 0 to 30 is the length itself, and 31 is followed by a uintvar; any other
        // byte throws, which parse turns into null.
        int b = data[pos++] & 0xFF;
        if (b <= 30) {
            return b;
        }
        if (b == 31) {
            return (int) readUintvar();
        }
        throw new IllegalStateException("value length expected");
    }

    /**
     * Seven bits per byte, most significant first, while the high bit says more bytes follow: 0x81
     * 0x01 gives (1 << 7) | 1 = 129.
     */
    private long readUintvar() {
        long value = 0;
        int b;
        do {
            b = data[pos++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** A short integer (one byte with the high bit set) or a long integer (length, then bytes). */
    private long readIntegerValue() {
        // 0x85 is the short integer 5; a byte below 0x80 counts the big-endian bytes that follow,
        // so 0x02 0x01 0x00 gives 256.
        int b = data[pos++] & 0xFF;
        if (b >= 0x80) {
            return b & 0x7F;
        }
        long value = 0;
        for (int i = 0; i < b; i++) {
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    /** A NUL-terminated text, its leading quote (0x7F or '"') left out. */
    private byte[] readText() {
        // A leading 0x7F or quote is not part of the returned text.
        if (data[pos] == 0x7F || data[pos] == '"') {
            pos++;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // A text with no NUL runs past the array, and parse turns the resulting exception into
        // null.
        while (data[pos] != 0) {
            text.write(data[pos++]);
        }
        // Steps over the NUL so the cursor stands at the next field.
        pos++;
        return text.toByteArray();
    }

    /** A text, or a length, a charset and a text. */
    private byte[] readEncodedString() {
        // A byte above 31 starts plain text; 0 to 31 start a value length, a charset and then the
        // text.
        int b = data[pos] & 0xFF;
        if (b > 31) {
            return readText();
        }
        int end = readValueLength();
        end += pos;
        readIntegerValue(); // the charset: the texts here are taken as they are
        byte[] text = readText();
        // Skips to the declared end even if the text ended sooner.
        pos = end;
        return text;
    }
}
