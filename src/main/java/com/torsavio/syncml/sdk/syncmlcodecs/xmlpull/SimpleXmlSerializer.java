package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;

/**
 * The XML serializer of the SyncML codecs (created by name by the codec factories).
 */
public class SimpleXmlSerializer extends BaseXmlSerializer {
}
