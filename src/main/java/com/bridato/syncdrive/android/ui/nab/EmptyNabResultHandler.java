package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;

import java.util.Map;

/**
 * The handler of a contacts service call whose outcome nobody waits for (fire and forget): the
 * result and the failure are both dropped.
 */
public class EmptyNabResultHandler implements NabResultHandler {

    @Override
    public void onNabCallSuccess(int operation, Map<String, Object> result) {
    }

    @Override
    public void onNabCallFail(NabException exception) {
    }
}
