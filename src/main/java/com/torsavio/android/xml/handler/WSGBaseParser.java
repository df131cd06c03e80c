/*
 * Static helpers shared by the pull-parser response readers: reading an element's text, integer or
 * attribute, skipping a subtree, and turning code/msg pairs into a Status. Subclasses call them
 * directly and log under the shared tag.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsgModel.Status;
import com.minonia.android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGBaseParser implements WSGApiFields, XMLHandlerConstant {

    protected static final String tag = WSGBaseParser.class.getSimpleName();

    /**
     * Call with the parser on a start tag. For <msg>hi</msg> it returns "hi" and leaves the parser
     * on the end tag. For an empty <msg></msg> it returns null, and next() has already reached
     * that end tag.
     */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }//end readText()

    /**
     * An empty element gives null text, which makes parseInt throw NumberFormatException.
     */
    protected static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {

        String tempStr = readText(parser);
        return Integer.parseInt(tempStr);
    }

    protected static String readAttribute(XmlPullParser parser, String name) {

        // The null namespace matches an attribute without a prefix; XmlPullParser returns null
        // when the attribute is absent.
        return parser.getAttributeValue(null, name);
    }//end readAttribute()


    /**
     * Scans from the current event to the end of the document, and a later code or msg overwrites
     * an earlier one. A msg after any code other than 4000 throws. XML and IO errors are logged,
     * and the status built so far is returned.
     */
    protected static Status parseStatus(Log log, XmlPullParser parser) throws SyncPlatformServiceException {

        Status status = new Status();
        String name;
        String messageString;
        int event;

        try {

            String code = null;
            for (event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {

                name = parser.getName();
                if (name == null) {
                    continue;
                }

                switch (event) {

                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("code")) {
                            code = parser.nextText();
                            status.setCode(Integer.valueOf(code));
                        } else if (name.equalsIgnoreCase("msg")) {
                            messageString = parser.nextText();
                            status.setMessage(messageString);
                            if(code != null) {
                                if (!code.equals("4000"))
                                    throw new SyncPlatformServiceException(Integer.parseInt(code),
                                            messageString);
                            }
                        }

                        break;
                    default:
                        break;
                }//end switch
            }//end for
        } catch (XmlPullParserException e) {
            log.verboseWithThrowable(tag, "PullParserException " +
                    "while parsing the Status ", e);
        } catch (IOException e2) {
            log.verboseWithThrowable(tag, "IOException while parsing the Status ", e2);
        }//end try catch
        return status;
    }//end parseStatus()

    protected static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The caller must be on a start tag; otherwise there is no element to skip.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements. For <a><b/></a> it goes 1, then 2 at b's start, 1 at b's end
        // and 0 at a's end, so the parser stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }//end switch
        }//end while
    }//end skipElement()
}//end class WSGBaseParser
