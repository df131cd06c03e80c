/*
 * Singleton holding values that identify the app, device and user. API key, installation id,
 * package, version, device type and device name are fixed when it is built. User, session and
 * client ids are set later through Appenrich. Because one instance is shared, a setter's change is
 * seen by every reader.
 */
package com.bridato.syncdrive.android.model.appenrich;

import android.content.Context;
import android.os.Build;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.appenrich.utils.Utilities;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class GlobalInfo {
	private String apiKey;
	private String installationId;
	private String packageName;
	private String versionName;
	/**
	 * Null until set. Appenrich compares an incoming id against this to decide whether a login is
	 * new.
	 */
	private String userId;
	private String sessionId;
	private String clientId;
	private String deviceType;
	private String deviceName;

	private boolean initialized;


	@Inject
	public GlobalInfo(Context context,
					  @Named("appenrichApiKey") String apiKey,
					  Installation installation,
					  Utilities utils) {
		this.apiKey = apiKey;
		this.packageName = utils.getPackageName();
		this.versionName = utils.getVersion();
		// On first run this may create the installation file, and it throws RuntimeException if
		// creating or reading the file fails.
		this.installationId = installation.getInstallationId();
		// A true boolean resource yields TABLET, false yields HANDSET.
		this.deviceType = context.getResources().getBoolean(R.bool.g) ? "TABLET" : "HANDSET";

		// Builds manufacturer/name from the first non-empty of model, device, then product. For
		// example, manufacturer Acme with an empty model and device x1 gives Acme/x1.
		String deviceId = Build.MANUFACTURER + "/";

		// Falls back from model to device to product name
		if(Build.MODEL != null && !Build.MODEL.isEmpty()) {
			deviceId += Build.MODEL;
		} else if(Build.DEVICE != null && !Build.DEVICE.isEmpty()) {
			deviceId += Build.DEVICE;
		} else {
			deviceId += Build.PRODUCT;
		}

		this.deviceName = deviceId;
		this.initialized = true;
	}

	public final String getApiKey() {
		return apiKey;
	}

	public final String getInstallationId() {
		return installationId;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

    public final String getSessionId() {
        return sessionId;
    }

	public final String getUserId() {
		return this.userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getClientId() {
		return clientId;
	}

	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public final String getDeviceType() {
		return deviceType;
	}

	public final String getDeviceName() {
		return deviceName;
	}
}
