package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLDecoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Decoder for SyncML 1.2. The 1.1 decoder reads the 1.2 elements (Move, the parents of an item)
 * through the 1.2 elements map, so it is used as it is.
 */
public class SyncMLDecoder12 extends SyncMLDecoder {

    public SyncMLDecoder12(XmlPullParser parser, ElementsMap elements) {
        super(parser, elements);
    }
}
