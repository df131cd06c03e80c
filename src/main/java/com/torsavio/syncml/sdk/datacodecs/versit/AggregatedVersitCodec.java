/*
 * Converts between vCard 2.1 content lines and database fields, driven by the tag table the
 * subclass passes in. For encoding, encodeToBytes and encodeWithFlags call encodeField for each
 * field. encodeField matches a tag entry by field type, takes and removes sub-field values, turns
 * them into text through encodeValue, encodeObject and quotedPrintableEncode, and writes zero or
 * more tag lines. For decoding, decode and decodeInto read unfolded lines, split each with
 * parseLine, collect fields into items between BEGIN and END, and turn other lines into fields
 * through parseField and createField. The codec flags from setCodecFlags and the per-call
 * referenceCounts table are shared across these methods, and convertFields describes the supported
 * tags from the same table.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItemImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.RecurrencePattern;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.StringReader;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.utils.VersitCodecRecurrence;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/*
 * Encoding bits of a tag entry: 1 list, 2 date-time, 4 date, 8 recurrence,
 * 0x10 integer, 0x20 repeated tag, 0x40 binary, 0x100 X-REF2 export, 0x800 boolean.
 * VersitOptions flags: 1 quoted-printable, 2 UTF-8 charset, 4 base64.
 */
public abstract class AggregatedVersitCodec implements ContentCodec, VersitConstants {

    /**
     * Counts how often each tag string, params included, has been written during the current
     * encode. It is created at the start of encodeToBytes or encodeWithFlags and set to null
     * afterwards, so encodeField can only use it inside those calls.
     */
    private Hashtable<String, Integer> referenceCounts;
    /**
     * Codec flags collected by setCodecFlags. Bit 1 enables X-REF2 handling in encodeField,
     * parseLine and convertFields, and bit 2 is passed to date-time parsing of list values in
     * createField.
     */
    private int flags;
    /**
     * Tag table from the subclass. The first entry matching on field type (encoding) or on tag and
     * params (decoding) wins, so entry order decides ties.
     */
    private StaticTagEntry[] tagEntries;

    /**
     * Returns the vCard 2.1 opening lines, each ended by CRLF; no END line is written here.
     */
    public  final byte[] buildHeader(){
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("BEGIN:VCARD").append("\r\n");
        strBuilder.append("VERSION:2.1").append("\r\n");

        return strBuilder.toString().getBytes();
    }


    /**
     * One unfolded content line split by parseLine: the property name, the params left after
     * encoding and charset params have become options, the raw text after the first colon, and
     * those options.
     */
    private static class ParsedLine {
        private final StringBuilder name;

        private final Vector params;

        private final StringBuilder value;

        private final VersitOptions options;

        public ParsedLine(StringBuilder name, Vector params,
                          StringBuilder value,
                          VersitOptions options) {
            this.name = name;
            this.params = params;
            this.value = value;
            this.options = options;
        }

        public final VersitOptions getOptions() {
            return options;
        }

        public final Vector getParams() {
            return params;
        }

        public final StringBuilder getName() {
            return name;
        }

        public final StringBuilder getValue() {
            return value;
        }
    }

    /**
     * The table is stored by reference, not copied.
     */
    protected AggregatedVersitCodec(StaticTagEntry[] tagEntries) {
        this.tagEntries = tagEntries;
    }

    /**
     * Hook for subclasses to seed convertFields; returning null, as here, makes convertFields
     * start from an empty list.
     */
    protected List<SupportedField> getBaseSupportedFields() {
        return null;
    }

    /**
     * Bit 1 turns on X-REF2 counting in encodeField, the X-REF2 param variant in convertFields and
     * the dropping of X-REF2 params in parseLine.
     */
    @Override
    public final void setCodecFlags(int flags) throws ContentCodecException {
        // The argument's bits and bit 2 are added, and bits already set stay.
        this.flags |= flags | 2;
    }

    /**
     * Removes the trailing run of ';' that empty trailing sub-fields leave, without eating a
     * semicolon escaped by a backslash. Example "A;B;;": the scan stops at 'B' with i=2, the final
     * increment makes i=3, giving "A;B". For "A\;;" the scan stops at '\' with i=1, the escape
     * check lifts i to 2 and the final increment to 3, giving "A\;". ";;" becomes "", and "" is
     * returned unchanged.
     */
    private static String stripTrailingSeparators(String str) {
        final int startLength = str.length();
        char lastChar = '\0';
        int i = startLength;

        while (--i >= 0) {
            lastChar = str.charAt(i);

            if (';' != lastChar) {
                break;
            }
        }

        // keep a semicolon escaped by a backslash
        if ('\\' == lastChar && i + 1 != str.length()) {
            ++i;
        }

        ++i;
        return i != str.length() ? str.substring(0, i) : str;
    }

