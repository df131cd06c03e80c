/*
 * Collects the errors from an XML error response into a map from code to message. Each error
 * element gives its code in an attribute, and a message child may give text. The pair is stored
 * when the error element closes. The stream is closed in a finally block, whether or not parsing
 * fails.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlDvErrorsParser extends BaseParser {

    public XmlDvErrorsParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
        super(converter, log, stream);
    }

    public final Map<String, String> parseErrors() throws XmlPullParserException, IOException {
        // A HashMap, so a code that appears twice keeps the entry from its last error, and the
        // iteration order is unspecified.
        Map<String, String> errors = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            String error = null;
            // Text from a message element is kept here until the next error start tag or the
            // closing error tag clears it.
            String message = null;
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Both code and message are reset at every error start tag, so nothing carries
                    // over from an earlier error.
                    if ("error".equalsIgnoreCase(tag)) {
                        // Get error code
                        boolean found = false;
                        int atrCount = parser.getAttributeCount();
                        for (int i = 0; i < atrCount; i++) {
                            // The first attribute named code, in any letter case, is used.
                            if (parser.getAttributeName(i).equalsIgnoreCase("code")) {
                                error = parser.getAttributeValue(i);
                                message = null;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            message = null;
                            error = null;
                        }
                    } else if ("message".equalsIgnoreCase(tag)) {
                        // Get message
                        message = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    if ("error".equalsIgnoreCase(endTag)) {
                        // An error with no message stores its code as the value: <error
                        // code="E1"/> gives E1 -> E1, while code E1 with message "Quota exceeded"
                        // gives E1 -> Quota exceeded. An error with no code is not stored at all.
                        if (!TextUtils.isEmpty(error)) {
                            // No message: the code is stored as the message
                            errors.put(error, TextUtils.isEmpty(message) ? error : message);
                            log.verboseFormat("XmlDvErrorsParser", "Error found: %s, %s", error, message);
                        } else {
                            log.verboseFormat("XmlDvErrorsParser", "Ignoring invalid error entry (no code)");
                        }
                        // Cleared so that neither value outlives its error element.
                        error = null;
                        message = null;
                    }
                default:
                    break;
                }
                eventType = parser.next();
            }
        } finally {
            closeStream();
        }
        return errors;
    }
}
