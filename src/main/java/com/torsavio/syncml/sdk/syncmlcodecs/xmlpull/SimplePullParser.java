package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BasePullParser;

/**
 * The XML pull parser of the SyncML codecs (created by name by the codec factories).
 */
public class SimplePullParser extends BasePullParser {
}
