/*
 * Turns content XML responses into response objects. parseContent reads one content's token,
 * checksum and size. parseContents collects every content element and every contentChallenge
 * element into a ContentsResponse. Each method builds its own pull parser over the stream, reads
 * to the end of the document, and closes the stream in a finally block. After either call the
 * stream is therefore closed, and it is closed even when parsing throws.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentChallenge;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentsResponse;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlContentParser extends BaseParser {

    public XmlContentParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
        super(converter, log, stream);
    }

    public final ContentResponse parseContent() throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        try {

        parser.setInput(stream, null);
        ContentResponse cont = null;

        for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:

                // A fresh parser reports START_DOCUMENT first, so cont exists before any tag is
                // read.
                cont = new ContentResponse();

                break;
            case XmlPullParser.START_TAG:

                String tag = parser.getName();

                // Tags are matched wherever they appear, however deeply nested. If a tag repeats,
                // the later value is set last: two size elements with 10 and then 20 end with
                // setSize(20).
                if (tag.equalsIgnoreCase("contentToken")) {
                    cont.setContentToken(parser.nextText());
                } else if (tag.equalsIgnoreCase("checksum")) {
                    cont.setChecksum(parser.nextText());
                } else if (tag.equalsIgnoreCase("size")) {
                    // Long.valueOf throws NumberFormatException on empty or non-numeric text; the
                    // finally block still closes the stream.
                    cont.setSize(Long.valueOf(parser.nextText()));
                }

                break;
            }
        }

        return cont;
        } finally {
            closeStream();
        }
    }

    /**
     * The returned ContentsResponse receives both lists, either of which may be empty, unless an
     * exception ends the parse first.
     */
    public final ContentsResponse parseContents() throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        try {

        parser.setInput(stream, null);

        ContentResponse cont = null;
        ContentChallenge challenge = null;
        ContentsResponse contRes = null;

        ArrayList<ContentResponse> response = new ArrayList<ContentResponse>();
        ArrayList<ContentChallenge> challenges = new ArrayList<ContentChallenge>();

        for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                contRes = new ContentsResponse();
                break;

            case XmlPullParser.START_TAG:
                String tag = parser.getName();

                if (tag.equalsIgnoreCase("content")) {
                    // A new object is created for each content start tag but added to the list
                    // only at the matching end tag. The contentToken, checksum and size tags fill
                    // whichever content was opened last.
                    cont = new ContentResponse();
                } else if (tag.equalsIgnoreCase("contentToken")) {
                    cont.setContentToken(parser.nextText());
                } else if (tag.equalsIgnoreCase("checksum")) {
                    cont.setChecksum(parser.nextText());
                } else if (tag.equalsIgnoreCase("size")) {
                    cont.setSize(Long.valueOf(parser.nextText()));
                } else if (tag.equalsIgnoreCase("contentChallenge")) {

                    // A challenge takes its data from attributes, not from child text.
                    // Long.valueOf throws NumberFormatException when the length or offset
                    // attribute is missing or not numeric.
                    challenge = new ContentChallenge();
                    challenge.setToken(parser.getAttributeValue(null, "token"));
                    challenge.setChecksum(parser.getAttributeValue(null, "checksum"));
                    challenge.setLength(Long.valueOf(parser.getAttributeValue(null, "length")));
                    challenge.setOffset(Long.valueOf(parser.getAttributeValue(null, "offset")));

                }
                break;
            case XmlPullParser.END_TAG:
                String tagName = parser.getName();

                // Adding on the end tag means an object is listed only once its element has
                // closed.
                if (tagName.equalsIgnoreCase("content") && (cont != null)) {
                    response.add(cont);

                } else if (tagName.equalsIgnoreCase("contentChallenge") && (challenge != null)) {
                    challenges.add(challenge);
                }
            }
        }

        contRes.setContents(response);
        contRes.setChallenges(challenges);

        return contRes;
        } finally {
            closeStream();
        }
    }
}
