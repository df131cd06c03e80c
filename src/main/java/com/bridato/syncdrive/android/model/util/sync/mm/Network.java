package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Whether the message backup may use the network that is up now (the server store checks it before
 * every attempt that does not run on mobile data by permission).
 */
public interface Network {

    boolean isNetworkAllowed();
}
