/*
 * Codec for contact groups. Its tag table holds a single NAME entry, and it advertises BEGIN/END
 * with VCONTGROUP plus VERSION 1.0 as base fields. encodeGroup wraps the first database item's
 * encoded fields in VCONTGROUP begin and end lines. decode delegates to the parent, printing any
 * exception's stack trace before rethrowing it.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VersitCodecGroup extends AggregatedVersitCodec {
    private static final StaticTagEntry[] groupEntries = new StaticTagEntry[]{new StaticTagEntry("NAME", 503, new int[0], new String[0], 0)};

    public VersitCodecGroup() {
        super(groupEntries);
    }

    @Override
    protected final List<SupportedField> getBaseSupportedFields() {
        List<SupportedField> arrayList = new ArrayList<>();
        List<String> arrayList2 = new ArrayList<>();
        arrayList2.add("VCONTGROUP");
        SupportedField supportedField = new SupportedField();
        supportedField.setName("BEGIN");
        // BEGIN and END share this one options list instance.
        supportedField.setOptions(arrayList2);
        arrayList.add(supportedField);
        supportedField = new SupportedField();
        supportedField.setName("END");
        supportedField.setOptions(arrayList2);
        arrayList.add(supportedField);
        // A fresh list is needed here; otherwise adding 1.0 would also change the BEGIN and END
        // options.
        arrayList2 = new ArrayList<>();
        arrayList2.add("1.0");
        supportedField = new SupportedField();
        supportedField.setName("VERSION");
        supportedField.setOptions(arrayList2);
        arrayList.add(supportedField);
        return arrayList;
    }

    public final byte[] encodeGroup(AggregatedDBItem aggregatedDBItem) throws ContentCodecException {
        // Only the first item is encoded; an empty item list makes get(0) throw
        // IndexOutOfBoundsException.
        DBItem dBItem = aggregatedDBItem.getDataBaseItemList().get(0);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write("BEGIN:VCONTGROUP\r\nVERSION:1.0\r\n".getBytes());
            byteArrayOutputStream.write(encodeToBytes(dBItem.getFields()));
            // Unlike the header lines, the closing line gets no trailing CRLF.
            byteArrayOutputStream.write("END:VCONTGROUP".getBytes());
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public final List<DBItem> decode(byte[] bArr) throws ContentCodecException {
        try {
            return super.decode(bArr);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
