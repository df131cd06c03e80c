package com.bridato.syncdrive.android.model.nab.callback;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.Map;

/**
 * Told how one contacts-service call ended: its operation code and result map, or the
 * NabException it failed with.
 */
public interface NabCallback {

    void onNabCallSuccess(int operation, Map<String, Object> result);

    void onNabCallFail(NabException exception);
}