    /**
     * With list bit 1 the value must be an ArrayList, and the encoded toString of each element is
     * joined with ';', so ["a","b"] gives "a;b". Otherwise the single value goes to encodeObject.
     */
    private static String encodeValue(final Object value, final int encoding, VersitOptions options) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        if (0 != (encoding & 1)) {
            List list = (ArrayList) value;
            final int count = list.size();
            for (int i = 0; i < count; i++) {
                result.append(encodeObject(list.get(i).toString(), encoding, options));
                if (i + 1 < count)
                    result.append(';');
            }
        } else {
            result.append(encodeObject(value, encoding, options));
        }

        return result.toString();
    }

    /**
     * Binary bit 0x40 is checked first: the byte array is base64 encoded and option flag 4 is
     * added. Otherwise date-time, date, recurrence, integer and boolean bits are tested in that
     * order, and the first hit turns the value into a String. The result is then escaped by
     * quotedPrintableEncode; with none of these bits set the value must already be a String.
     * Boolean example: Boolean.TRUE becomes "TRUE".
     */
    private static String encodeObject(Object value, final int encoding, VersitOptions options) throws UnsupportedEncodingException {
        String result;
        if (0 != (encoding & 0x40)) {
            options.addFlag(4);
            byte[] b= (byte[]) value;

            if (options.hasFlag(4)) {
                options.addFlag(4);
                result=new String(org.bouncycastle.util.encoders.Base64.encode(b));
            } else {
                result=new String(b);
            }
        } else {
            if (0 != (encoding & 2)) {
                value = VersitUtils.toVersitDateTime(value);
            } else if (0 != (encoding & 4)) {
                value = VersitUtils.toVersitDate(value);
            } else if (0 != (encoding & 8)) {
                value = VersitCodecRecurrence.encode((RecurrencePattern) value);
            } else if (0 != (encoding & 0x10)) {
                value = value.toString();
            } else if (0 != (encoding & 0x800)) {
                value = value.toString().toUpperCase(Locale.US);
            }
            result = quotedPrintableEncode((String) value, options);
        }
        return result;
    }

    /**
     * Works on UTF-8 bytes. Printable ASCII other than '=' is copied, with ';' and '\' prefixed by
     * a backslash so quotedPrintableDecode and the ';' tokenizers keep them inside one value.
     * Every other byte becomes =XX in upper-case hex and adds option flag 1. Flag 2 is added when
     * the byte count differs from the char count, that is, when non-ASCII text is present. Example
     * "é;" gives "=C3=A9\;" with flags 1 and 2.
     */
    private static String quotedPrintableEncode(String value, VersitOptions options) throws UnsupportedEncodingException {
        byte[] bytes;
        StringBuilder builder = new StringBuilder();
        int byteValue;
        int i;
        int lineLen = 0;

        bytes = value.getBytes("UTF-8");
        if (value.length() != bytes.length) {
            options.addFlag(2);
        }
        for (i = 0; i < bytes.length; i++) {
            // A Java byte is signed, so bytes of non-ASCII characters are negative and fall into
            // the escape branch; the & 0xFF below brings them back to 0..255.
            byteValue = bytes[i];
            if (0x20 <= byteValue && 0x7E >= byteValue && 0x3D != byteValue) {

                if (0x3B == byteValue || 0x5C == byteValue) {
                    builder.append('\\');
                    lineLen++;
                }
                builder.append((char) byteValue);
                lineLen++;
            } else {
                options.addFlag(1);
                builder.append('=');
                String hexVal = 0x10 > (byteValue & 0xFF) ? "0" + Integer.toHexString((byteValue & 0xFF)) : Integer.toHexString((byteValue & 0xFF));
                hexVal = hexVal.toUpperCase(Locale.US);
                builder.append(hexVal);
                lineLen += 3;

            }
            // lineLen counts escape backslashes and 3 per =XX, so a run of escaped bytes folds
            // after the 21st (63 > 60, while 20 gives exactly 60). No fold is inserted right
            // before a space or tab byte, or after the last byte.
            if (60 < lineLen && i + 1 < bytes.length && 0x20 != bytes[i + 1] && 9 != bytes[i + 1]) {
                builder.append("\r\n\t");
                lineLen = 0;
            }
        }

        return builder.toString();
    }

    /**
     * Reverses quotedPrintableEncode. A backslash makes the next char literal, and '=' is read as
     * two hex digits only when option flag 1 was set by ENCODING=QUOTED-PRINTABLE. The collected
     * bytes are then read as UTF-8. Example with flag 1: "=C3=A9\;" gives "é;". Null or empty
     * input is returned as it is.
     */
    private static String quotedPrintableDecode(String spec, VersitOptions options) throws UnsupportedEncodingException {
        if (spec != null && !spec.isEmpty()) {
            byte[] code = new byte[spec.length()];
            int pos = 0;

            for (int pass = 0; pass < spec.length(); ++pass) {
                // Each char is cast to a byte, so the input is expected to be ASCII, as the
                // encoder produces. A backslash in the last position is kept as a plain byte.
                int ch = (byte) spec.charAt(pass);
                if (0x5C == ch && pass < spec.length() - 1) {
                    ch = (byte) spec.charAt(++pass);
                } else if (0x3D == ch && options.hasFlag(1)) {
                    // A bad hex digit throws NumberFormatException, an IllegalArgumentException
                    // that decode and decodeInto wrap in ContentCodecException.
                    ch = (byte) Integer.valueOf(spec.substring(pass + 1, pass + 3), 16).intValue();
                    pass += 2;
                }

                code[pos++] = (byte) ch;
            }

            // The buffer has one slot per input char, which is enough because each step writes at
            // most one byte; pos is the number actually filled.
            return new String(code, 0, pos, "UTF-8");
        }
        return spec;
    }

    /**
     * Returns the first supported field of the given type, or null, which makes convertFields skip
     * that tag entry.
     */
    private static DatabaseSupportedField findSupportedField(List<DatabaseSupportedField> fields, int type) {
        for (DatabaseSupportedField field : fields) {
            if (field.getFieldType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Uses only the first tag entry whose field type matches; with no match the result is "". Each
     * line is the tag with entry params, the text of the options object, an optional ";X-REF2",
     * ':' and the value with trailing separators stripped, ended by CRLF.
     */
    private String encodeField(DataBaseField field) {
        StringBuilder builder = new StringBuilder();

        Object value;
        // A copy of the sub-fields, or the field itself when it has none. takeFieldValue removes
        // entries from this list as it consumes them, and the shrinking size drives the repeat
        // loop.
        List<DataBaseField> subFields = expandFields(field);

        for (StaticTagEntry entry : tagEntries) {
            if (entry.getFieldType() == field.getType()) {
                int remaining;
                // For repeated-tag entries (bit 0x20) each pass writes one line while values
                // remain. Example: three sub-fields of one type and an entry with that single
                // sub-field type shrink the list 3, 2, 1, 0 over three passes. A fourth pass gets
                // null from encodeValues and ends the loop, so three lines are written.
                do {
                    value = null;
                    // Size before this pass, compared after it. A pass that consumes nothing, for
                    // instance when every slot is missing, ends the loop instead of repeating
                    // forever.
                    remaining = subFields.size();
                    VersitOptions options = new VersitOptions();
                    // An entry without sub-field types encodes the field's own type as its single
                    // slot.
                    int subFieldTypes[] = new int[]{field.getType()};

                    if (entry.getSubFieldTypes().length > 0) {
                        subFieldTypes = entry.getSubFieldTypes();
                    }

                    try {
                        // A collection-valued field is written as one ';'-joined list, and the
                        // loop condition stops after this single pass.
                        if (null != field.getCollectionValue()) {
                            value = encodeValue(field.getCollectionValue().getValues(), 1, options);
                        } else {
                            value = encodeValues(subFields, subFieldTypes, entry.getEncoding(), options);
                        }
                    } catch (UnsupportedEncodingException exception) {
                        // the value stays null and nothing is written
                    }

                    if (value != null) {
                        // The returned tag string is both written and used as the key in
                        // referenceCounts.
                        String tag = VersitUtils.appendParams(entry.getTag(), entry.getParams());
                        builder.append(tag);
                        // The options object is appended only after the value was encoded, because
                        // encoding is what adds the quoted-printable, UTF-8 and base64 flags to
                        // it.
                        builder.append(options);

                        // With bit 0x100 on the entry and codec flag 1, only the second line
                        // written for the same tag string in one encode call gets ";X-REF2".
                        // Counts 1, 2 and 3 mark only the line with count 2.
                        if (0 != (entry.getEncoding() & 0x100) && 0 != (flags & 1)) {
                            Integer iCount = referenceCounts.get(tag);

                            if (null == iCount) {
                                iCount = 0;
                            }

                            iCount = iCount + 1;
                            referenceCounts.put(tag, iCount);

                            if (2 == iCount) {
                                builder.append(";X-REF2");
                            }
                        }

                        builder.append(':');
                        builder.append(stripTrailingSeparators((String) value));
                        builder.append("\r\n");
                    }
                } while ((entry.getEncoding() & 0x20) != 0 && value != null
                        && null == field.getCollectionValue() && subFields.size() < remaining);
                break;
            }
        }

        return builder.toString();
    }

    /**
     * Returns a new list so that later removals never touch the field's own sub-field list. A
     * field with null or empty sub-fields stands for itself.
     */
    private static List<DataBaseField> expandFields(DataBaseField field) {
        List<DataBaseField> result = new ArrayList<DataBaseField>();
        List<DataBaseField> subFields = field.getSubFields();

        if (null == subFields || subFields.isEmpty()) {
            result.add(field);
        } else {
            for (DataBaseField subField : subFields) {
                result.add(subField);
            }
        }

        return result;
    }

    /**
     * Concatenates the lines of each field in list order; encodeWithFlags uses this one.
     */
    private String encodeFieldList(List<DataBaseField> entries) {
        StringBuilder builder = new StringBuilder();

        for (DataBaseField field : entries) {
            builder.append(encodeField(field));
        }

        return builder.toString();
    }

    /**
     * Concatenates the lines of each field in list order; encodeToBytes uses this one.
     */
    private String encodeFieldSequence(List<DataBaseField> entries) {
        StringBuilder builder = new StringBuilder();

        for (DataBaseField field : entries) {
            builder.append(encodeField(field));
        }

        return builder.toString();
    }

    /**
     * Returns null for an empty list, which ends the repeat loop in encodeField. Otherwise it
     * fills one ';'-separated slot per sub-field type, taking and removing the first matching
     * field for each, and a missing value leaves its slot empty. Example: types [A,B,C] with only
     * B present as "x" give ";x;", which stripTrailingSeparators later cuts to ";x".
     */
    private String encodeValues(List<DataBaseField> fields, int[] subFieldTypes, int encoding, VersitOptions options) throws UnsupportedEncodingException {
        String result = null;
        if (!fields.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < subFieldTypes.length; i++) {
                Object value;

                if (0 != (encoding & 1)) {
                    // With list bit 1 the whole field list is passed on, and encodeValue joins the
                    // toString of each field.
                    value = fields;
                } else {
                    value = takeFieldValue(fields, subFieldTypes[i], encoding);
                }

                if (value != null)
                    builder.append(encodeValue(value, encoding, options));
                if (i + 1 < subFieldTypes.length) {
                    builder.append(';');
                }
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Removes the first field of the given type through the iterator and returns the value read by
     * the accessor the encoding bits select. Date-time and date both read the date value, integer
     * and boolean read the string, 0x40 reads the binary value, and anything else reads the
     * string. When no field has the type, null is returned and nothing is removed.
     */
    private Object takeFieldValue(List<DataBaseField> entries, int type, int encoding) {
        Object result = null;
        Iterator<DataBaseField> iterator = entries.iterator();

        while (iterator.hasNext()) {
            DataBaseField field = iterator.next();
            if (field.getType() == type) {
                iterator.remove();

                if (0 != (encoding & 2)) {
                    result = field.getDateValue();
                } else if (0 != (encoding & 4)) {
                    result = field.getDateValue();
                } else if (0 != (encoding & 8)) {
                    result = field.getRecurrenceValue();
                } else if (0 != (encoding & 0x10) || 0 != (encoding & 0x800)) {
                    result = field.getStringValue();
                } else if (0 != (encoding & 0x40)) {
                    result = field.getBinaryValue();
                } else {
                    result = field.getStringValue();
                }

                break;
            }
        }

        return result;
    }

    /**
     * Picks the first tag entry whose tag equals the name and whose params equal the line's params
     * in the same order and count. parseLine has already moved encoding and charset params into
     * options, so they take no part in the match. No match returns null, and both decoders then
     * drop the line.
     */
    private DataBaseField parseField(StringBuilder name, Vector params, StringBuilder valueBuilder, VersitOptions options) throws UnsupportedEncodingException {
        DataBaseField field = null;
        for (StaticTagEntry entry : tagEntries) {
            if (entry.getTag().equals(name.toString())) {
                boolean matchingParams = false;
                String[] tagParams = entry.getParams();

                if (params.size() == tagParams.length) {
                    matchingParams = true;

                    for (int i = 0; i < tagParams.length; ++i) {
                        if (!params.elementAt(i).equals(tagParams[i])) {
                            matchingParams = false;
                            break;
                        }
                    }
                }
                if (matchingParams) {
                    // An empty value still yields a field of the entry's type, with no value set.
                    if (valueBuilder.length() == 0) {
                        field = new DataBaseFieldImpl(entry.getFieldType());
                    } else if (entry.getSubFieldTypes().length == 0) {
                        field = createField(entry.getFieldType(), entry.getEncoding(), options, valueBuilder.toString());
                    } else {
                        List<DataBaseField> subFields = new ArrayList<DataBaseField>();
                        StringTokenizerStrict tokenizer = new StringTokenizerStrict(valueBuilder.toString(), ';', '\\');

                        String[] strValues = new String[entry.getSubFieldTypes().length];
                        for (int i = 0; i < entry.getSubFieldTypes().length && tokenizer.hasMoreTokens(); ++i) {
                            String value = tokenizer.nextToken();

                            // Skipping still advances i, so later tokens stay aligned with their
                            // sub-field types.
                            if (value.isEmpty())
                                continue;
                            DataBaseField subField =
                                    createField(entry.getSubFieldTypes()[i], entry.getEncoding(), options, value);
                            strValues[i] = value;
                            if (subField != null)
                                subFields.add(subField);
                        }

                        // A value whose parts are all empty gives a field with null sub-fields
                        // rather than an empty list.
                        if (subFields.isEmpty())
                            subFields = null;
                        field = new DataBaseFieldImpl(entry.getFieldType(), subFields);
                    }

                    break;
                }
            }
        }

        return field;
    }

    /**
     * Returns null for null or empty text. With list bit 1 the text is split on unescaped ';' and
     * each part is decoded and converted into a CollectionType. Dates use VersitDateFormat,
     * recurrences use VersitCodecRecurrence, and 0x10 uses Integer.valueOf, where non-numeric text
     * throws NumberFormatException. A boolean is true exactly when the lower-cased text is "true",
     * and binary or plain parts stay decoded strings.
     */
    private DataBaseField createField(int type, int encoding, VersitOptions options, String rawValue) throws UnsupportedEncodingException {
        DataBaseField field = null;

        if (rawValue != null && !rawValue.isEmpty()) {
            if (0 != (encoding & 1)) {
                List<Object> values = new ArrayList<Object>();
                StringTokenizerStrict tokenizer = new StringTokenizerStrict(rawValue, ';', '\\');
                while (tokenizer.hasMoreTokens()) {
                    String stringValue = tokenizer.nextToken();
                    String decodedValue = quotedPrintableDecode(stringValue, options);
                    Object value = decodedValue;

                    if (value == null) {
                        value = (String) null;
                    }

                    if (0 != (encoding & 2)) {
                        value = VersitDateFormat.parseDate(decodedValue, 0 != (flags & 2));
                    } else if (0 != (encoding & 4)) {
                        value = VersitDateFormat.parseDate(decodedValue, false);
                    } else if (0 != (encoding & 8)) {
                        if (decodedValue != null)
                            value = VersitCodecRecurrence.decode(decodedValue);
                        else
                            value = null;
                    } else if (0 != (encoding & 0x10)) {
                        value = Integer.valueOf(decodedValue);
                    } else if (0 != (encoding & 0x800)) {
                        if (decodedValue != null) {
                            value = decodedValue.toLowerCase(Locale.US).equals("true");
                        } else {
                            value = null;
                        }
                    } else if (0 != (encoding & 0x40)) {

                    } else {
                        value = decodedValue;
                    }
                    values.add(value);
                }

                CollectionType ct = new CollectionType(values);
                field = new DataBaseFieldImpl(type, ct);

            } else if (options.hasFlag(4)) {
                if (0 != (encoding & 0x40)) {
                    byte[] data = null;
                    data = org.bouncycastle.util.encoders.Base64.decode(rawValue);
                    field = new DataBaseFieldImpl(type, data);
                }
            } else {
                // Text that is neither a list nor base64 is unescaped first. Here integer and
                // boolean values stay decoded strings, while the list branch converts them.
                String decodedValue = quotedPrintableDecode(rawValue, options);
                if (0 != (encoding & 2)) {
                    VersitDate dt = VersitDateFormat.parseDate(decodedValue, 2 == flags ? true : false);
                    field = new DataBaseFieldImpl(type, dt);
                } else if (0 != (encoding & 4)) {

                        VersitDate dt = VersitDateFormat.parseDate(decodedValue, false);
                        field = new DataBaseFieldImpl(type, dt);

                } else if (0 != (encoding & 8)){
                    RecurrencePattern rp = VersitCodecRecurrence.decode(decodedValue);
                    field = new DataBaseFieldImpl(type, rp);
                } else if (0 != (encoding & 0x10)){
                    field = new DataBaseFieldImpl(type, decodedValue);
                } else if (0 != (encoding & 0x800)) {
                    field = new DataBaseFieldImpl(type, decodedValue);
                } else{
                    field = new DataBaseFieldImpl(type, decodedValue);
                }
            }
        }
        return field;
    }

    /**
     * Splits at the first ':', so the value may itself contain colons: "NOTE:a:b" gives the value
     * "a:b". A line without ':' returns null and both decoders ignore it. The header part is split
     * on ';' with no escape char.
     */
    private ParsedLine parseLine(String line) {
        Vector params = new Vector();
        StringBuilder name = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        VersitOptions options = new VersitOptions();
        ParsedLine result;

        int pos = line.indexOf(':');
        if (-1 == pos) {
            result = null;
        } else {
            builder.append(line.substring(pos + 1));
            StringTokenizerStrict tokenizer = new StringTokenizerStrict(line.substring(0, pos), ';');
            name.append(tokenizer.nextToken());

            while (tokenizer.hasMoreTokens()) {
                String param = tokenizer.nextToken();
                boolean processed = false;

                // Encoding and charset params become option flags and are kept out of params, so a
                // tag entry's param list never has to contain them.
                if ("ENCODING=QUOTED-PRINTABLE".equals(param)) {
                    processed = true;
                    options.addFlag(1);
                }

                if ("CHARSET=UTF-8".equals(param)) {
                    processed = true;
                    options.addFlag(2);
                }

                // Handle base64 encoding
                if ("ENCODING=BASE64".equals(param)) {
                    processed = true;
                    options.addFlag(4);
                }

                // X-REF2 parameters are dropped while flag 1 is set
                if (!processed && (!param.startsWith("X-REF2") || 0 == (flags & 1))) {
                    params.addElement(param);
                }
            }

            result = new ParsedLine(name, params, builder, options);
        }

        return result;
    }

    @Override
    public final List<SupportedField> convertFields(List<DatabaseSupportedField> fields) {
        Hashtable<String, List<String[]>> parameters = new Hashtable<String, List<String[]>>();
        Hashtable<String, String> indices = new Hashtable<String, String>();
        Hashtable<String, Integer> encodings = new Hashtable<String, Integer>();
        Hashtable<String, Integer> maxValues = new Hashtable<String, Integer>();
        Hashtable<String, List<SupportedField.FieldOccurrences>> occurrences = new Hashtable<String, List<SupportedField.FieldOccurrences>>();
        Hashtable<String, Boolean> user = new Hashtable<String, Boolean>();
        
        List<SupportedField> supportedFields = getBaseSupportedFields();
        if (null == supportedFields) {
            supportedFields = new ArrayList<SupportedField>();
        }

        for (StaticTagEntry entry : tagEntries) {
            DatabaseSupportedField field = findSupportedField(fields, entry.getFieldType());

            if (field != null) {
                List<String[]> fieldParams = parameters.get(entry.getTag());

                if (null == fieldParams) {
                    fieldParams = new ArrayList<String[]>();
                }

                if (0 != entry.getParams().length) {
                    fieldParams.add(entry.getParams());

                    // When the repeated bit 0x20 and the X-REF2 bit 0x100 are both set and codec
                    // flag 1 is on, a second param set with "X-REF2" appended is listed, matching
                    // the marked line encodeField can write. Example: ["HOME"] also gives
                    // ["HOME","X-REF2"].
                    if (0x120 == (entry.getEncoding() & 0x120) && 0 != (flags & 1)) {
                        String[] extParams = new String[entry.getParams().length + 1];
                        System.arraycopy(entry.getParams(), 0, extParams, 0, entry.getParams().length);
                        extParams[entry.getParams().length] = "X-REF2";
                        fieldParams.add(extParams);
                    }

                }

                recordParamIndexes(indices, entry, field);
                parameters.put(entry.getTag(), fieldParams);
                Integer iEnc = encodings.get(entry.getTag());

                // The first non-zero encoding seen for a tag is kept; a later entry fills it in
                // only while it is still null or 0.
                if (null == iEnc || iEnc == 0) {
                    iEnc = field.getEncoding();
                }

                encodings.put(entry.getTag(), iEnc);

                //Look if field is user modifiable.
                Boolean bUser = user.get(entry.getTag());

                // The first entry for a tag decides whether it is user modifiable; later entries
                // are ignored.
                if(null == bUser) {
                    bUser = field.isUserModifiable();
                    user.put(entry.getTag(), bUser);
                }
                // If MaxValues are greater than 0
                if (field.getMaxOccurrences() > 0) {
                    // Entries with params record their limit per param set, so one tag can carry
                    // several limits. Entries without params set a single tag-wide limit, and a
                    // later such entry replaces an earlier one.
                    if (0 != entry.getParams().length) {
                        // Add max values per parameters if present
                        SupportedField.FieldOccurrences fo = new SupportedField.FieldOccurrences(entry.getParams(), field.getMaxOccurrences());
                        List<SupportedField.FieldOccurrences> list = occurrences.get(entry.getTag());

                        if (null == list) {
                            list = new ArrayList<SupportedField.FieldOccurrences>();
                        }

                        list.add(fo);
                        occurrences.put(entry.getTag(), list);
                    } else {
                        // Add max values
                        maxValues.put(entry.getTag(), field.getMaxOccurrences());
                    }

                }

            }
        }

        // Second pass: each gathered tag becomes one SupportedField, and zero encodings and zero
        // max values are left unset.
        for (String tag : parameters.keySet()) {
            SupportedField supportedField = new SupportedField();
            supportedField.setTag(tag);

            List<String[]> fieldParams = parameters.get(tag);
            if (null != fieldParams) {
                Hashtable<String, String[]> uniqueParams = new Hashtable<String, String[]>();
                // Duplicate param sets from several entries sharing a tag collapse to one through
                // their joined key.
                indexTagParams(fieldParams, uniqueParams);

                fieldParams = new ArrayList<String[]>(uniqueParams.values());
                if (!fieldParams.isEmpty()) {
                    supportedField.setParams(fieldParams);
                }
            }

            String sIndices = indices.get(tag);
            if (null != sIndices) {
                supportedField.setSubFieldIndices(sIndices);
            }

            Integer iEnc = encodings.get(tag);
            if (null != iEnc) {
                if (iEnc != 0)
                    supportedField.setEncoding(iEnc);
            }

            Boolean bVal = user.get(tag);
            if(null != bVal){
                supportedField.setUserModifiable(bVal);
            }

            Integer iMax = maxValues.get(tag);
            if (null != iMax)
                if(iMax != 0)
                    supportedField.setMaxOccurrences(iMax);

            List<SupportedField.FieldOccurrences> list = occurrences.get(tag);

            if (null != list)
                supportedField.setOccurrences(list);

            supportedFields.add(supportedField);
        }

        return supportedFields;
    }

    /**
     * Keys each param set by its items joined with ',', so ["HOME","VOICE"] gives "HOME,VOICE". An
     * equal set later in the list replaces the earlier one, so each distinct set is kept once.
     */
    private static void indexTagParams(List<String[]> params, Hashtable<String, String[]> index) {
        for (String[] param : params) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < param.length; i++) {
                key.append(param[i]);
                if (i + 1 < param.length)
                    key.append(',');
            }
            index.put(key.toString(), param);
        }
    }

    /**
     * Maps each sub-field type the database supports to its position in the entry's sub-field
     * list, stored as a comma list. Example: entry types [10,11,12] and database types [12,10,99]
     * give "2,0", since 99 has no position. Nothing is stored unless both lists are non-empty, and
     * a later entry for the same tag overwrites the string.
     */
    private static void recordParamIndexes(Hashtable<String, String> indices, StaticTagEntry metaData, DatabaseSupportedField dbField) {
        if (0 != metaData.getSubFieldTypes().length && 0 != dbField.getSubFieldTypes().length) {
            int[] dbIndices = dbField.getSubFieldTypes();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < dbIndices.length; i++) {
                int index = -1;

                for (int sub = 0; sub < metaData.getSubFieldTypes().length; sub++) {
                    if (dbIndices[i] == metaData.getSubFieldTypes()[sub]) {
                        index = sub;
                        break;
                    }
                }

                if (-1 != index) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(index);
                }
            }
            indices.put(metaData.getTag(), builder.toString());
        }
    }

    /**
     * Encodes the fields as content lines without BEGIN or END. referenceCounts is fresh for each
     * call, so X-REF2 counting starts over every time, and it is cleared afterwards.
     */
    public final byte[] encodeToBytes(List<DataBaseField> fieldsList) throws ContentCodecException {
        referenceCounts = new Hashtable<String, Integer>();
        StringBuilder builderContent = new StringBuilder();
        builderContent.append(encodeFieldSequence(fieldsList));
        referenceCounts = null;

        return builderContent.toString().getBytes();
    }

    /**
     * Produces the same lines as encodeToBytes, through encodeFieldList, also with fresh X-REF2
     * counts for the call.
     */
    public final byte[] encodeWithFlags(List<DataBaseField> list,int flags) throws ContentCodecException{
        referenceCounts = new Hashtable<String, Integer>();
        StringBuilder builder = new StringBuilder();
        builder.append(encodeFieldList(list));
        referenceCounts = null;

        return builder.toString().getBytes();
    }


    /**
     * Encodes the photo of the item, or the photo state line when the photo is unchanged.
     * @param item
     * @return the encoded line, or null when there is no photo
     */
    public final byte[] encodePhoto(AggregatedDBItem item){
        StringBuilder builder = new StringBuilder();
        byte[] rv;

        // Status 6 is the value decodeInto assigns for an "UNCHANGED" photo-state line, so an
        // unchanged photo is sent as that state line instead of the image data.
        if (6 == item.getPhotoStatus() ) {
            builder.append("X-F1-PHOTO-STATE:").append("UNCHANGED");
            builder.append("\r\n");
            rv = builder.toString().getBytes();
        } else {
            byte[] buffer = item.getPhotoBinary();
            if (buffer != null) {
                // The photo is written on one line in base64, without the folding that
                // quotedPrintableEncode applies.
                builder.append("PHOTO;JPEG;ENCODING=BASE64:").append(new String(org.bouncycastle.util.encoders.Base64.encode(buffer)))
                        .append("\r\n");
                rv = builder.toString().getBytes();
            } else {
                // Do nothing, cannot write a photo that does not exist.
                rv = null;
            }

        }
        return rv;
    }

    /**
     * Writes "MERGED" when true, else "UNCHANGED", ended by CRLF; decodeInto reads these back as 8
     * and 6.
     */
    public static byte[] photoStateLine(boolean contactsMerged) {
        StringBuilder b = new StringBuilder();
        if (contactsMerged) {
            b.append("X-F1-PHOTO-STATE:").append("MERGED");
        } else {
            b.append("X-F1-PHOTO-STATE:").append("UNCHANGED");
        }
        b.append("\r\n");

        return b.toString().getBytes();
    }

    /**
     * Extends decode with photo-state, history and source lines. BEGIN starts a new item and field
     * list, END attaches the fields and adds the item, and other lines become fields through
     * parseField. The item list is set on recData once the input is used up, and it is empty when
     * no BEGIN/END pair was seen. On read or parse errors a ContentCodecException is thrown and
     * setDataBaseItemList is not called.
     */
    public void decodeInto(byte[] b, AggregatedDBItem recData) throws ContentCodecException{
        List<DBItem> list = new ArrayList();
        List<DataBaseField> fields = null;
        DBItem dbItem = null;

        com.torsavio.syncml.sdk.utils.BufferedReader reader = null;
        reader = new com.torsavio.syncml.sdk.utils.BufferedReader(new StringReader(b));

        try{
            VersitOptions versitOptions = new VersitOptions(1);

            String line = VersitIOUtils.readUnfoldedValue(reader, versitOptions.toString());
            while (line != null) {
                DataBaseField field = null;
                ParsedLine pline = parseLine(line);

                if (null != pline) {
                    try {
                        if (pline.getName().toString().equals("X-F1-PHOTO-STATE")) {
                            String transferValue = pline.getValue().toString();
                            int photoStatus;
                            if( transferValue.equals("UNCHANGED")) {
                                photoStatus =  6 ;
                            } else if ( transferValue.equals("MERGED")) {
                                photoStatus = 8;
                            }  else {
                                photoStatus = -1;
                            }

                            // The state is applied only once a BEGIN has been seen, and it goes to
                            // both recData and the current item. Unknown values map to -1 and are
                            // ignored.
                            if( (-1 != photoStatus) && (null != dbItem) ) {
                                recData.setPhotoStatus(photoStatus);
                                dbItem.setModification(photoStatus);
                            }

                        } else if (pline.getName().toString().equals("BEGIN")) {
                            dbItem = new DatabaseItemImpl();
                            fields = new ArrayList();
                        } else if (pline.getName().toString().equals("END")) {
                            if (dbItem != null) {
                                dbItem.setFields(fields);
                                list.add(dbItem);
                            }
                        } else if (pline.getName().toString().equals("X-F1-HISTORY")) {
                            if (null != dbItem) {
                                // History lines set the item's source account to "Cloud" once a
                                // BEGIN has been seen.
                                dbItem.setSourceAccountName("Cloud");
                            }
                        } else if (pline.getName().toString().equals("X-F1-HSOURCE")) {
                            applySourceFields(pline.getValue(), dbItem);
                        } else if (pline.getName().toString().equals("X-F1-DATASOURCES")) {
                            // ignored
                        } else {
                            field = parseField(pline.getName(), pline.getParams(), pline.getValue(), pline.getOptions());
                        }
                        if (null != field) {
                            // Type 501 fields are also set as the item's photo field, besides
                            // being added to the field list.
                            if (501 == field.getType()) {
                                if (null != dbItem) {
                                    dbItem.setPhotoField(field);
                                }
                            }
                            // Fields met before the first BEGIN are dropped because fields is
                            // still null.
                            if (fields != null)
                                fields.add(field);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the line is skipped
                    }
                }

                line = VersitIOUtils.readUnfoldedValue(reader, versitOptions.toString());
            }
        } catch (IOException | IllegalArgumentException exception ) {
            // NumberFormatException from number or hex decoding is an IllegalArgumentException, so
            // it ends up here as well.
            throw new ContentCodecException("failed to decode",exception);
        }
        recData.setDataBaseItemList(list);
    }

    /**
     * Decodes the VCARD binary stream into database items
     *
     * @param b
     *            The binary data to decode
     * @return The items for the decoded vcard
     * @throws ContentCodecException
     */

    public List<DBItem> decode(byte[] b) throws ContentCodecException {
        // Same line loop as decodeInto but without the X-F1 extensions. Here those lines go
        // through parseField and are dropped unless a tag entry matches them.
        List<DBItem> list = new ArrayList();
        List<DataBaseField> fields = null;
        DBItem dbItem = null;
        com.torsavio.syncml.sdk.utils.BufferedReader reader = null;
        reader = new com.torsavio.syncml.sdk.utils.BufferedReader(new StringReader(b));

        try {
            VersitOptions versitOptions = new VersitOptions(1);
            String line = VersitIOUtils.readUnfoldedValue(reader, versitOptions.toString());

            while (line != null) {
                DataBaseField field = null;
                ParsedLine pline = parseLine(line);

                if (null != pline) {
                    try {
                        if (pline.getName().toString().equals("BEGIN")) {
                            dbItem = new DatabaseItemImpl();
                            fields = new ArrayList();
                        } else if (pline.getName().toString().equals("END")) {
                            if (dbItem != null) {
                                dbItem.setFields(fields);
                            }
                            list.add(dbItem);
                        } else {
                            field = parseField(pline.getName(), pline.getParams(),
                                    pline.getValue(), pline.getOptions());
                        }

                        if (null != field) {
                            if (fields != null)
                                fields.add(field);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the line is skipped
                    }
                }
                line = VersitIOUtils.readUnfoldedValue(reader, versitOptions.toString());
            }

            return list;
        } catch (IOException| IllegalArgumentException exception) {
            throw new ContentCodecException("failed to decode",exception);
        }
    }

    /**
     * Reads the ';'-separated value by 1-based position: 4 sets the source id, 5 the account name,
     * and 7 the modification code. For position 7, A gives 1, R gives 2 unless the item is already
     * at 8 (the merged state), and N gives 0. Blank tokens are skipped but still counted. Example:
     * "a;b;c;ID9;acct;x;R" sets source id ID9, account acct and modification 2. The item must be
     * non-null whenever position 4, 5 or 7 is non-blank.
     */
    private static void applySourceFields(StringBuilder valueToSet, DBItem item) {

        int idx = 1;
        StringTokenizerStrict tokenizer = new StringTokenizerStrict(valueToSet.toString(), ';', '\\');

        while (tokenizer.hasMoreTokens()) {
            String value = tokenizer.nextToken();
            if (!value.trim().isEmpty()) {
                if (4 == idx){
                    item.setSourceId(value);
                }
                else if (5 == idx){
                    item.setSourceAccountName(value);
                } else if (7 == idx) {
                    if (value.equals("A")) {
                        item.setModification(1);
                    } else if (value.equals("R") && item.modification() != 8) {
                        item.setModification(2);
                    } else if(value.equals("N")) {
                        item.setModification(0);
                    }
                }
            }
            ++idx;
        }
    }

}
