package com.torsavio.android.dsp.sysinfo;

import android.content.Context;
import android.content.res.AssetManager;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.InputStream;
import java.util.Properties;

/**
 * An implementation of the SystemInfo Service that uses a platform specific
 * <code>system.properties</code> asset to load the information about the system
 * in which the application is running.
 * 
 */
public class AndroidAssetsSystemInfo implements BundleActivator, SystemInfo {

    /**
     * The system properties.
     */
    private Properties properties;

    /**
     * This file contains the android specific information about the platform
     * in which the application is running.
     */
    private static final String SYSTEM_PROPERTIES_FILE = "system.properties";

    /**
     * Returns null for unknown keys, and throws NullPointerException if start has not run.
     */
    @Override
    public final String getProperty(final String key) {
        return properties.getProperty(key);
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        Context appContext = (Context) context.getService(Context.class.getName());
        AssetManager assetManager = appContext.getResources().getAssets();
        // Throws if system.properties is not packaged, so start fails before properties is set.
        InputStream propertiesStream = assetManager.open(SYSTEM_PROPERTIES_FILE);

        try {
            properties = new Properties();
            properties.load(propertiesStream);
        } finally {
            propertiesStream.close();
        }
    }
}
