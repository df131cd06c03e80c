/*
 * Builds ATP request operations over one shared REST dispatcher and turns their replies into LCC
 * responses or mapped errors. The constructor reads the configuration once, picks JSON or XML as
 * the single media type, and creates the dispatcher and HTTP helper that every operation reuses.
 * Each operation is an ATPLCCOperation whose run() builds its REST operation only then and runs
 * it. Replies pass through an ATPRESTCallback: subclasses parse success bodies as JSON, and
 * failures with a JSON body become Errors before ThrowableMapper maps them. readStream,
 * parseErrors and handleErrorResponse are shared with the operation classes in this package.
 */
package com.bridato.lcc.atp;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.ATPObject;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.atp.model.Captcha;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.atp.oauth2.Token;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATPOperationFactory {
    /**
     * Package-visible so operation classes in this package, such as AuthOperation and
     * ProvisionOperation, build their requests on this same dispatcher and HTTP helper.
     */
    RESTDispatcher restDispatcher;
    HttpUtils httpUtils;

    /**
     * Set only in the constructor; any "useJSON" value other than "true" in any case, including a
     * missing (null) one, selects XML.
     */
    private boolean useJson;
    private Log log;
    Configuration configuration;

    public ATPOperationFactory(Platform platform, Configuration configuration) {
        this.configuration = configuration;
        this.log = platform.getLog();
        log.debug("ATPOperationFactory", "ATPOperationFactory constructor");
        HttpManager httpManager = platform.getHttpManager();

        String jsonCfg = configuration.getValue("useJSON");
        // Calling equalsIgnoreCase on the constant means a null setting gives false instead of
        // throwing.
        useJson = "true".equalsIgnoreCase(jsonCfg);

        LCCObject[] objects = new LCCObject[] { new ATPObject() };
        // useJson is already assigned above, so contentType() here returns the same media type
        // that the callbacks later compare against.
        restDispatcher = new RESTDispatcher(httpManager, objects,
                (new Errors()).getClass(),
                null,
                new String[] { contentType() },
                "http://sng.bridato.com/ns/2.0",
                log);
        httpUtils = new HttpUtils(platform);
    }

    /**
     * The same value is given to the dispatcher and used to recognise error bodies (read only when
     * JSON), so both always agree on one media type.
     */
    final String contentType() {
        return useJson ? "application/json" : "application/xml";
    }

    /**
     * Subclasses supply createOperation, which is called only inside run(), so fields a subclass
     * sets after construction but before run() are still used. Anything thrown while building or
     * running goes to callback.onError instead of escaping run().
     */
    abstract class ATPLCCOperation implements LCCOperation {
        /**
         * Null until run() is called; each run replaces it with a newly built operation.
         */
        RESTOperation operation;
        LCCCallback callback;

        public ATPLCCOperation(LCCCallback callback) {
            this.callback = callback;
        }

        protected abstract RESTOperation createOperation() throws Throwable;

        @Override
        public void run() {
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable e) {
                callback.onError(e);
            }
        }
    }

    /**
     * The default onResponse wraps the raw response, while the operations override it to parse the
     * body. onError is final, so every operation shares the same error-body handling.
     */
    class ATPRESTCallback implements RESTCallback {
        protected LCCCallback callback;

        public ATPRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(RESTResponse response) {
            callback.onResponse(new LCCResponse(response));
        }

        @Override
        public final void onError(Throwable exception) {
            // Other exception types skip body handling and go straight to the mapper in the else
            // branch.
            if (exception instanceof RESTException) {
                RESTException e = (RESTException) exception;
                InputStream is = e.getInputStream();
                String ct = null;
                KeyValuePair[] headers = e.getHeaders();
                // The first Content-Type header wins, compared ignoring case; if none is present,
                // ct stays null and the body is not parsed.
                for (int i = 0; i < headers.length; i++) {
                    KeyValuePair header = headers[i];
                    if (header.getKey().equalsIgnoreCase("Content-Type")) {
                        ct = header.getValue();
                        break;
                    }
                }
                // ATP Errors are only read from the body when the response's
                // Content-Type matches the configured one and that is JSON, the one
                // type read here; otherwise the exception is passed on together with its stream
                if (ct == null || !useJson || !ct.startsWith(contentType())) {
                    // The stream is passed on unread and is not closed here, because this return
                    // comes before the try whose finally closes it.
                    callback.onError(
                            ThrowableMapper.map(new RESTException(e.getStatusCode(), headers, null,
                                    is, null)));
                    return;
                }
                // Example: a JSON body {"errors":[{"code":"x"}]} yields Errors with one Error of
                // code "x", and a new exception with those errors and no stream, since the body
                // has been consumed.
                try {
                    if (is != null) {
                        String body = readStream(is);
                        if (body != null && !body.equals("")) {
                            // A body that is not valid JSON makes this constructor throw; the
                            // catch below then maps that parse error in place of the REST
                            // exception.
                            JSONObject j = new JSONObject(body);
                            Errors errors = parseErrors(j);
                            callback.onError(
                                    ThrowableMapper.map(new RESTException(e.getStatusCode(), headers,
                                            errors,
                                            null, null)));
                            return;
                        }
                    }
                    // Reached when there is no stream or the body is empty, so the original
                    // exception is mapped unchanged.
                    callback.onError(ThrowableMapper.map(exception));
                } catch (Throwable th) {
                    callback.onError(ThrowableMapper.map(th));
                } finally {
                    // readStream already closes the stream, whether reading succeeds or fails. This
                    // block covers the paths where reading was skipped.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else {
                callback.onError(ThrowableMapper.map(exception));
            }
        }

    }

    /**
     * Returns an operation without sending anything; the Token request is built and dispatched
     * only when it runs, and synchronized guards only creating the operation object. A JSON reply
     * holding "access_token" becomes an AccessToken; any other JSON reply goes to
     * handleErrorResponse.
     */
    public final synchronized LCCOperation requestToken(final String userName, final String msisdn,
            final String operatorCode, final String loginIdentity, final String smsText,
            final String chapIdentity, final String chapPassword, final String chapChallage,
            final String serviceName, final String clientIdentifier, final Object captcha,
            final LCCCallback callback) {
        LCCOperation op = new ATPLCCOperation(callback) {
            @Override
            public final RESTOperation createOperation() {
                // "defaultServer" is read each time the operation runs, not when requestToken is
                // called.
                Token token = new Token(restDispatcher, httpUtils,
                        configuration.getValue("defaultServer"),
                        null, null);

                return token.buildOperation(
                        false,
                        null,
                        new ATPRESTCallback(callback) {
                            @Override
                            public final void onResponse(RESTResponse response) {
                                try {
                                    // readStream closes the response stream; a body that is not
                                    // JSON throws here and is mapped in the catch below.
                                    JSONObject j = new JSONObject(readStream(response.getInputStream()));
                                    if (j.has("access_token")) {
                                        RESTResponse r = new RESTResponse(response.getStatusCode(),
                                                response.getHeaders(), new AccessToken(j));
                                        callback.onResponse(new LCCResponse(r));
                                    } else {
                                        handleErrorResponse(response, callback, j);
                                    }
                                } catch (Throwable th) {
                                    callback.onError(ThrowableMapper.map(th));
                                }
                            }
                        },
                        null, configuration.getValue("applicationIdentifier"),
                        configuration.getValue("service"),
                        msisdn,
                        userName, null, operatorCode, loginIdentity, smsText, chapIdentity, chapPassword, chapChallage, serviceName,
                        null, contentType());
            }
        };

        return op;
    }

    /**
     * Used when a parsed reply lacks its expected key. The exception keeps the response status and
     * headers, carries no stream because the body was already read, and holds parsed Errors only
     * if "errors" is present; for example {"foo":1} gives an exception with null errors.
     */
    final void handleErrorResponse(RESTResponse response, LCCCallback callback, JSONObject j)
            throws IOException {
        if (j.has("errors")) {
            callback.onError(ThrowableMapper
                    .map(new RESTException(response.getStatusCode(), response.getHeaders(),
                            parseErrors(j),
                            null, null)));
        } else {
            callback.onError(ThrowableMapper.map(new RESTException(response.getStatusCode(), response.getHeaders(),
                    null,
                    null, null)));
        }
    }

    /**
     * Builds one Error for each object entry in the "errors" array and skips entries that are not
     * objects; a missing or non-array "errors" yields an empty Errors.
     */
    private Errors parseErrors(JSONObject json) throws IOException {
        Errors errors = new Errors();
        JSONArray array = json.optJSONArray("errors");
        if (array != null) {
            errors = new Errors();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    com.bridato.lcc.atp.model.Error lastError = new com.bridato.lcc.atp.model.Error();
                    errors.getErrors().addElement(lastError);

                    // org.json's optString returns an empty string for a missing key, so an absent
                    // code or message becomes "" rather than null.
                    lastError.setCode(obj.optString("code"));
                    lastError.setMessage(obj.optString("message"));
                    JSONObject captcha = obj.optJSONObject("captcha");
                    if (captcha != null) {
                        Captcha capcha = new Captcha();
                        lastError.setCaptcha(capcha);
                        capcha.setCaptchaImage(captcha.optString("captchaImage"));
                        capcha.setCaptchaToken(captcha.optString("captchaToken"));
                    }
                    JSONObject snsUid = obj.optJSONObject("snsUid");
                    if (snsUid != null) {
                        // Values of these elements are nested as {"$": text}, so the text is read
                        // from the "$" key.
                        lastError.setSnsUid(snsUid.optString("$"));
                    }
                    JSONObject statusCode = obj.optJSONObject("statusCode");
                    if (statusCode != null) {
                        String scStr = statusCode.optString("$");
                        if (scStr != null) {
                            // A "$" that is missing or not a number makes parseInt throw
                            // NumberFormatException out of parseErrors; every caller's catch of
                            // Throwable then maps that exception instead of the REST error.
                            lastError.setStatusCode(new Integer(Integer.parseInt(scStr)));
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Decodes with the platform default charset, 256 chars at a time. The stream is closed when
     * reading ends, whether it reaches the end or a read throws.
     */
    static String readStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[256];
        int count = 0;

        try {
            // Example: a 600-character body is read in chunks of 256, 256 and 88, then read
            // returns -1.
            while ((count = isr.read(chars, 0, 256)) != -1) {
                sb.append(chars, 0, count);
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }

}
