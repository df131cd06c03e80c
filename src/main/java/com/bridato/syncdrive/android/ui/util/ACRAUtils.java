/*
 * Holds the state that crash reporting needs: report server base address, credentials, device
 * description and a per-installation identifier. Callers fill in credentials with setCredentials
 * and device fields with initDeviceInfo; until then those getters return null and isCredentialsSet
 * stays false. The installation identifier is a random UUID written once to a file in the app's
 * files directory and cached in memory after the first read.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.os.Build;

import com.bridato.syncdrive.android.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.acra.ACRA;
import org.acra.ErrorReporter;

@Singleton
public class ACRAUtils {
    /**
     * Base address without the path suffix; getReportUrl appends it.
     */
    private String reportUrl;
    private String authToken;
    private String lcid;
    private String deviceType;
    private String deviceInfo;

    // Unique identifier of a Installation of the App.
    private String installationId;
    /**
     * Becomes true on the first setCredentials call and is never reset, even if null values were
     * passed.
     */
    private boolean credentialsSet;

    @Inject
    public ACRAUtils() {
        super();
    }

    // Reports an uncaught exception through ACRA, marked as logged.
    public static void handleUncaughtException(final Thread thread,
                                               final Throwable exception) {
        // putCustomData runs first so the report built by uncaughtException includes this entry.
        final ErrorReporter errorReporter = ACRA.getErrorReporter();
        errorReporter.putCustomData("logger", String.valueOf(true));
        errorReporter.uncaughtException(thread, exception);
        return;
    }

    //Get the Report Url.
    public final String getReportUrl() {
        // A null or empty base falls back to the built-in server; in both cases "/err" is
        // appended, so a base of "/srv" yields "/srv/err".
        return ((this.reportUrl == null || this.reportUrl.length() <= 0) ? ("https://203.0.113.10:8080"
                + "/acra-server" + "/err")
                : (this.reportUrl + "/err"));
    }

    //Set the Report Url.
    public final void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    // Information of Device.
    public final void initDeviceInfo(Context context) {
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            this.deviceType = "TABLET";
        } else {
            this.deviceType = "HANDSET";
        }
        this.deviceInfo = Build.MANUFACTURER + "/";
        // The part after the slash falls back from MODEL to DEVICE to PRODUCT, taking the first
        // that is non-null and non-empty (PRODUCT is used as is); manufacturer "M" with empty
        // MODEL and DEVICE "d1" gives "M/d1".
        this.deviceInfo = this.deviceInfo
                + ((Build.MODEL != null && !Build.MODEL.isEmpty()) ? Build.MODEL : ((Build.DEVICE != null) && !(Build.DEVICE.isEmpty()))
                        ? Build.DEVICE : Build.PRODUCT);
    }

    // Credentials, AuthToken and LCID.
    public final void setCredentials(String authToken, String lcid){
        this.authToken = authToken;
        this.lcid = lcid;
        this.credentialsSet = true;
    }
    public final boolean isCredentialsSet() {
        return credentialsSet;
    }
    protected final String getAuthToken() {
        return this.authToken;
    }
    protected final String getLcid() {
        return this.lcid;
    }

    // Obtains the Installation ID, creating and storing it on first use.
    public final synchronized String getInstallationId(Context context) {
        // Together with synchronized, this check makes concurrent first calls create and read the
        // file only once per instance.
        if (this.installationId == null) {
            File installation = new File(context.getFilesDir(), "ACRA");
            try {
                // The file is written only when absent, so the same identifier is read back on
                // every later run.
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                this.installationId = new String(bytes);
            } catch (Exception e) {
                // Any failure is rethrown unchecked and leaves installationId null, so the next
                // call tries again.
                throw new RuntimeException(e);
            }
        }
        return this.installationId;
    }

    public final String getDeviceType() {
        return this.deviceType;
    }

    public final String getDeviceInfo() {
        return this.deviceInfo;
    }
}
