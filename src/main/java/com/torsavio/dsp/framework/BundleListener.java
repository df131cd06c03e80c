package com.torsavio.dsp.framework;

/**
 * Receives the framework's bundle life cycle events (type 2: the framework has started).
 */
public interface BundleListener {

    void bundleEvent(int type, Bundle bundle, Throwable error);
}
