package com.torsavio.dsp.framework;

/**
 * A simple version of the OSGI bundle activator.
 */

public interface BundleActivator {

    /**
     * As part of starting a bundle, its activator's <code>start</code> method is called. The
     * <code>start</code> method must return at some point, it should run in the background if there
     * is a need for waiting.
     *
     * @param bc the context for this bundle that was setup at startup
     */
    public void start(BundleContext bc) throws Exception;



    /**
     * Called when the bundle stops; nothing to do unless the activator holds resources.
     */
    default void stop(BundleContext bc) throws Exception {
    }
}
