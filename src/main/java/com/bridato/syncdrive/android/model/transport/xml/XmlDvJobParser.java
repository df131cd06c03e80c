/*
 * Reads a job response into a Job. The text of the status, link and uid elements is copied. A
 * files element is handed, together with the current parser, to a parser made by
 * XmlFileParserFactory, and the result of its parseFiles becomes the job's file nodes. Parsing
 * stops at that files element or at the closing job tag. Only when the document ends without
 * either is the stream closed and null returned.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Job;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlDvJobParser extends BaseParser {

    private final XmlFileParserFactory fileParserFactory;

    public XmlDvJobParser(@Provided Converter converter, @Provided Log log,
            @Provided XmlFileParserFactory fileParserFactory, InputStream stream) {
        super(converter, log, stream);
        this.fileParserFactory = fileParserFactory;
    }

    public final Job parseJob() throws XmlPullParserException, IOException {
        log.verboseFormat("XmlDvJobParser", "> parseJob");
        XmlPullParser parser = Xml.newPullParser();

        String tag;
        parser.setInput(stream, null);

        Job sncConfig = new Job();

        for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
            // Read before the switch, so tag is null on text and document events; only the
            // START_TAG and END_TAG branches use it.
            tag = parser.getName();
            log.verboseFormat("XmlDvJobParser", "name=%s", tag);
            switch (eventType) {
            case XmlPullParser.START_TAG:
                // These are separate ifs, not else-ifs. After nextText consumes one element, tag
                // still holds that element's name, so no later check can match it.
                if (tag.equalsIgnoreCase("status")) {
                    sncConfig.setStatus(parser.nextText());
                }
                if (tag.equalsIgnoreCase("link")) {
                    sncConfig.setLink(parser.nextText());
                }
                if (tag.equalsIgnoreCase("uid")) {
                    sncConfig.setUid(parser.nextText());
                }
                if (tag.equalsIgnoreCase("files")) {
                    // The same parser object is handed over while it sits on the files start tag.
                    // The job is returned right after, so status, link or uid elements that come
                    // later in the document are not read.
                    sncConfig.setFileNodes(fileParserFactory.createFromParser(parser).parseFiles());

                    return sncConfig;
                }
                break;
            case XmlPullParser.END_TAG:
                if (tag.equalsIgnoreCase("job")) {
                    log.verboseFormat("XmlDvJobParser", "< parseSncConfig, return sncConfig");
                    return sncConfig;
                }
                break;
            }
        }
        closeStream();
        log.verboseFormat("XmlDvJobParser", "< parseSncConfig, return null");
        return null;
    }
}
