package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;

/**
 * The WBXML pull parser of the SyncML codecs; the tag table comes as the syncml map property (created by name by the codec factories).
 */
public class SimpleWbxmlPullParser extends BaseWbxmlPullParser {
}
