package com.bridato.syncdrive.android.model.appenrich.http;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.appenrich.GlobalInfo;
import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;

/**
 * Posts the app's feedback and device information to the app-enrichment service, as one JSON
 * object each, with the installation, user and session they come from. The service's address is
 * not part of the app: it is the debug property "appenrichUrl"; without it nothing is sent and
 * the caller keeps the feedback to send again.
 */
public class AppenrichHttpClient {

    private static final String TAG = "AppenrichHttpClient";

    private final GlobalInfo globalInfo;
    private final DebugProperties debugProperties;
    private final Log log;

    @Inject
    public AppenrichHttpClient(GlobalInfo globalInfo, DebugProperties debugProperties, Log log) {
        this.globalInfo = globalInfo;
        this.debugProperties = debugProperties;
        this.log = log;
    }

    /** @return whether the service took the feedback */
    public boolean sendFeedback(String comment, long time) throws IOException, JSONException {
        JSONObject body = newBody("feedback", time);
        body.put("comment", comment);
        return post(body);
    }

    /** @return whether the service took the device's information */
    public boolean sendDeviceInfo(boolean enabled) throws IOException, JSONException {
        JSONObject body = newBody("deviceInfo", DateUtils.currentTime());
        body.put("enabled", enabled);
        body.put("deviceType", globalInfo.getDeviceType());
        body.put("deviceName", globalInfo.getDeviceName());
        body.put("packageName", globalInfo.getPackageName());
        body.put("versionName", globalInfo.getVersionName());
        return post(body);
    }

    private JSONObject newBody(String kind, long time) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("apiKey", globalInfo.getApiKey());
        body.put("installationId", globalInfo.getInstallationId());
        body.put("userId", globalInfo.getUserId());
        body.put("sessionId", globalInfo.getSessionId());
        body.put("clientId", globalInfo.getClientId());
        body.put("time", time);
        return body;
    }

    private boolean post(JSONObject body) throws IOException {
        String address = debugProperties.getString("appenrichUrl", null);
        if (TextUtils.isEmpty(address)) {
            log.debug(TAG, "no app-enrichment service configured");
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            log.debug(TAG, "posted " + body.optString("kind") + ": " + code);
            return 200 <= code && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
