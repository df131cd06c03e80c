/*
 * Sends ACRA crash reports as a JSON POST to the address supplied by ACRAUtils. Sending is skipped
 * with only a log line when credentials are not set yet or when the ACRA configuration turns off
 * SSL certificate validation. Otherwise it builds an HttpRequest with timeouts and retry count
 * taken from the ACRA configuration, adds cache, version, device and credential headers to any
 * configured headers, and posts the report. I/O and JSON failures are rethrown as
 * ReportSenderException.
 */
package com.bridato.syncdrive.android.ui.util;

import android.net.Uri;

import com.minonia.android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.HttpRequest;
import org.acra.util.JSONReportBuilder;

@Singleton
public class ACRAHttpSender implements ReportSender {
    /**
     * Address of the latest send attempt, read only to build the failure message.
     */
    private Uri reportUri;
    private final Log log;
    private final ACRAUtils acraUtils;

    @Inject
    public ACRAHttpSender(Log log, ACRAUtils acraUtils) {
        this.log = log;
        this.acraUtils = acraUtils;
    }

    @Override
    // Report Crash to the ACRA Server.
    public final void send(CrashReportData report) throws ReportSenderException {
        // Checked before any network work, since without credentials the token and LCID header
        // values would still be null.
        if (!this.acraUtils.isCredentialsSet()) {
            this.log.verboseFormat(ACRA.LOG_TAG, "ACRA: AuthToken and LCID is not initializes, so aborting" +
                            " the report");
            return;
        }
        if (ACRA.getConfig().disableSSLCertValidation()) {
            this.log.verboseFormat(ACRA.LOG_TAG, "ACRA: In Configuration, SSL Certification Validation is " +
                            "turned off. Please turn it ON");
            return;
        }
        try {
            Uri reportUrl = Uri.parse(this.acraUtils.getReportUrl());
            this.reportUri = reportUrl;
            // The configured formUri is used only when the parsed Uri is null.
            URL reportUrlAsUrl = (reportUrl == null ? new URL(ACRA.getConfig().formUri())
                    : new URL(reportUrl.toString()));
            this.log.verboseFormat(ACRA.LOG_TAG, "Connect to " + reportUrlAsUrl);
            HttpRequest request = new HttpRequest();
            request.setConnectionTimeOut(ACRA.getConfig().connectionTimeout());
            request.setSocketTimeOut(ACRA.getConfig().socketTimeout());
            request.setMaxNrRetries(ACRA.getConfig().maxNumberOfRequestRetries());
            Map<String, String> headers = ACRA.getConfig().getHttpHeaders();
            if (headers == null) {
                headers = new HashMap<>();
            }
            // These fixed entries replace any configured headers with the same names.
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-store");
            headers.put("User-Agent", "ACRA/1 (Android)");
            headers.put("X-API-Version", "1");
            headers.put("X-Client-Platform", this.acraUtils.getDeviceType());
            headers.put("X-Client-Identifier", this.acraUtils.getDeviceInfo());
            headers.put("X-API-TOKEN", this.acraUtils.getAuthToken());
            headers.put("X-API-LCID", this.acraUtils.getLcid());
            request.setHeaders(headers);
            // toJSON can throw JSONReportException, which the catch below wraps together with I/O
            // errors.
            String jsonReport = report.toJSON().toString();
            request.send(reportUrlAsUrl, HttpSender.Method.POST, jsonReport, HttpSender.Type.JSON);
        } catch (IOException | JSONReportBuilder.JSONReportException e) {
            throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType() + " report via Http " +
                    "POST to " + this.reportUri, e);
        }
    }
}
