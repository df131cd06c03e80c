/*
 * Reads a usage document into a Usage holding the allowed and total values. An allowed or total
 * tag anywhere in the document sets its value, so a repeated tag keeps the last one.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlUserUsageParser extends BaseParser {

    public XmlUserUsageParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
        super(converter, log, stream);
    }

    /**
     * Reads the allowed and total values. Usage is created at START_DOCUMENT, so a document with
     * neither tag gives an empty Usage. Non-numeric text throws NumberFormatException. The stream
     * is closed whether or not the parse completes.
     */
    public final Usage parseUsage() throws XmlPullParserException, IOException {
        Usage usage = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
        // setInput sits inside the try so that closeStream runs even when reading the input fails.
        parser.setInput(stream, null);
        int event = parser.getEventType();

        while (XmlPullParser.END_DOCUMENT != event) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    usage = new Usage();
                    break;
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName();
                    if (elementName.equalsIgnoreCase("allowed")) {
                        if(usage != null) {
                            // Long.valueOf does not trim, so text with surrounding spaces throws
                            // like any other non-numeric text.
                            usage.setAllowed(Long.valueOf(parser.nextText()));
                        }
                    } else if (elementName.equalsIgnoreCase("total") && usage != null) {
                        usage.setTotal(Long.valueOf(parser.nextText()));
                    }
                    break;
            }
            event = parser.next();
        }
        } finally {
            closeStream();
        }
        return usage;
    }
}
