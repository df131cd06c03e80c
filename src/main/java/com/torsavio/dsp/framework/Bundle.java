package com.torsavio.dsp.framework;

/**
 * A reduced version of the OSGI Bundle. Note: This implementation does NOT
 * implement any of the following methods:
 *
 * <p> Version getVersion() Object getSignerCertificates(int signersType)
 * Vector getResources(String path) Enumeration findEntries(String path, String
 * filePattern, boolean recurse) URL getResource(String name)
 */
public interface Bundle {

    public BundleContext getContext();

    /**
     * stop may throw any checked exception, so callers must handle Exception.
     */
    public void stop() throws Exception;
}
