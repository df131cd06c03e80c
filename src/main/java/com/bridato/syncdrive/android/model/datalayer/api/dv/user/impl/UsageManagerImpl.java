/*
 * Fetches the user's storage usage from the server and stores the total and used amounts in
 * preferences. getUsage makes at most two attempts, and the second runs only after a first 401 or
 * 403 that a fresh auth token could resolve. A 5xx answer can be handed to
 * ServiceUnavailableHandler, which yields an unlimited usage value, and a 200 answer is parsed as
 * XML. After a successful parse, the new figures are compared with the saved ones to decide
 * whether to clear the "remind me later" timestamp.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.UsageManagerReqestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlUserUsageParserFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class UsageManagerImpl implements UsageManager {

    /**
     * The tag uses the interface's simple name, not the implementation's.
     */
    private final static String TAG = UsageManager.class.getSimpleName();
    private final Context context;
    private final AuthenticationManager authManager;
    private final ServiceUnavailableHandler serviceUnavailableHandler;
    private final Log log;
    private final PreferencesEndPoint preferencesEndPoint;
    private final XmlUserUsageParserFactory parserFactory;
    private final UsageManagerReqestBuilder reqBuilder;
    private final Transport transport;
    private final TextUtils textUtils;
    private final StreamUtil streamUtil;

    @Inject
    public UsageManagerImpl(Context context, AuthenticationManager authManager,
            ServiceUnavailableHandler serviceUnavailableHandler, Log log,
            PreferencesEndPoint preferencesEndPoint, XmlUserUsageParserFactory parserFactory,
            UsageManagerReqestBuilder reqBuilder, TextUtils textUtils, Transport transport,
                            StreamUtil streamUtil) {
        this.context = context;
        this.authManager = authManager;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.log = log;
        this.preferencesEndPoint = preferencesEndPoint;
        this.parserFactory = parserFactory;
        this.reqBuilder = reqBuilder;
        this.transport = transport;
        this.textUtils = textUtils;
        this.streamUtil = streamUtil;
    }

    @Override
    public final Usage getUsage(boolean withHandleServiceUnavailable,
                                Long detailification) throws ModelException {

        // Called before the loop so the first attempt has a token if one can be obtained.
        authManager.getAuthTokenIfNeeded();

        Usage u = null;
        boolean authRetry = false;
        for (int i = 0; i < 2; i++) {
            // The request is rebuilt on each attempt, so a user id changed by getAuthToken is used
            // on the retry.
            HttpRequestData httpRequestData =
                    reqBuilder.createUsageRequest(authManager.getDvUserId(), detailification);
            HttpResponseData data = null;
            try {
                // Defaulting to 401 means a missing user id or short-lived token is handled as an
                // auth failure without sending anything.
                int status = 401;
                boolean isUserIdValid = !textUtils.isEmpty(authManager.getDvUserId());
                boolean isUserSltValid = !textUtils.isEmpty(authManager.getShortLivedToken());
                if (isUserIdValid && isUserSltValid) {
                    data = transport.get(httpRequestData);
                    status = data.getStatusCode();
                }
                if (403 == status || 401 == status) {
                    // Closed here, before the continue or throw, so the failed response is
                    // released at once.
                    streamUtil.closeData(data);
                    if (!authRetry) {
                        log.verboseFormat(TAG, "auth failed for the first time: retry");

                        // A null token ends the call with err_cannot_login at once, without a
                        // second attempt.
                        if (authManager.getAuthToken() == null) {
                            log.verboseFormat(TAG, "interactive auth shown: throw exception");
                            throw new ModelException("err_cannot_login");
                        }
                        authRetry = true;
                        continue;
                    }

                    log.verboseFormat(TAG, "auth failed again: throw exception");
                    // The flag chooses the error form: a login error key, or the raw status code
                    // such as 403.
                    if (withHandleServiceUnavailable) {
                        throw new ModelException("err_cannot_login");
                    } else {
                        throw new ModelException(status);
                    }
                }
                // Reaching this point means the request was sent, so data is non-null; a 5xx
                // status makes the handler pause uploads and return true.
                if (withHandleServiceUnavailable && serviceUnavailableHandler
                        .handleServiceUnavailable(context, data)
                        ) {
                    log.verboseFormat(TAG, "5xx error, already handled! %d", status);
                    // The total is Long.MAX_VALUE and the used amount is 0; returning here skips
                    // the preferences update below.
                    long noLimitUsage = 0x7FFFFFFFFFFFFFFFL; // the biggest value
                    return new com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage(
                            noLimitUsage,
                            0L);
                }
                // Any other non-200 status ends the call, for example 404, or 503 when
                // withHandleServiceUnavailable is false.
                if (HttpURLConnection.HTTP_OK != status) {
                    throw new ModelException(status);
                }
                // The break ends the loop after the first successful parse.
                u = parserFactory.create(data.getContent()).parseUsage();
                break;
            } catch (IOException e) {
                // I/O and XML errors are wrapped in a ModelException with an error key and are not
                // retried.
                throw new ModelException("err_conn", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs for every attempt, including the one ended by continue, so each response is
                // closed.
                streamUtil.closeData(data);
            }
        }

        if (u != null && preferencesEndPoint != null) {
            log.verboseFormat(TAG, "Saving usage: used=%d, all=%d", u.getUsed(),
                    u.getTotal());
            // Clearing is considered only when a non-zero "remind me later" timestamp is stored.
            boolean deleteSP =
                    0L != preferencesEndPoint
                            .getLong("remind_me_later_time_stamp",
                                    0L);
            if (deleteSP) {
                long prev = preferencesEndPoint
                                .getLong("onlineStorageAll",
                                        -1L);
                // -1 means no total was saved yet. For example, a saved total of 5000 and a new
                // total of 10000 clears the timestamp.
                if (-1 != prev && u.getTotal() != prev) {
                    deleteSP = true;
                    log.verboseFormat(TAG,
                            "storage changed, prev: %d, now: %d, remove remind me later value",
                            prev, u.getTotal());
                } else {
                    prev = preferencesEndPoint.getLong("onlineStorageUsed",
                            -1L);
                    // For example, a saved used value of 800 and a new value of 700 clears it; an
                    // equal or higher value keeps it.
                    if (-1 != prev && u.getUsed() < prev) { // free disk
                        // space has
                        // increased
                        deleteSP = true;
                        log.verboseFormat(TAG,
                                "free space has increased, previously used: %d > currently used: %d,"
                                        + " remove remind me later"
                                        + " value", prev,
                                u.getUsed());
                    } else {
                        deleteSP = false;
                    }
                }
            }
            if (deleteSP) {
                preferencesEndPoint.remove("remind_me_later_time_stamp");
            }
            // Saved after the comparisons, so the next call compares against this call's figures.
            preferencesEndPoint.setLong("onlineStorageAll", u.getTotal());
            preferencesEndPoint.setLong("onlineStorageUsed", u.getUsed());
        }

        return u;
    }
}
