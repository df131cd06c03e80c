package com.bridato.syncdrive.android.model.transport;

public class AllowedNetworks {
    public interface Callback {
        boolean isNetworkPermitted();
    }

    // Which networks to allow, one bit per network type. By default all networks are allowed.
    protected int allowedNetworks = 0xffffffff;

    // Networks which will use the callback function for verification. By default not using callback.
    protected int callbackNetworks = 0;

    /**
     * Replaces both masks together. Bit n of each mask stands for network type n, tested as 1 <<
     * type.
     */
    protected void setAllowedNetworks(final int allowed, final int callback) {
        allowedNetworks = allowed;
        callbackNetworks = callback;
    }
}
