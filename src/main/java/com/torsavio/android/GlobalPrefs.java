/*
 * Static helpers that read the tablet flag through a SessionManager, which is created or looked up
 * on first use and then cached.
 */
package com.torsavio.android;

import android.content.Context;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.dsp.framework.BundleContext;

/**
 * Class to provide access to static preference methods
 */
public final class GlobalPrefs {

    /**
     * Both overloads share this field. Whichever runs first decides the manager. Later calls to
     * either overload reuse it and ignore their own context argument.
     */
    private static SessionManager sessionManager;
	/**
	 * Constructor is private; only the static methods are used
	 */
	private GlobalPrefs() {
		
	}
    
    public static boolean isTablet(final BundleContext context) {
    	if (sessionManager == null) {
			sessionManager = (SessionManager) context.getService(SessionManager.class.getName());
    	}
    	return sessionManager.getBoolean("device_tablet_type", false);
    }

	public static boolean isTablet(Context context) {
		if (sessionManager == null) {
			sessionManager = new SessionManagerImpl(context);
		}
		return sessionManager.getBoolean("device_tablet_type",false);
	}
}
