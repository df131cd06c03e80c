/*
 * Turns account XML responses read from an XmlPullParser into AccountSummary and
 * AccountEligibility objects. Each method walks the pull events from the parser's current position
 * to the end of the document. It skips events that carry no element name and maps recognised start
 * tags to setters by case-insensitive element name. A code element followed by a msg element whose
 * code is anything but 4000 ends the method with SyncPlatformServiceException. XML and IO errors
 * are only logged, and the partly filled object is returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsgModel.AccountEligibility;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.Status;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WsgAccountResponseParser extends WSGBaseParser {
    /**
     * This is used to parse the AccountSummary response
     *
     * @param parser of the type XmlPullParser
     * @return an AccountSummary object
     */
    public static AccountSummary parseAccountSummary(Log log, XmlPullParser parser) throws SyncPlatformServiceException {
        // The code text is kept here so that a later msg element can decide whether to throw; a
        // msg that arrives before any code never throws.
        String errorCodeString = null;
        AccountSummary account = new AccountSummary();
        Status status = new Status();

        // Feature code of the feature being read; it becomes the key under which the collected
        // values are stored when that feature closes.
        String currentPlan = null;

        // Values collected for the current feature: its default attribute plus the text of the
        // name, quota, charge and chargefrequency elements.
        Vector<String> featureList = new Vector<String>();

        // Maps each feature code to its value list; it is attached to the account only when the
        // get-account-response end tag is seen.
        final Hashtable<String, Vector<String>> extraData = new Hashtable<String, Vector<String>>();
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
                case XmlPullParser.START_TAG:

                    if (nodeName.equalsIgnoreCase("code")) {
                        errorCodeString = parser.nextText();
                        // Integer.valueOf throws NumberFormatException on non-numeric text, and
                        // neither catch clause handles it, so it leaves this method.
                        status.setCode(Integer.valueOf(errorCodeString));
                    } else if (nodeName.equalsIgnoreCase("msg")) {
                        String errorMsg = parser.nextText();

                        status.setMessage(errorMsg);
                        // With code 4000 the message is only recorded and parsing continues; with
                        // code 5001 and msg "x" this throws with 5001 and "x".
                        if (errorCodeString != null && !errorCodeString.equals("4000")) {
                            throw new SyncPlatformServiceException(Integer.parseInt(errorCodeString), errorMsg);
                        }


                    } else if (nodeName.equalsIgnoreCase("feature")) {
                        final int numOfAttrs = parser.getAttributeCount();
                        if (numOfAttrs != -1) {
                            for (int i = 0; i < numOfAttrs; i++) {
                                // Only attributes named default contribute, so the list starts
                                // with the feature's default value before any child text.
                                if ("default".equalsIgnoreCase(parser.getAttributeName(i))) {
                                    featureList.add(parser.getAttributeValue(i));
                                }
                            }
                        }
                    } else if (nodeName.equalsIgnoreCase("featurecode")) {

                        currentPlan = parser.nextText();

                        // The plan name is set only while the list is still empty, that is, for a
                        // featurecode seen before any default attribute or name, quota, charge or
                        // chargefrequency text in the current feature.
                        if (featureList.isEmpty()) {
                            account.setPlanName(currentPlan);
                        }
                    } else if (nodeName.equalsIgnoreCase("attribute")) {
                        final int numOfAttrs = parser.getAttributeCount();
                        if (numOfAttrs != -1) {
                            // The first attribute's value is taken as the key and the last one's
                            // as the value, so name="totalsize" value="42" stores 42 as the token;
                            // an element with one attribute uses that value for both.
                            final String attrName = parser.getAttributeValue(0);
                            final String attrValue = parser.getAttributeValue(numOfAttrs - 1);
                            if (attrName != null) {
                                if (attrName.equalsIgnoreCase("dvusage")) {
                                    account.setUpdatedDate(attrValue);
                                } else if (attrName.equalsIgnoreCase("dvlastaccesstime")) {
                                    account.setCreatedDate(attrValue);
                                } else if (attrName.equalsIgnoreCase("dvcreationtime")) {
                                    account.setExpiryDate(attrValue);
                                } else if (attrName.equalsIgnoreCase("totalsize")) {
                                    account.setToken(attrValue);
                                }
                            }
                        }
                    } else if (nodeName.equalsIgnoreCase("userid")) {

                        // Only the first attribute of userid is read, and only when the element
                        // has at least one.
                        if (parser.getAttributeCount() > 0) {
                            account.setComments(parser.getAttributeValue(0));
                        }
                    } else if (nodeName.equalsIgnoreCase("name")) featureList.add(parser.nextText());
                    else if (nodeName.equalsIgnoreCase("quota")) featureList.add(parser.nextText());
                    else if (nodeName.equalsIgnoreCase("charge")) featureList.add(parser.nextText());
                    else if (nodeName.equalsIgnoreCase("chargefrequency"))
                        featureList.add(parser.nextText());
                    else if (nodeName.equalsIgnoreCase("nabuserid")) {
                        account.setEmail(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("lcid")) {
                        account.setDisplayName(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("need-prov")) {
                        account.setAccountId(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("account-type")) {
                        account.setRemarks(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("allow-feature-change")) {
                        account.setActive(Boolean.parseBoolean(parser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("deactivateCloudType")) {
                        account.setServerUrl(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("email")) {
                        account.setPhone(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("daystoreactivatedv")) {
                        account.setLocale(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("datetoreactivatedv")) {
                        account.setTimeZone(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("events"))
                        account.setUserEvents(WSGUserEventParser
                                .parseUserEvents(log, parser));

                    // After the events branch the nested parser has advanced the shared parser,
                    // and the next() below continues from wherever it stopped.
                    break;

                case XmlPullParser.END_TAG: {
                    if (nodeName.equalsIgnoreCase("feature")) {
                        // Hashtable rejects a null key with NullPointerException, so a feature
                        // needs a featurecode before it closes; a repeated feature code replaces
                        // the earlier list.
                        extraData.put(currentPlan, featureList);
                        // A fresh list is needed because the stored one is now held by extraData;
                        // clearing it instead would empty the stored entry.
                        featureList = new Vector<String>();
                        currentPlan = null;
                    } else if (nodeName.equalsIgnoreCase("get-account-response")) {
                        // If the document ends without this end tag, the account gets no extra
                        // data.
                        account.setExtraData(extraData);
                    }
                    break;
                }
                }
                // After nextText the parser already sits on that element's end tag, so this next()
                // moves past it and the switch never sees that end tag.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // The caller gets the fields read so far, with the status built from any code and msg
            // seen before the error.
            log.verboseWithThrowable (tag + "-AccountSummary",
                    "XmlPullParser exception while parsing the AccountSummary", e);
        } catch (IOException e) {
            log.verboseWithThrowable(tag + "-AccountSummary",
                    "IO exception while parsing the AccountSummary", e);
        }
        account.setStatus(status);
        return account;
    }

    /**
     * This is used to parse the AccountEligibility response
     *
     * @param parser of the type XmlPullParser
     * @return an AccountEligibility object
     */
    protected static AccountEligibility parseAccountEligibility(Log log, XmlPullParser parser) throws SyncPlatformServiceException {
        // Uses the same loop and error-code rule as parseAccountSummary, but every field is a
        // plain text element and no end tag is acted on.
        String errorCodeString = null;
        AccountEligibility account = new AccountEligibility();
        Status status = new Status();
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
                        status.setCode(Integer.valueOf(errorCodeString));
                    } else if (nodeName.equalsIgnoreCase("msg")) {
                        String errorMsg = parser.nextText();


                        status.setMessage(errorMsg);
                        if (errorCodeString != null && !errorCodeString.equals("4000")) {
                            throw new SyncPlatformServiceException(Integer.parseInt(errorCodeString), errorMsg);
                        }


                    } else if (nodeName.equalsIgnoreCase("eligible")) {
                        account.setTier(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("localexpiration")) {
                        // The text is added as milliseconds to the current clock, so 60000 yields
                        // a time one minute from now; non-numeric text throws
                        // NumberFormatException out of the method.
                        account.setEligibilityTime(System.currentTimeMillis() + Long.parseLong(parser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("nextcalltime")) {
                        account.setUserId(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("tandcsummary")) {
                        account.setDeviceId(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("tandcfull")) {
                        account.setCountryCode(parser.nextText());
                    } else if (nodeName.equalsIgnoreCase("contactsonlyenabled")) {
                        account.setOptedIn(Boolean.parseBoolean(parser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("f1username")) {
                        account.setRegion(parser.nextText());
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {

            // On a parse or IO error the account is returned with the fields read so far.
            log.verboseWithThrowable(tag, "XML Error during parsing", e);
        } catch (IOException e) {
            log.verboseWithThrowable(tag, "IO Error during parsing", e);
        }
        return account;
    }
}
