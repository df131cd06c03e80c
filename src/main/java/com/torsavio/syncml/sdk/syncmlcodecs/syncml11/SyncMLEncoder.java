/*
 * Serializes a SyncML 1.1 document tree through an injected XmlSerializer, resolving every tag
 * name and namespace from an integer key in ElementsMap. writeDocument writes the header itself,
 * then hands the body to writeBody. writeBody sends each command back into this encoder through
 * accept(this), which picks the matching visit method; Sync does the same for its nested children.
 * All writes go through the shared serializer, so output order is exactly call order. Subclasses
 * can change output through the protected non-final hooks and the protected version field.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlSerializerV2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Each visit method writes one complete command element and leaves the serializer at the same
 * nesting depth it found it.
 */
public class SyncMLEncoder implements Visitor {
    protected XmlSerializer serializer;
    protected ElementsMap elementsMap;
    /**
     * Set to "1.1" by the constructor and written both into the header and as the device-info
     * version in visitResult.
     */
    protected String version;

    /**
     * Read only by visitResult; an unsupported value is not rejected here and only fails once a
     * Result is encoded.
     */
    private final String mediaType;

    /**
     * Nothing is validated; every argument is stored as given.
     */
    public SyncMLEncoder(XmlSerializer serializer, ElementsMap elementsMap, String mediaType) {
        this.serializer = serializer;
        this.elementsMap = elementsMap;
        this.mediaType = mediaType;
        this.version = "1.1";
    }

    /**
     * Opens the XML document and root, writes the header, delegates the body, then closes root and
     * document, so a fresh serializer is expected for each call; a null header throws
     * NullPointerException at the first header access.
     */
    public final void writeDocument(SyncMLDocument document) throws IOException {
        serializer.startDocument("UTF-8", true);
        // Only the root is given an explicit namespace; the other tags pass null and stay in the
        // namespace the root set up.
        serializer.startTag(elementsMap.getTagNamespace(1), elementsMap.getTagName(1));
        SyncMLHeader header = document.getHeader();
        serializer.startTag(null, elementsMap.getTagName(2));
        writeTextElement(3, version);
        // With version "1.1" this becomes "SyncML/1.1".
        String vp = "SyncML/" + version;
        writeTextElement(4, vp);
        writeTextElement(5, header.getSessionId());
        writeTextElement(6, header.getMsgId());

        // The target URI is nested in tag 10 inside tag 8.
        writeWrappedText(8, header.getTargetUri());
        // Tag 9 is built by hand here, not with writeWrappedText, because it may also hold tag 25
        // next to the tag 10 URI.
        serializer.startTag(null, elementsMap.getTagName(9));
        writeTextElement(10, header.getSourceUri());
        // The source name is skipped when it is null or the empty string.
        if (header.getSourceName() != null && !header.getSourceName().isEmpty()) {
            writeTextElement(25, header.getSourceName());
        }
        serializer.endTag(null, elementsMap.getTagName(9));

        // Credentials
        if (header.getCred() != null) {
            // Credentials become tag 24: a tag 11 block with format and type, then the data in tag
            // 20.
            SyncMLCred cred = header.getCred();
            serializer.startTag(null, elementsMap.getTagName(24));
            serializer.startTag(null, elementsMap.getTagName(11));
            writeTextElement(101, cred.getFormat());
            writeTextElement(102, cred.getType());
            serializer.endTag(null, elementsMap.getTagName(11));
            writeTextElement(20, cred.getData());
            serializer.endTag(null, elementsMap.getTagName(24));
        }

        // Write MetInf
        serializer.startTag(null, elementsMap.getTagName(11));
        // The meta version is written unconditionally, unlike the two size values below.
        writeTextElement(103, header.getMetaVersion());
        // Max message size is checked only for null, but max object size is also skipped when
        // empty.
        if (header.getMaxMsgSize() != null) {
            writeTextElement(110, header.getMaxMsgSize());
        }
        if (header.getMaxObjSize() != null && !header.getMaxObjSize().isEmpty()) {
            writeTextElement(111, header.getMaxObjSize());
        }
        serializer.endTag(null, elementsMap.getTagName(11));

        serializer.endTag(null, elementsMap.getTagName(2));

        writeBody(document.getBody());

        serializer.endTag(null, elementsMap.getTagName(1));
        serializer.endDocument();
    }

