/*
 * Bundle activator that keeps the BundleContext given to start. It answers property lookups by
 * fetching the SessionManager service through that context on each call.
 */
package com.torsavio.android;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 *    Bundle activator that exposes the stored session values as system info.
 *
 */
public class Session implements BundleActivator, SystemInfo {

    protected BundleContext context;
    @Override
    public final String getProperty(final String key) {
        // context is null until start has run, so calling getProperty before that throws a
        // NullPointerException.
        SessionManager sessionManager = (SessionManager) context.getService(SessionManager.class.getName());
        Object value = sessionManager.getString(key, null);
        // A key that is not stored gives null rather than an empty string.
        return value == null?null:value.toString();
    }

    @Override
    public void start(final BundleContext pContext) throws Exception
    {
        this.context = pContext;
    }

}
