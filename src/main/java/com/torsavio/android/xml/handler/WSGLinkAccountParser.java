package com.torsavio.android.xml.handler;

import com.torsavio.android.wsgModel.LinkAccount;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser class to parse the response for Link Account.
 * It utilizes the {@link org.xmlpull.v1.XmlPullParser} API's
 * to gain fast access to the response {@link java.io.InputStream}
 *
 */
public class WSGLinkAccountParser extends WSGBaseParser {

    /**
     * Parses the InputStream into a LinkAccount object
     * @param parser The XMLPullParser that is used to parse the Stream
     * @return LinkAccount containing the parsed link status
     */
    public static LinkAccount parseLinkAccount(XmlPullParser parser) {

        LinkAccount linkAccount = new LinkAccount();

        try {
            // The root must be link-account-response. Otherwise require throws and an empty
            // LinkAccount is returned.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "link-account-response");
            String parserName;
            // Only linkStatus is read, and other children are skipped whole.
            while (XmlPullParser.END_TAG != parser.next()) {
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    parserName = parser.getName();
                    if (parserName.equals("linkStatus")) {
                        parser.require(XmlPullParser.START_TAG, null, "linkStatus");
                        // Reads linkStatus children up to its end tag. Each readText leaves the
                        // parser on the child's end tag, so next() moves on to the sibling.
                        while (XmlPullParser.END_TAG != parser.next()) {
                            if (XmlPullParser.START_TAG == parser.getEventType()) {
                                parserName = parser.getName();
                                switch (parserName){
                                    case "code":
                                        // readText returns null for an empty code element, and
                                        // parseInt then throws NumberFormatException, which
                                        // nothing here catches.
                                        linkAccount.setCode(Integer.parseInt(readText(parser)));
                                        break;
                                    case "msg":
                                        linkAccount.setMessage(readText(parser));
                                        break;
                                    case "deactivateCloudType":
                                        linkAccount.setDeactivateCloudType(readText(parser));
                                        break;
                                    case "deactivatePendingDate":
                                        linkAccount.setDeactivatePendingDate(readText(parser));
                                        break;
                                    default:
                                        skipElement(parser);
                                        break;
                                }
                            }
                        }

                    } else {
                        skipElement(parser);
                    }
                }
            }

        } catch (XmlPullParserException e) {
            // Errors are only printed, and fields set before the failure are kept.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return linkAccount;
    }
}
