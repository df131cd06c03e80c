package com.torsavio.android.xml.handler;

import com.torsavio.android.wsgModel.WSGUserEvent;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser class to parse the response for the User Events.
 * It utilizes the {@link org.xmlpull.v1.XmlPullParser} API's
 * to gain fast access to the response {@link java.io.InputStream}
 */
public class WSGUserEventParser extends WSGBaseParser {

    private final static String tag2 = WSGUserEventParser.class.getSimpleName();

    /**
     * Parses the response from ADD USER EVENT Api. The response is an
     * events-add-response element with a userid attribute, containing an
     * event element with an id attribute, a code element and a msg element.
     *
     * @param log        The logger used to report parsing errors
     * @param parser     The XMLPullParser that is used to parse the Stream
     * @return WSGUserEvent containing the parsed information
     */
    public static WSGUserEvent parseUserEvent(Log log, XmlPullParser parser) {

        WSGUserEvent userEvent = new WSGUserEvent();
        try {

            // Expects events-add-response as the root. Its userid is read before descending.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "events-add-response"); //checks for the match, according to the provided arguments.
            String parserName;
            userEvent.setUserId(readAttribute(parser, "userid"));
            // The event element is not skipped, so this same loop reaches its code and msg
            // children. Its end tag ends the loop.
            while (XmlPullParser.END_TAG != parser.next()) {
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    parserName = parser.getName();

                    if (parserName.equals("event")) {
                        userEvent.setEventId(readAttribute(parser, "id"));
                    } else if (parserName.equals("code")) {
                        // readInt throws NumberFormatException on an empty or non-numeric code,
                        // and nothing here catches it.
                        userEvent.setResultCode(readInt(parser));
                    } else if(parserName.equalsIgnoreCase("msg")) {
                        userEvent.setStatusMsg(readText(parser));
                    } else {
                        skipElement(parser);
                    }
                }
            }
            // Set only when parsing completes without an XML or IO error.
            userEvent.setType("termsandconditions"); //the added event is always of the terms and conditions type
        } catch (XmlPullParserException e) {
            log.verboseWithThrowable(tag2 , "XML Error during parsing", e);
        } catch (IOException e) {
            log.verboseWithThrowable(tag2, "IO Error during parsing", e);
        }
        return userEvent;
    }



    /**
     *  Parses the events element of a response: an events element containing
     *  event elements (with type and id attributes), each holding attribute
     *  elements with name and value attributes.
     *
     * @param log        The logger used to report parsing errors
     * @param parser     The XMLPullParser that is used to parse the Stream
     * @return list of WSGUserEvent containing the parsed information, or null
     *         if the parser is not positioned on the events tag
     */
    public static List<WSGUserEvent> parseUserEvents(Log log, XmlPullParser parser) {

        int event;
        String name;
        //initializations needed to check for multiple tags in the 'EVENT' event
        int count;
        // Kept across attribute tags. An attribute tag lacking a name or value reuses the one from
        // the previous attribute tag.
        String eventAttributeValueName = null;
        String eventAttributeValue = null;
        // Flips on every event tag, start or end. True means the next event tag opens a new
        // object; false means it closes the current one, which is then added.
        boolean isEventTagStart = true;
        WSGUserEvent userEvent = null;
        List<WSGUserEvent> userEventList = null;

        try {

            //the parser is expected to be positioned on the 'events' tag
            if (parser.getName().equals("events"))
                userEventList = new ArrayList<WSGUserEvent>();
            event = parser.next();
            for (; XmlPullParser.END_DOCUMENT != event; event = parser.next()) {

                name = parser.getName();
                if (name == null)
                    continue;

                //stop when the closing 'events' tag is reached
                if (name.equals("events")) {
                    // Stops at the first events tag after the start, normally the closing one, and
                    // leaves the parser there.
                    break;
                }

                // Runs before the switch, so on a start tag the new object exists when its
                // attributes are read below. For example, <event/> gives a start then an end:
                // create, then add.
                if (name.equals("event")) {
                    if (isEventTagStart) {
                        userEvent = new WSGUserEvent();
                    } else {
                        // Without a list, which happens when parsing did not start on events,
                        // completed events are dropped.
                        if (userEventList != null)
                            userEventList.add(userEvent);
                    }
                    //toggle the flag
                    isEventTagStart = !isEventTagStart;
                }

                switch (event) {

                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("event")) {
                            count = parser.getAttributeCount();
                            if(-1 != count) {
                                for (int i = 0; i < count; i++) {
                                    // type and id fill the current event. Attribute names compare
                                    // case-insensitively.
                                    if (parser.getAttributeName(i).equalsIgnoreCase("type") && userEvent != null)
                                        userEvent.setType(parser.getAttributeValue(i));

                                    if ("id".equalsIgnoreCase(parser.getAttributeName(i)) && userEvent != null) {
                                        userEvent.setEventId(parser.getAttributeValue(i));
                                    }
                                }//end outer for
                            }
                        }//if END

                        else if (name.equals("attribute")) {
                            count = parser.getAttributeCount();
							if(-1 != count) {
								for (int i = 0; i < count; i++) {
									if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
										eventAttributeValueName = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("value")) {
										eventAttributeValue = parser.getAttributeValue(i);
									}
								}//end for

								//this check is to ensure we are not getting null pointer here
								if (eventAttributeValueName != null) {

									// Only these four terms-and-conditions names are stored;
									// others are ignored.
									if (eventAttributeValueName.equalsIgnoreCase("termsandconditionsaccepteddate")) {
										if (userEvent != null)
											userEvent.setTosAcceptedDate(eventAttributeValue);
									} else if (eventAttributeValueName.equalsIgnoreCase("termsandconditionsdate")) {
										if (userEvent != null)
											userEvent.setTosDate(eventAttributeValue);
									} else if (eventAttributeValueName.equalsIgnoreCase("termsandconditionsversion")) {
										if (userEvent != null)
											userEvent.setTosAcceptedVersion(eventAttributeValue);
									} else if (eventAttributeValueName.equalsIgnoreCase("termsandconditionsaccepted")) {
										if (userEvent != null)
											userEvent.setTosAcceptedStatus(eventAttributeValue);
									}
								}
							}
                        }
                        break;

                    default:
                        break;

                }//end switch
            }//end for loop

        }  catch (XmlPullParserException e) {
            // Errors are logged. The returned list holds events completed so far, but not the one
            // in progress.
            log.verboseWithThrowable(tag2, "XMLPullparser Exception while parsing Events in Account summary ", e);
        } catch (IOException e2) {
            log.verboseWithThrowable(tag2, "IOException while parsing Events in Account summary  ", e2);
        }//end try catch

        return userEventList;
    }


}
