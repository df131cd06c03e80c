/*
 * Walks a whole token response event by event and copies known element texts and two attributes
 * into a Tokens object. The code and msg elements are collected into a Status, which is attached
 * at the end. A msg that follows a code outside a short list of accepted codes aborts with
 * SyncPlatformServiceException. XML and IO errors are only logged, and the partly filled result is
 * returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsgModel.Status;
import com.torsavio.android.wsgModel.Tokens;
import com.minonia.android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokensParser extends WSGBaseParser {

	public static Tokens parseTokens(Log log, XmlPullParser parser) throws SyncPlatformServiceException {

		Tokens parsedTokens = new Tokens();
        Status status = new Status();
		String name;
		int event;


		try {

			String code = null;
			// Starts from the parser's current event, so it works whether or not the parser has
			// already moved past the document start.
			for (event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {
				name = parser.getName();
				// Text, document-start and other events without a name are skipped here.
				if (name == null) {
					continue;
				}

				switch (event) {
                    case XmlPullParser.START_TAG:
                        int count = parser.getAttributeCount();
                        // getAttributeCount returns -1 only when the parser is not on a start tag,
                        // so inside this case the count is 0 or more.
                        if (-1 != count) {
                            for (int i = 0; i < count; i++) {
                                // Checked on every start tag, so a userid or type attribute on any
                                // element sets these tokens, and a later element overwrites an
                                // earlier one.
                                if (parser.getAttributeName(i).equalsIgnoreCase("userid"))
                                    parsedTokens.setAuthToken(parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("type"))
                                    parsedTokens.setIdToken(parser.getAttributeValue(i));
                            }//end for
                        }//end if
                        if (name.equalsIgnoreCase("nabtoken")) {
                            // nextText leaves the parser on this element's end tag, so the loop's
                            // next() moves past it.
                            parsedTokens.setSessionToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("dvtoken")) {
                            parsedTokens.setSamlToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("refreshtoken")) {
                            parsedTokens.setNabToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("locationuri")) {
                            parsedTokens.setRefreshToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("lcid")) {
                            parsedTokens.setDeviceToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("code")) {
                            code = parser.nextText();
                            // Non-numeric code text throws NumberFormatException, which neither
                            // catch below handles.
                            status.setCode(Integer.valueOf(code));
                        } else if (name.equalsIgnoreCase("lob")) {
                            parsedTokens.setUserToken(parser.nextText());
                        } else if (name.equalsIgnoreCase("msg")) {
                            String messageString = parser.nextText();
                            status.setMessage(messageString);
                            // Fires only when code came before msg. For example, code 4000 then
                            // msg passes, code 4100 then msg throws with 4100, and a msg before
                            // any code never throws.
                            if(code!=null)
                                if(!code.equals("4000")&&!code.equals("4546")&&!code.equals("4548")&&!code.equals("4552"))
                                    throw new SyncPlatformServiceException(Integer.parseInt(code),
                                        messageString);
                        }
                        break;
                    default:
                        break;

				}//end switch
			}//end for
		} catch (XmlPullParserException e) {

			log.verboseWithThrowable(tag, "XmlPullParser Exception while Parsing Tokens", e);
		} catch (IOException e) {

			log.verboseWithThrowable(tag, "IO Exception while parsing Tokens", e);
		}//end try catch

        parsedTokens.setTokenStatus(status);
		return parsedTokens;
	}//end parseTokens()

}
