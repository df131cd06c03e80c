/*
 * Turns a successful account-summary result into the next step of sign-in. The result's extras are
 * parsed into a SignUpObject, and its feature code is stored in ApiConfigManager. Then either an
 * SncConfigTask is started, with its outcome reported to the caller's IAuthInterface through
 * SncConfigDownLoadCallBackImpl, or the callback is failed with 37 and the cloud account is reset;
 * the reset path is taken when provisioning is needed on an already provisioned state. Calls
 * flagged isCallFromSam also check the terms of service unless the reset path returned first.
 */
package com.bridato.syncdrive.android.model.nab.handler;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AccountSummaryResultHandler implements Constants {
    private ApiConfigManager apiConfigManager;
    private Log log;
    private Context context;
    LooperUtils looperUtils;
    AtpHelper atpHelper;
    NabUtil nabUtil;
    String TAG = AccountSummaryResultHandler.class.getName();
    /**
     * Field-injected after the constructor runs, so it is not usable there; only handleTos passes
     * it on.
     */
    @Inject
    Handler handler;

    @Inject
    public AccountSummaryResultHandler(Context context,
            ApiConfigManager apiConfigManager, Log log, LooperUtils looperUtils, AtpHelper atpHelper,
            NabUtil nabUtil) {
        this.apiConfigManager = apiConfigManager;
        this.context = context;
        this.log = log;
        this.looperUtils = looperUtils;
        this.atpHelper = atpHelper;
        this.nabUtil = nabUtil;
    }

    protected void handleAccountSummaryResponse(IAuthInterface responseCallback,
                                                OperationResult asResult,
                                                boolean isCallFromSam) {
        // Unchecked cast: extras that are some other Map type would throw ClassCastException here.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> extras = (HashMap<String, Object>) asResult.getExtras();
        // Null or empty extras end the call without touching the config or the callback.
        if (!(extras == null || extras.isEmpty())) {
            SignUpObject signUpObject = parseSignUpGetAccountSummaryResponse(extras);
            // Stored before branching, so the feature code is recorded in every non-empty case,
            // including the reset path.
            apiConfigManager.setConfigStringD(signUpObject.featureCode);
            // On this path the callback is answered later, from the task's download callback, not
            // by this method.
            if (!TextUtils.isEmpty(signUpObject.lcid) && !signUpObject.needProvision) {
                createAndExecuteSncConfigTask(responseCallback);
            }
            else if (signUpObject.needProvision && nabUtil.isStateProvisioned()) {
                setResponseCallback(responseCallback);
                nabUtil.removeCloudAccountReset("RE_PROVISION_NEEDED");
                return;
            }

            if (isCallFromSam) {
                handleTos(asResult);
            }
        }
    }

    private void createAndExecuteSncConfigTask(IAuthInterface authResult) {
        new SncConfigTask(log,
                          looperUtils,
                          atpHelper,
                          context,
                          new SncConfigDownLoadCallBackImpl(authResult),
                          nabUtil)
                .execute();
    }

    private void setResponseCallback(IAuthInterface responseCallback) {
        if (responseCallback != null) {
            log.info(TAG, "getToken responseCallback returning failure :  RE_PROVISION_NEEDED case");
            responseCallback.failure(37);
        }
    }

    private void handleTos(OperationResult asResult) {
        log.verboseFormat(TAG,  "isCallFromSam:  check if terms accepted");
        boolean hasAcceptedTOS = AccountSummaryUtils.hasUserEvent(asResult.getExtras());
        if (!hasAcceptedTOS) {
            log.verboseFormat(TAG,  "terms not accepted!");
            // Invoke Terms of service screen
            nabUtil.launchTermsOfServiceUpdate(context, handler);
        }
    }

    /**
     * Protected wrapper around the static parser, giving subclasses a point to replace the
     * parsing.
     */
    protected SignUpObject parseSignUpGetAccountSummaryResponse(HashMap<String, Object> extras) {
        return SignUpObject.parseSignUpGetAccountSummaryResponse(context, extras);
    }

    /**
     * Non-static so it can reach the outer log and TAG; its own field named log holds the
     * IAuthInterface, which is why the outer logger is reached through
     * AccountSummaryResultHandler.this.
     */
    class SncConfigDownLoadCallBackImpl implements SncConfigDownloadCallBack {
        IAuthInterface log;

        SncConfigDownLoadCallBackImpl(IAuthInterface log) {
            this.log = log;
        }

        @Override
        public void sncConfigDownloadSuccess(Exception sncConfigTaskException) {
            // Only an AtpHelper.AuthResult callback is answered; any other IAuthInterface receives
            // neither success nor failure.
            if (log instanceof AtpHelper.AuthResult) {
                if (sncConfigTaskException == null) {
                    AccountSummaryResultHandler.this.log.verboseFormat(TAG, "SNC Config succes , calling back");
                    log.success();
                } else {
                    AccountSummaryResultHandler.this.log.verboseFormat(TAG, "SNC Config failure , calling back");
                    // Any exception from the task maps to failure code 7.
                    log.failure(7);
                }
            }
        }
    }
}
