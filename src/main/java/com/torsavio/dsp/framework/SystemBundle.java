package com.torsavio.dsp.framework;

import java.util.Hashtable;

/**
 * System bundle of the OSGI type framework.
 *
 */
public interface SystemBundle extends Bundle {


    /**
     * Header values are typed Object, so values of any kind may be stored.
     */
    void setHeaders(Hashtable<String, Object> systemBundleHeaders);
}
