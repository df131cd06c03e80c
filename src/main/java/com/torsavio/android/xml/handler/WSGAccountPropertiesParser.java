/*
 * Reads a get-account-properties-response document into an AccountProperties object. Two root
 * attributes are copied. The code and msg children fill a local Status and can abort with
 * SyncPlatformServiceException. Each property child whose attribute value is alerts, attributes or
 * config is read entry by entry into an Alert, Attributes or Config object, using each entry's
 * first attribute value as the key and its last as the value. Other children are skipped whole,
 * and XML or IO errors only print a stack trace.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsgModel.Status;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Alert;
import com.torsavio.android.wsgModel.accountProperties.Attributes;
import com.torsavio.android.wsgModel.accountProperties.Config;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGAccountPropertiesParser extends WSGBaseParser {

	/**
	 * Static and shared by all calls: each call replaces it at the start and returns it at the
	 * end, so calls on different threads would share one object.
	 */
	private static AccountProperties accountProperties;


	public static AccountProperties parseAccountProperties(XmlPullParser parser) throws SyncPlatformServiceException {
	    Status status = null;
		accountProperties = new AccountProperties();
        status = new Status();
		try {
			//-----------EVENT DOCUMENT STARTS HERE-----------------

            String code = null;
			// nextTag moves to the root element past any leading whitespace. require then throws
			// XmlPullParserException if the root has a different name, and the catch turns that
			// into an empty result.
			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "get-account-properties-response"); //checks for the match, according to the provided arguments.

			//Checking for the userid and lcid attributes
			int count = parser.getAttributeCount();
			for (int i = 0; i < count; i++) {
				String attributeName = parser.getAttributeName(i);
				if (attributeName.equals("userid")) {
					accountProperties.setAccountType(parser.getAttributeValue(i));
				} else if (attributeName.equals("lcid")) {
					accountProperties.setAccountName(parser.getAttributeValue(i));
				}//end if else
			}//end for

			///-----------EVENT RESPONSE-------

			//Parsing the <code>, <msg> and <property> tags:
            while ( XmlPullParser.END_TAG != parser.next() ) {
                // The loop stops at the first end tag reached at this level.
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    // Each child is consumed through its own end tag, by nextText or skipElement,
                    // so the next END_TAG the outer loop sees is the root's.
                    String parserName = parser.getName();

                    switch (parserName) {
                        case "code":
                            code = parser.nextText();
                            // Integer.valueOf throws NumberFormatException on non-numeric text,
                            // which escapes the catches below.
                            status.setCode(Integer.valueOf(code));
                            break;

                        case "msg":
                            String message = parser.nextText();
                            status.setMessage(message);
                            if(code != null) {
                                // Only 4000 is accepted here, and only when code came before msg;
                                // for example, code 4001 followed by msg throws with 4001 and the
                                // message.
                                if (!code.equals("4000"))
                                    throw new SyncPlatformServiceException(Integer.parseInt(code),
                                            message);
                            }
                            break;

                        case "property":

							//first get the attributes and then parse for the required event in the switch..
							int attributeCount = parser.getAttributeCount();

							// Tests attribute values, not names, so any property whose attribute
							// value is "alerts" matches.
							for (int i = 0; i < attributeCount; i++) {
								String attributeValue = parser.getAttributeValue(i);

								if (attributeValue.equals("alerts")) {
									Alert alert = new Alert();
									//-----------EVENT ALERTS-------
									parser.require(XmlPullParser.START_TAG, null, "property");
									// Reads the property's children until the property's own end
									// tag; calling skipElement after each entry stops nested
									// content from ending the loop early.
									while ( XmlPullParser.END_TAG != parser.next() ) {
										if (XmlPullParser.START_TAG == parser.getEventType()) {
											int attCount = parser.getAttributeCount();
											if(-1 != attCount) {
												// For example, a child with attributes key="code"
												// and value="12" gives key "code" and value "12", so
												// the alert code becomes 12. With a single
												// attribute, key and value are the same string.
												String alertsAttVal = parser.getAttributeValue(0);
												String alertAttValue = parser.getAttributeValue(attCount-1);
												switch (alertsAttVal) {
													case "code":
														alert.setCode(Integer.parseInt(alertAttValue));
														break;
													case "msg":
														alert.setMessage(alertAttValue);
														break;
													case "deactivatePendingDate":
														alert.setDeactivatePendingDate(alertAttValue);
														break;
												}//end switch
											}//end inner if
											skipElement(parser);
										}//end outer if
									}//end while
									accountProperties.setAlert(alert);

								} else if (attributeValue.equalsIgnoreCase("attributes")) {
									Attributes attribute = new Attributes();
									//-----------EVENT ATTRIBUTES-------------
									parser.require(XmlPullParser.START_TAG, null, "property");
									while ( XmlPullParser.END_TAG != parser.next() ) {
										if (XmlPullParser.START_TAG == parser.getEventType()) {
											int attCount = parser.getAttributeCount();
											if(-1 != attCount) {
												String attAttributesValueName = parser.getAttributeValue(0);
												String attValue = parser.getAttributeValue(attCount-1);
												switch (attAttributesValueName) {
													case "termsandconditionsaccepted":
														attribute.setMode(attValue);
														break;
													case "termsandconditionsdate":
														attribute.label = attValue;
														break;
												}//end switch
											}//end inner if
											skipElement(parser);
										}//end outer if
									}//end while
									accountProperties.setAttributes(attribute);

								} else if (attributeValue.equals("config")) {
									Config config = new Config();
                                    //-----------EVENT CONFIG-------------
									parser.require(XmlPullParser.START_TAG, null, "property");
									while ( XmlPullParser.END_TAG != parser.next() ) {
										if (XmlPullParser.START_TAG == parser.getEventType()) {
											int attCount = parser.getAttributeCount();
											if(-1 != attCount) {
												String configAttributesValueName = parser.getAttributeValue(0);
												String confValue = parser.getAttributeValue(attCount-1);
												switch (configAttributesValueName) {
													case "mandatory":
														config.setDomain(confValue);
														break;
													case "contact.picture.disable":
														// parseBoolean gives true only for "true", in any
														// letter case; anything else, including a missing
														// value, gives false.
														config.setEnabled(Boolean.valueOf(Boolean.parseBoolean(confValue)));
														break;
													case "single.addressbook.source.types":
														config.setServerUrl(confValue);
														break;
													case "nab.property.interval":
														config.setLocale(confValue);
														break;
													case "url":
														config.setRegion(confValue);
														break;
													case "nab.sync.interval":
														config.setVersion(confValue);
														break;
													case "vzw.selects.client.enabled":
														config.setDebug(Boolean.parseBoolean(confValue));
														break;
													case "device.contacts.dedupe":
														config.setVerbose(Boolean.parseBoolean(confValue));
														break;
												}//end switch
											}//end inner if
											skipElement(parser);
										}//end outer if
									}//end while
									accountProperties.setConfig(config);
								}  //end config if
							}//end for
							// After a matched property, the inner loop has left the parser on the
							// property's end tag. Only a property with no matching attribute value
							// is still on its start tag and is skipped whole here.
							if (XmlPullParser.START_TAG == parser.getEventType()) {
								skipElement(parser);
							}
							break;

						default:
							// Unknown children of the root are skipped with all their content, so
							// their nested tags do not end the outer loop.
							skipElement(parser);
							break;
					}

				}

			}
		} catch (XmlPullParserException e) {

			// The error is only printed, and the caller gets the partly filled object.
			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}//end try catch


		return accountProperties;

	}//end parseAccountProperties()
}
