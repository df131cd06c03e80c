package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

/**
 * A pull parser that also hands out the current text as the raw bytes it was sent as.
 */
public interface XmlPullParserV2 extends XmlPullParser {

    byte[] getTextBytes() throws IOException;
}
