/*
 * Forwards to the ACRA crash-reporting library: init sets it up for the given Application, and
 * getErrorReporter returns the reporter it holds.
 */
package com.minonia.mockable.org.acra;

import android.app.Application;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.acra.ErrorReporter;

@Singleton
public class ACRA {
    @Inject
    public ACRA() {
    }

    public static void init(Application application) {
        org.acra.ACRA.init(application);
    }

    public static ErrorReporter getErrorReporter() {
        return org.acra.ACRA.getErrorReporter();
    }
}
