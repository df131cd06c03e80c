/*
 * Turns a response string into a model object. The text is fed into the XmlPullParser field, and
 * the numeric action type picks the static parser that reads it. start must run first on the same
 * instance, because it sets both the log and parser fields from the bundle context. An action type
 * with no case gives null.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.wsg.ResponseParser;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.minonia.android.util.Log;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class works as the delegate between Request generators and
 * ResponseParsers It basically collects the response in the form of String and
 * forwards it to the respective parsers.
 */
public class ResponseParserImpl implements ResponseParser, BundleActivator,
        ServiceFactory {

    public Log log;
    /**
     * Shared by every parseResponse call on this instance; setInput replaces its input each time,
     * so two calls running at once would interfere.
     */
    XmlPullParser parser;

    /**
     * Constructor for this class.
     */
    private ResponseParserImpl(Log logger) {
        log = null;
    }

    public ResponseParserImpl() {
        log = null;
    }

    /**
     * Each call returns a new instance, whose log and parser stay null until start is called on
     * it.
     */
    @Override
    public Object getService() {
        return new ResponseParserImpl(null);
    }

    @Override
    public final Object parseResponse(String responseStream, int actionType)
            throws Exception {

        Object responseModel = null;
        // getBytes uses the platform default charset, and the null encoding below makes the parser
        // detect the encoding from the bytes or the XML declaration.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseStream.getBytes());
        parser.setInput(byteArrayInputStream, null);

        // dispatch on the request's action type
        switch (actionType) {
            case 1:
                responseModel = TokensParser.parseTokens(log, parser);
                break;
            case 2:
                responseModel = WsgAccountResponseParser.parseAccountSummary(log, parser);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
            case 13:
            case 17:
                // These action types all reduce to a Status; parseStatus throws
                // SyncPlatformServiceException when a code other than 4000 comes before a msg.
                responseModel = WSGBaseParser.parseStatus(log, parser);
                break;
            case 5:
            case 10:
            case 11:
                responseModel = WsgEndPointsParser.parseEndpoints(parser);
                break;
            case 18:
                responseModel = WSGUserEventParser.parseUserEvent(log, parser);
                break;
            case 19:
                responseModel = WsgAccountResponseParser.parseAccountEligibility(log, parser);
                break;
            case 20:
                responseModel = WSGLinkAccountParser.parseLinkAccount(parser);
                break;
            case 21:
                responseModel = WSGAccountPropertiesParser.parseAccountProperties(parser);
                break;
            // Unlisted types, such as 8 or 9, return null.
            default:
                break;

        }
        return responseModel;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        log = (Log) bundleContext.d(Log.class.getName());
        parser = (XmlPullParser) bundleContext.d(XmlPullParser.class
                .getName());
    }

}
