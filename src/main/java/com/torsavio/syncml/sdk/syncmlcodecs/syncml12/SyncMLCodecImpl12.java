/*
 * Supplies the SyncML 1.2 decoder and encoder to the inherited codec. The parser, serializer,
 * element map and content type are inherited fields, and the two factory methods pass them into
 * SyncMLDecoder12 and SyncMLEncoder12.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLCodecImpl;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLDecoder;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

class SyncMLCodecImpl12 extends SyncMLCodecImpl {

    @Override
    protected final SyncMLDecoder createDecoder() {
        return new SyncMLDecoder12(parser, elementsMap);
    }

    @Override
    protected final SyncMLEncoder createEncoder(boolean emptyTimeStamp) {
        // The emptyTimeStamp flag becomes the encoder's omitVcardExtensions switch, so true here
        // drops the private vCard properties from device-info output.
        return new SyncMLEncoder12(serializer, elementsMap, contentType, emptyTimeStamp);
    }

    SyncMLCodecImpl12(XmlPullParser parser, XmlSerializer serializer, ElementsMap elementsMap) {
        super(parser, serializer, elementsMap);
    }

}
