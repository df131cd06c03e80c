package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.Map;

/**
 * Told how a call to the contacts service (NabSyncServiceHandler) ended: its operation code and
 * result map, or the NabException it failed with.
 */
public interface NabResultHandler {

    void onNabCallSuccess(int operation, Map<String, Object> result);

    void onNabCallFail(NabException exception);
}