    /**
     * Commands are written in list order, followed by the optional final marker.
     */
    private void writeBody(SyncMLBody body) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(7));

        for (SyncMLCommand command : body.getCommands()) {
            try {
                // A command that is not a VisitableElement throws ClassCastException, which this
                // handler does not catch.
                VisitableElement ve = (VisitableElement) command;
                ve.accept(this);
            } catch (OperationCancelledException e) {
                // a cancelled command is skipped
            }
        }

        // A final body gets an empty tag 14 after all commands and before the body tag closes.
        if (body.isFinal()) {
            serializer.startTag(null, elementsMap.getTagName(14));
            serializer.endTag(null, elementsMap.getTagName(14));
        }
        serializer.endTag(null, elementsMap.getTagName(7));
    }

    @Override
    public final void visitStatus(SyncMLStatus unit) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(12));
        writeTextElement(13, unit.getCommandId());
        writeTextElement(15, unit.getMsgRef());
        writeTextElement(16, unit.getCmdRef());
        writeTextElement(17, unit.getCmd());
        if (unit.getTargetRef() != null) {
            writeTextElement(19, unit.getTargetRef());
        }
        if (unit.getSourceRef() != null) {
            writeTextElement(18, unit.getSourceRef());
        }
        writeTextElement(20, unit.getData());
        // alert statuses carry an extra item with the anchor
        if (unit instanceof SyncMLStatusAlert) {
            // Only a SyncMLStatusAlert with a non-null next anchor gets the extra nested block of
            // tags 23, 20, 104 and 106.
            if (((SyncMLStatusAlert) unit).getNextAnchor() != null) {
                serializer.startTag(null, elementsMap.getTagName(23));
                serializer.startTag(null, elementsMap.getTagName(20));
                // Tag 104 takes its namespace from the map; tag 106 inside it omits that namespace
                // again when it matches the serializer's current one.
                serializer.startTag(elementsMap.getTagNamespace(104), elementsMap.getTagName(104));
                writeTextElement(106, ((SyncMLStatusAlert) unit).getNextAnchor());
                serializer.endTag(elementsMap.getTagNamespace(104), elementsMap.getTagName(104));
                serializer.endTag(null, elementsMap.getTagName(20));
                serializer.endTag(null, elementsMap.getTagName(23));
            }
        }
        serializer.endTag(null, elementsMap.getTagName(12));
    }

    @Override
    public final void visitGet(SyncMLGet unit) {}

    @Override
    public final void visitAlert(SyncMLAlert unit) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(22));
        writeTextElement(13, unit.getCommandId());
        writeTextElement(20, unit.getData());

        serializer.startTag(null, elementsMap.getTagName(23));

        writeWrappedText(8, unit.getTargetUri());
        writeWrappedText(9, unit.getSourceUri());

        // The tag 11 block is always written, even when it ends up empty because there are no
        // anchors and no max message size.
        serializer.startTag(null, elementsMap.getTagName(11));
        // The anchor block appears if either anchor is set, and each anchor inside it is written
        // only when non-null.
        if (unit.getLastAnchor() != null || unit.getNextAnchor() != null) {
            serializer.startTag(elementsMap.getTagNamespace(104), elementsMap.getTagName(104));
            if (unit.getLastAnchor() != null) {
                writeTextElement(105, unit.getLastAnchor());
            }
            if (unit.getNextAnchor() != null) {
                writeTextElement(106, unit.getNextAnchor());
            }
            serializer.endTag(elementsMap.getTagNamespace(104), elementsMap.getTagName(104));
        }

        if (unit.getMaxMsgSize() != null) {
            writeTextElement(110, unit.getMaxMsgSize());
        }

        serializer.endTag(null, elementsMap.getTagName(11));
        serializer.endTag(null, elementsMap.getTagName(23));

        serializer.endTag(null, elementsMap.getTagName(22));
    }

    @Override
    public final void visitSync(SyncMLSync unit) throws IOException {
        // Sync writes its own id and URIs, then recurses into its children through the same
        // visitor.
        serializer.startTag(null, elementsMap.getTagName(29));
        writeTextElement(13, unit.getCommandId());
        writeWrappedText(8, unit.getTargetUri());
        writeWrappedText(9, unit.getSourceUri());

        // A version of 0 means no meta block; otherwise, for example 3, it is written as "3" in
        // tag 114 inside tags 113 and 11.
        if (unit.getVersion() != 0) {
            serializer.startTag(null, elementsMap.getTagName(11));
            serializer.startTag(elementsMap.getTagNamespace(113), elementsMap.getTagName(113));
            writeIntElement(114, unit.getVersion());
            serializer.endTag(elementsMap.getTagNamespace(113), elementsMap.getTagName(113));
            serializer.endTag(null, elementsMap.getTagName(11));
        }

        // As in writeBody, a child that throws OperationCancelledException is skipped and the loop
        // goes on with the next one.
        for (SyncMLCommand command : unit.getChildren()) {
            try {
                VisitableElement ve = (VisitableElement) command;
                ve.accept(this);
            } catch (OperationCancelledException e) {
                // a cancelled command is skipped
            }
        }
        serializer.endTag(null, elementsMap.getTagName(29));
    }

    @Override
    public final void visitAdd(SyncMLAdd unit) throws IOException {
        // Add, Delete and Replace share one layout and differ only in the outer tag key: 30, 35 or
        // 34.
        writeModificationCommand(30, unit);
    }

    @Override
    public final void visitDelete(SyncMLDelete unit) throws IOException {
        writeModificationCommand(35, unit);
    }

    @Override
    public final void visitReplace(SyncMLReplace unit) throws IOException {
        writeModificationCommand(34, unit);
    }

    @Override
    public void visitMove(SyncMLMove unit) throws IOException {
        // This exception is not an OperationCancelledException, so the loops in writeBody and
        // visitSync do not catch it and it leaves writeDocument.
        throw new IllegalArgumentException("Move is not SyncML 1.1 element");
    }

    /**
     * Each child must be a SyncMLItem, or the cast throws; each item becomes tag 23 holding meta,
     * source, data and the more-data marker, in that order.
     */
    public final void writeModificationCommand(int commandTag, SyncMLModificationCommand unit) throws IOException {

        serializer.startTag(null, elementsMap.getTagName(commandTag));
        writeTextElement(13, unit.getCommandId());

        for (SyncMLCommand item : unit.getChildren()) {
            SyncMLItem itemi = (SyncMLItem) item;

            serializer.startTag(null, elementsMap.getTagName(23));

            writeItemMeta(itemi);
            writeItemSource(itemi);

            // An item with null binary data gets no tag 20.
            if (itemi.getBinaryData() != null) {
                byte[] data = itemi.getBinaryData();
                // Only an XmlSerializerV2 can write the raw bytes; for other serializers the bytes
                // become text.
                if (serializer instanceof XmlSerializerV2) {
                    //xml serializer writes opaque data
                    String ns = null;
                    // Same namespace choice as writeTextElement: a map index of 0 means no
                    // namespace, and the current namespace is not repeated.
                    byte nsIndex = elementsMap.getNamespaceIndex(20);
                    if (nsIndex != 0) { //0 - no ns
                        ns = elementsMap.getNamespace(nsIndex);
                        if (serializer.getNamespace() != null && serializer.getNamespace().equals(ns)) {
                            ns = null; // already the current namespace
                        }
                    }
                    serializer.startTag(ns, elementsMap.getTagName(20));
                    ((XmlSerializerV2) serializer).writeOpaque(data);
                    serializer.endTag(ns, elementsMap.getTagName(20));
                } else {
                    // new String(data) decodes with the platform default charset.
                    writeTextElement(20, new String(data));
                }
            }

            // An item flagged as having more data gets an empty tag 37 after its data.
            if (itemi.isMoreData()) {
                serializer.startTag(null, elementsMap.getTagName(37));
                serializer.endTag(null, elementsMap.getTagName(37));
            }

            serializer.endTag(null, elementsMap.getTagName(23));
        }
        serializer.endTag(null, elementsMap.getTagName(commandTag));
    }

    /**
     * Meta is written only when a content type or a nonzero size exists; for example, type null
     * and size 512 gives tag 11 holding only tag 109 "512", while null and 0 gives nothing.
     */
    protected void writeItemMeta(SyncMLItem unit) throws IllegalArgumentException, IllegalStateException, IOException {
        if (unit.getContentType() != null || unit.getSize() != 0) {
            serializer.startTag(null, elementsMap.getTagName(11));
            if (unit.getContentType() != null) {
                writeTextElement(102, unit.getContentType());
            }
            if (unit.getSize() != 0) {
                writeIntElement(109, unit.getSize());
            }
            serializer.endTag(null, elementsMap.getTagName(11));
        }
    }

    /**
     * Hook for subclasses; here it only wraps the item's source URI.
     */
    protected void writeItemSource(SyncMLItem unit) throws IOException {
        writeWrappedText(9, unit.getSourceUri());
    }

    @Override
    public final void visitMap(SyncMLMap unit) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(31));
        writeTextElement(13, unit.getCommandId());
        writeWrappedText(8, unit.getTargetUri());
        writeWrappedText(9, unit.getSourceUri());


        for (SyncMLCommand command : unit.getChildren()) {
            SyncMLMapItem mi = (SyncMLMapItem) command;
            serializer.startTag(null, elementsMap.getTagName(32));
            writeWrappedText(8, mi.getTargetUri());
            writeWrappedText(9, mi.getSourceUri());

            serializer.endTag(null, elementsMap.getTagName(32));
        }
        serializer.endTag(null, elementsMap.getTagName(31));
    }

    @Override
    public final void visitResult(SyncMLResult unit) throws IOException {

        serializer.startTag(null, elementsMap.getTagName(28));
        writeTextElement(13, unit.getCommandId());

        // Message and command references of 0 are left out.
        if (unit.getMsgRef() != 0) {
            writeIntElement(15, unit.getMsgRef());
        }
        if (unit.getCmdRef() != 0) {
            writeIntElement(16, unit.getCmdRef());
        }
        serializer.startTag(null, elementsMap.getTagName(23));

        // Source
        String sourceUri = getDevInfoUri();
        writeWrappedText(9, sourceUri);

        serializer.startTag(null, elementsMap.getTagName(11));
        // A mediaType other than the two listed throws after tags 28, 23, the source and tag 11
        // have already been started; a null mediaType throws NullPointerException in the switch.
        switch (mediaType) {
            case "application/vnd.syncml+xml":
                writeTextElement(102, "application/vnd.syncml-devinf+xml");
                break;
            case "application/vnd.syncml+wbxml":
                writeTextElement(102, "application/vnd.syncml-devinf+wbxml");
                break;
            default:
                throw new IllegalArgumentException("unknown media type: " + mediaType);
        }

        serializer.endTag(null, elementsMap.getTagName(11));
        serializer.startTag(null, elementsMap.getTagName(20));

        serializer.startTag(elementsMap.getTagNamespace(201), elementsMap.getTagName(201));
        // The device-info version reuses the encoder's version field.
        writeTextElement(202, version);
        writeTextElement(203, unit.getManufacturer());
        if (unit.getModel() != null) {
            writeTextElement(204, unit.getModel());
        }
        writeTextElement(205, unit.getOem());
        if (unit.getHardwareVersion() != null) {
            writeTextElement(226, unit.getHardwareVersion());
        }
        writeTextElement(206, unit.getFirmwareVersion());
        writeTextElement(207, unit.getSoftwareVersion());
        // UTC support adds an empty tag 232; tags 208 and 209 are always written empty.
        if (unit.isUtc()) {
            serializer.startTag(null, elementsMap.getTagName(232));
            serializer.endTag(null, elementsMap.getTagName(232));
        }
        serializer.startTag(null, elementsMap.getTagName(208));
        serializer.endTag(null, elementsMap.getTagName(208));
        serializer.startTag(null, elementsMap.getTagName(209));
        serializer.endTag(null, elementsMap.getTagName(209));

        writeDevInfoDatastores(unit.getChildren());

        serializer.endTag(elementsMap.getTagNamespace(201), elementsMap.getTagName(201));
        serializer.endTag(null, elementsMap.getTagName(20));

        serializer.endTag(null, elementsMap.getTagName(23));
        serializer.endTag(null, elementsMap.getTagName(28));
    }

    /**
     * Hook that supplies the result item's source URI; subclasses override it to change that URI.
     */
    protected String getDevInfoUri() {
        return "./devinf11";
    }

    /**
     * Two passes over the same list: first one tag 210 per datastore, then one tag 218 per
     * datastore, so all 210 elements come before any 218. Each element must be a
     * SyncMLDevInfoDatastore, or the cast throws.
     */
    protected void writeDevInfoDatastores(List<SyncMLCommand> cmds) throws IllegalArgumentException, IllegalStateException, IOException {
        for (SyncMLCommand command : cmds) {
            SyncMLDevInfoDatastore cmd = (SyncMLDevInfoDatastore) command;
            serializer.startTag(null, elementsMap.getTagName(210));
            writeDevInfoDatastore(cmd);
            serializer.endTag(null, elementsMap.getTagName(210));
        }

        for (SyncMLCommand command : cmds) {
            SyncMLDevInfoDatastore cmd = (SyncMLDevInfoDatastore) command;
            serializer.startTag(null, elementsMap.getTagName(218));

            Hashtable<ContentType, List<SupportedField>> fields = cmd.getSupportedFields();
            // A datastore with null supported fields still gets an empty tag 218.
            if (fields != null) {
                // For each content type, the type (214) is followed by its field names (219), each
                // followed by that field's parameter names (220).
                for (ContentType contentType : cmd.getContentTypes()) {
                    writeTextElement(214, contentType.getType());
                    List<SupportedField> v = fields.get(contentType);
                    if (v != null) {
                        for (SupportedField supportedField : v) {
                            writeTextElement(219, supportedField.getName());
                            if (supportedField.getParameters() != null) {
                                // collect the parameter names without duplicates
                                Hashtable fieldParameters = new Hashtable();
                                for (String[] value : supportedField.getParameters()) {
                                    for (String aValue : value) {
                                        fieldParameters.put(aValue, "");
                                    }
                                }
                                Enumeration it = fieldParameters.keys();
                                while (it.hasMoreElements()) {
                                    String fieldParameter = (String) it.nextElement();
                                    writeTextElement(220, fieldParameter);
                                }
                            }
                        }
                    }
                }

            }
            serializer.endTag(null, elementsMap.getTagName(218));
        }
    }

    /**
     * Writes the source URI and the fixed value "36", then each content type twice, in tags 231
     * and 230. Sync-capable types are also written into tags 213 and 215. Last comes tag 216 with
     * the fixed values 1 through 6.
     */
    protected final void writeDevInfoDatastore(SyncMLDevInfoDatastore datastore) throws IOException {
        writeTextElement(211, datastore.getSourceUri());
        // maximum GUID size
        writeTextElement(212, "36");
        for (ContentType contentType : datastore.getContentTypes()) {
            serializer.startTag(null, elementsMap.getTagName(231));
            writeTextElement(214, contentType.getType());
            writeTextElement(221, contentType.getVersion());
            serializer.endTag(null, elementsMap.getTagName(231));

            serializer.startTag(null, elementsMap.getTagName(230));
            writeTextElement(214, contentType.getType());
            writeTextElement(221, contentType.getVersion());
            serializer.endTag(null, elementsMap.getTagName(230));

            if (contentType.isSyncSupported()) {
                serializer.startTag(null, elementsMap.getTagName(213));
                writeTextElement(214, contentType.getType());
                writeTextElement(221, contentType.getVersion());
                serializer.endTag(null, elementsMap.getTagName(213));

                serializer.startTag(null, elementsMap.getTagName(215));
                writeTextElement(214, contentType.getType());
                writeTextElement(221, contentType.getVersion());
                serializer.endTag(null, elementsMap.getTagName(215));
            }
        }

        // supported sync types
        serializer.startTag(null, elementsMap.getTagName(216));
        writeTextElement(217, "1");
        writeTextElement(217, "2");
        writeTextElement(217, "3");
        writeTextElement(217, "4");
        writeTextElement(217, "5");
        writeTextElement(217, "6");
        serializer.endTag(null, elementsMap.getTagName(216));
    }

    /**
     * The tag's namespace is passed only when the map assigns one and it differs from the
     * serializer's current namespace. For example, a tag in the namespace already in effect is
     * written with null, so the namespace is not declared again.
     */
    protected final void writeTextElement(int tag, String t) throws IOException {
        String ns = null;
        byte nsIndex = elementsMap.getNamespaceIndex(tag);
        if (nsIndex != 0) { //0 - no ns
            String tagNs = elementsMap.getNamespace(nsIndex);
            if (serializer.getNamespace() == null || !serializer.getNamespace().equals(tagNs)) {
                ns = tagNs;
            }
        }
        serializer.startTag(ns, elementsMap.getTagName(tag));
        serializer.text(t);
        serializer.endTag(ns, elementsMap.getTagName(tag));
    }

    /**
     * Converts with Integer.toString, so 42 is written as "42"; writeIntElement below does the
     * same.
     */
    protected final void writeTextElement(int tag, int value) throws IOException {
        writeTextElement(tag, Integer.toString(value));
    }

    protected final void writeIntElement(int tag, int intElement) throws IOException {
        writeTextElement(tag, Integer.toString(intElement));
    }

    /**
     * The outer tag always uses a null namespace, while the inner tag 10 that holds the text still
     * goes through the namespace check.
     */
    protected final void writeWrappedText(int tag, String t) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(tag));
        writeTextElement(10, t);
        serializer.endTag(null, elementsMap.getTagName(tag));
    }
}
