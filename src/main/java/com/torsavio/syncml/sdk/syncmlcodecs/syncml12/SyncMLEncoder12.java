/*
 * Extends SyncMLEncoder from the syncml11 package to produce 1.2 output. It sets the version to
 * "1.2", reports "./devinf12" as the device-info URI, and writes each datastore's device
 * information with capability flags and per-content-type property descriptions. Item sources gain
 * a leading parent URI, item meta carries type, size and a last flag, and Move commands go through
 * the inherited modification-command writer. All output goes to the inherited serializer, with
 * element names looked up by number in elementsMap. vCard content types also get a fixed set of
 * private properties unless omitVcardExtensions is set.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SyncMLEncoder12 extends SyncMLEncoder {

    /**
     * When true, the private vCard properties block is skipped for every datastore;
     * SyncMLCodecImpl12.createEncoder passes its emptyTimeStamp argument in here, and the value is
     * fixed for the encoder's lifetime.
     */
    private boolean omitVcardExtensions;

    @Override
    protected final String getDevInfoUri() {
        return "./devinf12";
    }

    /**
     * Every entry is cast to SyncMLDevInfoDatastore, so a list holding any other command type
     * fails with ClassCastException. For each datastore the output is element 210 wrapping the
     * inherited datastore fields, then the optional empty flag elements 228 and 233, then one
     * element 218 holding all content types and their property descriptions.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void writeDevInfoDatastores(List<SyncMLCommand> datastores)
            throws IllegalArgumentException, IllegalStateException, IOException {
        for (SyncMLCommand ds : datastores) {
            SyncMLDevInfoDatastore datastore = (SyncMLDevInfoDatastore) ds;
            // May be null; in that case no configured field descriptions are written, only the
            // vCard extras.
            Hashtable<ContentType, List<SupportedField>> supFields = datastore
                    .getSupportedFields();
            serializer.startTag(null, elementsMap.getElementName(210));
            // The inherited fields come first, so the flag elements and element 218 follow them
            // inside element 210.
            writeDevInfoDatastore(datastore);

            // Support for large objects
            if (datastore.isSupportLargeObjects()) {
                // An empty element serves as a flag here and for 233 below; nothing is written
                // when the datastore lacks the capability.
                serializer.startTag(null,
                        elementsMap.getElementName(228));
                serializer.endTag(null, elementsMap
                        .getElementName(228));
            }

            // Support for number of changes
            if (datastore.isSupportNumberOfChanges()) {
                serializer.startTag(null,
                        elementsMap.getElementName(233));
                serializer.endTag(null,
                        elementsMap.getElementName(233));
            }

            serializer.startTag(null,
                    elementsMap.getElementName(218));
            // All content types share the same element 218, each writing its 214 and 221 values
            // followed by its own properties. A datastore with two types therefore yields 214,
            // 221, properties, 214, 221, properties.
            for (ContentType type : datastore.getContentTypes()) {

                writeTextElement(214, type.getMediaType());
                writeTextElement(221, type.getVersion());

                // Private vCard properties
                if (type.getMediaType().equals("text/x-vcard") && !omitVcardExtensions) {
                    // X-F1-PHOTO-STATE is written as a bare name with no 223 block. It appears
                    // only for datastores flagged noTruncate, a flag that SyncMLUtil.createResult
                    // copies from the database.
                    if (datastore.isNoTruncate()) {
                        serializer.startTag(null,
                                elementsMap.getElementName(222));
                        writeTextElement(219, "X-F1-PHOTO-STATE");
                        serializer.endTag(null,
                                elementsMap.getElementName(222));
                    }

                    // Each of the three fixed names, in array order, gets a 223 block named
                    // SUBFIELDS with the value "0,1,2,3,4,5,6".
                    for (String propname : vcardPrivateProperties) {
                        serializer.startTag(null,
                                elementsMap.getElementName(222));
                        writeTextElement(219, propname);
                        serializer.startTag(null,
                                elementsMap.getElementName(223));
                        writeTextElement(220, "SUBFIELDS");
                        writeTextElement(224, "0,1,2,3,4,5,6");
                        serializer.endTag(null,
                                elementsMap.getElementName(223));
                        serializer.endTag(null,
                                elementsMap.getElementName(222));
                    }
                }

                if (supFields != null) {
                    // The lookup uses ContentType as the key, so a match depends on that class's
                    // equals and hashCode. A type with no entry writes no fields.
                    List<SupportedField> fields = supFields.get(type);
                    if (fields != null) {
                        for (SupportedField field : fields) {
                            serializer.startTag(null,
                                    elementsMap.getElementName(222));
                            writeTextElement(219, field.getName());
                            // Sizes here, and max lengths below, of zero or less count as unset
                            // and are omitted.
                            if (field.getSize() > 0) {
                                writeTextElement(225, Integer.toString(field
                                        .getSize()));
                            }
                            // The empty 229 element marks a field that is not required; required
                            // fields carry no marker.
                            if (!field.isRequired()) {
                                serializer.startTag(null,
                                        elementsMap.getElementName(229));
                                serializer.endTag(null,
                                        elementsMap.getElementName(229));
                            }
                            if (field.getMaxLength() > 0) {
                                writeTextElement(227, Integer.toString(field
                                        .getMaxLength()));
                            }
                            if (field.getOptions() != null) {
                                List<String> values = field.getOptions();
                                // Each option becomes its own 224 element, in list order.
                                for (int i = 0; i < values.size(); i++) {
                                    writeTextElement(224, values
                                            .get(i));
                                }
                            }
                            if (field.getValueSets() != null) {
                                serializer.startTag(null, elementsMap
                                        .getElementName(223));
                                writeTextElement(220, "TYPE");
                                // Each value set is joined with commas into one 224 value, so
                                // {"HOME", "VOICE"} gives "HOME,VOICE" and an empty array gives an
                                // empty string. All sets share one 223 block named TYPE.
                                for (String[] params : field.getValueSets()) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < params.length; i++) {
                                        sb.append(params[i]);
                                        if (i + 1 < params.length) {
                                            sb.append(',');
                                        }
                                    }
                                    writeTextElement(224, sb.toString());
                                }
                                serializer.endTag(null, elementsMap
                                        .getElementName(223));
                            }

                            if (field.getSubfields() != null) {
                                serializer.startTag(null, elementsMap
                                        .getElementName(223));
                                writeTextElement(220, "SUBFIELDS");
                                // The subfield string is written unchanged, unlike value sets,
                                // which are joined here.
                                writeTextElement(224, field.getSubfields());
                                serializer.endTag(null, elementsMap
                                        .getElementName(223));
                            }

                            // MAXOCCURS comes last in each property, after any TYPE and SUBFIELDS
                            // blocks.
                            writeMaxOccurs(field);

                            serializer.endTag(null,
                                    elementsMap.getElementName(222));
                        }
                    }
                }
            }
            // Closing 218 and then 210 matches the nesting opened above, and the next datastore
            // starts a new 210.
            serializer.endTag(null, elementsMap.getElementName(218));

            serializer.endTag(null, elementsMap.getElementName(210));
        }
    }

    /**
     * Writes nothing when occurrences are null. Otherwise it writes one 223 block named MAXOCCURS,
     * with one 224 value per occurrence made of its comma-joined values, an equals sign and its
     * count. For example, values {"HOME", "VOICE"} with count 2 give "HOME,VOICE=2".
     */
    private void writeMaxOccurs(SupportedField field) throws IOException {
        if (field.getOccurrences() != null) {
            serializer.startTag(null, elementsMap
                    .getElementName(223));
            writeTextElement(220, "MAXOCCURS");
            for (SupportedField.FieldOccurrences fo : field.getOccurrences()) {
                StringBuilder sb = new StringBuilder();
                String[] values = fo.getValues();
                for (int i = 0; i < values.length; i++) {
                    sb.append(values[i]);
                    if (i + 1 < values.length) {
                        sb.append(',');
                    }
                }
                writeTextElement(224, sb.append('=')
                        .append(fo.getCount()).toString());
            }
            serializer.endTag(null, elementsMap.getElementName(223));
        }
    }

    /**
     * Array order is the order in which these properties appear under each vCard content type.
     */
    private static final String[] vcardPrivateProperties = { "X-F1-HISTORY", "X-F1-DATASOURCES",
            "X-F1-HSOURCE" };

    public SyncMLEncoder12(XmlSerializer serializer, ElementsMap elementsMap, String contentType,
            boolean omitVcardExtensions) {
        super(serializer, elementsMap, contentType);
        // The version string is assigned after the superclass constructor has run.
        this.version = "1.2";
        this.omitVcardExtensions = omitVcardExtensions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder#writeItemSource(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem)
     */
    @Override
    protected final void writeItemSource(SyncMLItem item) throws IOException {
        // The parent URI is written ahead of the inherited source elements.
        if (item.getParentUri() != null) {
            // SyncMLUtil.createItem sets the parent URI to "/" for every non-delete item, so those
            // items carry element 38 and delete items do not.
            writeWrappedText(38, item.getParentUri());
        }

        super.writeItemSource(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder#writeItemMeta(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem)
     */
    @Override
    protected final void writeItemMeta(SyncMLItem item) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Element 11 is written only when there is a content type or a non-zero size. An item with
        // isLast true but neither of these writes no meta, and so no 112 flag.
        if (item.getContentType() != null || item.getSize() != 0) {
            serializer.startTag(null, elementsMap.getElementName(11));
            if (item.getContentType() != null) {
                writeTextElement(102, item.getContentType());
            }
            if (item.getSize() != 0) {
                writeIntElement(109, item.getSize());
            }
            // The empty element 112 marks the final item; SyncMLUtil.createItem always sets this
            // false.
            if (item.isLast()) {
                serializer.startTag(null, elementsMap.getElementName(112));
                serializer.endTag(null, elementsMap.getElementName(112));
            }
            serializer.endTag(null, elementsMap.getElementName(11));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder#visitMove(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove)
     */
    @Override
    public final void visitMove(SyncMLMove mvCommand) throws IOException {
        // Move takes the inherited modification-command path under element 36.
        writeModificationCommand(36, mvCommand);
    }

}
