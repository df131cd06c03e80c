/*
 * Builds an Endpoints object from an endpoints XML response read through an XmlPullParser. Each
 * endpoint element's endpointtype selects one or more of three kinds: syncml, cloud and
 * cloud.tablet. Its endpointid is stored per kind in one map, and the name/value pairs of the
 * attribute elements inside it form a second map. When the endpoint closes, that second map goes
 * to the setter for each selected kind. A code followed by a msg with any code other than 4000
 * throws, and XML or IO failures are rethrown as SyncPlatformServiceException.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.android.wsgModel.Status;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WsgEndPointsParser extends WSGBaseParser {
    /**
     * This is used to parse the endpoints response
     * @param parser of the type XmlPullParser
     * @return an Endpoints object
     */
    public static Endpoints parseEndpoints(XmlPullParser parser) throws SyncPlatformServiceException {
        String errorCodeString = null;
        Endpoints endpoint = new Endpoints();
        Status status = new Status();
        // Holds the name from the last attribute element that had one; it is never reset, so a
        // value with no name is stored under the previous name, or under null before any name.
        String tempName = null;
        // These flags hold the kinds chosen by the current endpoint's endpointtype and are cleared
        // when that endpoint closes.
        boolean syncMLFlag = false;
        boolean cloudFlag = false;
        boolean cloudTabletFlag = false;
        // auth collects name/value pairs for the current endpoint; uriSync maps each kind to its
        // endpoint id for the whole response.
        HashMap<String, String> auth = new HashMap<String, String>();
        HashMap<String, String> uriSync = new HashMap<String, String>();
        try {

            int eventType = parser.getEventType();
            // Will stop if we reach the end of the document
            while (XmlPullParser.END_DOCUMENT != eventType) {
                final String nodeName = parser.getName();
                if (nodeName == null) {
                    eventType = parser.next();
                    continue;
                }
                switch (eventType) {
                case XmlPullParser.START_TAG: {

                    if (nodeName.equalsIgnoreCase("code")) {
                        errorCodeString = parser.nextText();
                        // Non-numeric code text throws NumberFormatException, which the catch
                        // clauses below do not handle.
                        status.setCode(Integer.valueOf(errorCodeString));
                    } else if (nodeName.equalsIgnoreCase("msg")) {
                        String errorMsg = parser.nextText();

                        status.setMessage(errorMsg);
                        if (errorCodeString != null && !errorCodeString.equals("4000")) {
                            throw new SyncPlatformServiceException(Integer.parseInt(errorCodeString), errorMsg);
                        }


                    } else if (nodeName.equalsIgnoreCase("endpoint")) {
                        final int numOfAttrs = parser.getAttributeCount();
                        if (numOfAttrs != -1) {
                            // Attributes are read in document order, so endpointtype must come
                            // before endpointid; an id read first finds all flags false and is not
                            // stored.
                            for (int i = 0; i < numOfAttrs; i++) {
                                if (parser.getAttributeName(i).equalsIgnoreCase("endpointtype")) {
                                    if (parser.getAttributeValue(i).equalsIgnoreCase("syncml")) {
                                        syncMLFlag = true;
                                    }
                                    // Each check compares the whole value, so cloud.tablet sets
                                    // only its own flag and not the cloud one.
                                    if (parser.getAttributeValue(i).equalsIgnoreCase("cloud")) {
                                        cloudFlag = true;
                                    }
                                    if (parser.getAttributeValue(i).equalsIgnoreCase("cloud.tablet")) {
                                        cloudTabletFlag = true;
                                    }
                                }

                                if (parser.getAttributeName(i).equalsIgnoreCase("endpointid")) {
                                    // With endpointtype="cloud" endpointid="e1", this stores cloud
                                    // mapped to e1 in uriSync.
                                    if (syncMLFlag) {
                                        uriSync.put("syncml", parser.getAttributeValue(i));
                                    }
                                    if (cloudFlag) {
                                        uriSync.put("cloud", parser.getAttributeValue(i));
                                    }
                                    if (cloudTabletFlag) {
                                        uriSync.put("cloud.tablet", parser.getAttributeValue(i));
                                    }

                                }
                            }
                        }
                    } else if (nodeName.equalsIgnoreCase("attribute")) {
                        final int numOfAttrs = parser.getAttributeCount();
                        if (numOfAttrs != -1) {
                            for (int i = 0; i < numOfAttrs; i++) {
                                // Within one attribute element, name must come before value for
                                // the pair to be keyed by that element's own name.
                                if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
                                    tempName = parser.getAttributeValue(i);
                                }
                                if (parser.getAttributeName(i).equalsIgnoreCase("value"))
                                    auth.put(tempName, parser.getAttributeValue(i));
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    if (nodeName.equalsIgnoreCase("endpoint")) {
                        // The same auth map goes to every setter whose flag is set, so type cloud
                        // passes it to setCalendarEndpoints; a new map is created below so later
                        // endpoints do not add to the one just handed over.
                        if (syncMLFlag) {
                            endpoint.setAuthEndpoints(auth);
                        }
                        if (cloudFlag) {
                            endpoint.setCalendarEndpoints(auth);
                        }
                        if (cloudTabletFlag) {
                            endpoint.setNoteEndpoints(auth);
                        }
                        syncMLFlag = false;
                        auth = new HashMap<String, String>();
                        cloudFlag = false;
                        cloudTabletFlag = false;
                    } else if (nodeName.equalsIgnoreCase("endpoints-get-response")) {
                        // uriSync is attached only when the endpoints-get-response end tag is
                        // reached.
                        endpoint.setSyncEndpoints(uriSync);
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // a malformed or cut response fails the request, as the task fails any other error (11)
            throw new SyncPlatformServiceException(11, e.getMessage(), 0, e);
        } catch (IOException e) {
            throw new SyncPlatformServiceException(11, e.getMessage(), 0, e);
        }
        endpoint.setStatus(status);
        return endpoint;
    }
}
