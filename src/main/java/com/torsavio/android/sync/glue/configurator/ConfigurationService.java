/*
 * Supplies the sync engine's configuration and device details from one bundle. Start stores the
 * bundle context, and every later lookup goes through it, either fetching a registered service by
 * interface name or reading a named string property. Service getters return null when no matching
 * service is registered. The codec factory accepts only version 2, and the message size falls back
 * to 50000 when unset.
 */
package com.torsavio.android.sync.glue.configurator;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

/**
*
*	The service bundle implementation for DSP's Configuration 
*
*/
public class ConfigurationService implements BundleActivator, Configuration,
		DeviceInformation {
	private static final int MAX_MESSAGE_SIZE = 50000;
	private BundleContext bundleContext;
	private int fMaxMsgSize;

	@Override
	public DatabaseFactory getDatabaseFactory() {
		// Dereferences bundleContext without a check, so this method, getDeviceInfo and the
		// property getters throw NullPointerException if called before start. getSettings and
		// getTransport return null in that case instead.
		ServiceReference serviceRef = bundleContext
				.getServiceReference(DatabaseFactory.class.getName());
		return serviceRef != null ? (DatabaseFactory) serviceRef.getService()
				: null;
	}

	@Override
	public DeviceInformation getDeviceInfo() {
		// Returns whichever DeviceInformation service is registered, which need not be this
		// instance.
		ServiceReference serviceRef = bundleContext
				.getServiceReference(DeviceInformation.class.getName());
		return serviceRef != null ? (DeviceInformation) serviceRef.getService()
				: null;
	}

	@Override
	public ProtocolCodecFactory getProtocolCodecFactory() {
		// A new anonymous factory is built on every call, and each createCodec call builds a fresh
		// SyncML 1.2 factory to look up the codec named by the string argument.
		return new ProtocolCodecFactory() {
			@Override
			public final ProtocolCodec createCodec(String s, int i)
					throws ConfigurationException {
				// only SyncML 1.2 is supported
				if (2 != i)
					throw new ConfigurationException(
							"Unsupported SyncML version");
				else
					return (new ProtocolCodecFactorySyncML12()).getCodec(s);
			}

		};
	}

	@Override
	public SettingsStorage getSettings() {
		if (this.bundleContext != null) {
			ServiceReference service_reference = bundleContext
					.getServiceReference(SettingsStorage.class.getName());

			if (service_reference != null)
				return (SettingsStorage) service_reference.getService();
		}
		return null;
	}

	@Override
	public NabTransport getTransport() {
		if (bundleContext != null) {
			ServiceReference service_reference = bundleContext
					.getServiceReference(NabTransport.class.getName());
			if (service_reference != null)
				return (NabTransport) service_reference.getService();
		}
		return null;
	}

	@Override
	public String getDeviceId() {
		return bundleContext.getProperty("device_id");
	}

	@Override
	public String getDeviceType() {
		return bundleContext.getProperty("device_type");
	}

	@Override
	public String getHardwareVersion() {
		return bundleContext.getProperty("device_hardware_version");
	}

	@Override
	public String getManufacturer() {
		return bundleContext.getProperty("device_manufacturer");
	}

	@Override
	public int getMaxMsgSize() {
		// Zero means unset, so setMaxMsgSize(0) restores the 50000 default, while any nonzero
		// value, including a negative one, is returned unchanged.
		if (fMaxMsgSize == 0)
			return 50000;
		return fMaxMsgSize;
	}

	@Override
	public void setMaxMsgSize(int i) {
		fMaxMsgSize = i;
	}

	@Override
	public String getPlatformVersion() {
		return bundleContext.getProperty("platfrom_version");
	}

	@Override
	public String getAndroidDeviceModel() {
		return bundleContext.getProperty("android_device_model");
	}

	@Override
	public String getModel() {
		return bundleContext.getProperty("syncplatform_device_model");
	}

	@Override
	public String getSoftwareVersion() {
		return bundleContext.getProperty("syncplatform_device_software_version");
	}

	@Override
	public boolean isUTCSupported() {
		return true;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		this.bundleContext = bundleContext;
	}

	/**
	 * Stop leaves bundleContext in place, so lookups still go through it after the bundle stops.
	 */
	public void stop(BundleContext bundlecontext) throws Exception {
	}

	@Override
	public String getUUID() {
		return bundleContext.getProperty("UUID");
	}

	@Override
	public String getMergedOrGEDInfo() {
		// The tablet check runs first, so a tablet reports ":MERGED" even when the GED flag is
		// set, and a device that is neither yields an empty string.
		if (GlobalPrefs.isTablet(this.bundleContext))
			return ":" + "MERGED";
		else if (isDeviceGED())
			return getGEDAccountName();
		else
			return "";
	}

	private boolean isDeviceGED() {

		// The flag defaults to false when the session holds no "is_Device_GED" value.
		return ((SessionManager) bundleContext.getService(SessionManager.class
				.getName())).getBoolean("is_Device_GED", false);
	}
	
	private String getGEDAccountName(){
		// A missing account name leaves just ":" as the result.
		return ":"
				+ ((SessionManager) bundleContext
						.getService(SessionManager.class.getName())).getString(
						"ged_Account_Name", "");
	}
}
