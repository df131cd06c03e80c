package com.bridato.syncdrive.android.model.application;

/**
 * Told when the signed-in account's lcid (the cloud user id) has changed.
 */
public interface LcidChangeListener {

    void onLcidChanged();
}
