/*
 * Reads device and activation values once from a SessionManager when the object is constructed.
 * The nab token is decrypted through the supplied Encryption. After that the values are served
 * through getters. Only getNabToken changes state after construction.
 */
package com.torsavio.android;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.syncml.sdk.utils.Encryption;

/**
 * This class is used for storing device properties and other activation related data.
 * 
 * 
 */
public class DeviceProperties {

	private String appId;
	private String clientKey;

	private String platform;
	private String deviceId;
	private String deviceModel;
	private String deviceName;
	private String softwareVersion;
	private String baseModel;
	private String platformVersion;
	private String nabToken;
	private String phoneNumber;
	private boolean tablet;
	private String authType;

    private String accountName;


    /**
	 * Class Constructor
	 * 
	 * @param sessionManager
	 *            - session manager class to retrieve activation data
	 * @param clientKey
	 *            - client key
	 * @param encryption
	 *            - encryption object to encrypt/decrypt stored data
	 */
	public DeviceProperties(SessionManager sessionManager, String clientKey, Encryption encryption) {
		// With a null sessionManager every field except clientKey stays at its default: null, or
		// false for tablet. In that case authType is null rather than "".
		if (sessionManager != null) {
			platform = sessionManager.getString("platform", null);
			deviceModel = sessionManager.getString("syncplatform_device_model", null);
			deviceName = sessionManager.getString("device_name", null);
			softwareVersion = sessionManager.getString("syncplatform_device_software_version", null);
			baseModel = sessionManager.getString("syncplatform_device_base_model", null);
			deviceId = sessionManager.getString("device_id", null);
			appId = sessionManager.getString("X-SNCR-APP-ID", null);
			platformVersion = sessionManager.getString("platfrom_version", null);
			// The tablet flag is false when the key is absent.
			tablet = sessionManager.getBoolean("device_tablet_type", false);
			phoneNumber = sessionManager.getString("phoneNumber", null);
			// encryption is only dereferenced here. It may therefore be null only when
			// sessionManager is also null.
			nabToken = encryption.decrypt(sessionManager.getString("nabToken", null));
			// Unlike the other strings, authType defaults to an empty string when the key is
			// missing.
			authType = sessionManager.getString("authType", "");
            accountName = sessionManager.getString("ged_Account_Name", null);
		}

		this.clientKey = clientKey;
	}

	public final String getPlatform() {
		return platform;
	}

	public final String getDeviceModel() {
		return deviceModel;
	}

	public final String getDeviceName() {
		return deviceName;
	}

	public final String getSoftwareVersion() {
		return softwareVersion;
	}

	public final String getBaseModel() {
		return baseModel;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getPlatformVersion() {
		return platformVersion;
	}

	public final boolean isTablet() {
		return tablet;
	}

	/**
	 * Return the device type.
	 * 
	 * @return device type
	 */
	public static String getDeviceType() {
		// This is static and always returns "HANDSET", whatever the stored tablet flag says.
		return "HANDSET";
	}

	public final String getNabToken() {
		// A null or empty token is replaced by a fixed placeholder, and the placeholder is stored
		// in the field. This call and every later one therefore never return null or an empty
		// string.
		if (nabToken == null || nabToken.isEmpty()) {
			nabToken = "DummyNabToken";
		}
		return nabToken;
	}

	public final String getClientKey() {
		return clientKey;
	}

	public final String getAuthType() {
		return authType;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

    public final String getAccountName() {
        return accountName;
    }
}
