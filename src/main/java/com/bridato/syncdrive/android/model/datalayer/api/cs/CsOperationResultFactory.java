/*
 * Hands out a new CsOperationResult on each static call; the injectable constructor only lets the
 * class be bound as a singleton.
 */
package com.bridato.syncdrive.android.model.datalayer.api.cs;

import com.bridato.syncdrive.android.model.cs.CsOperationResult;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CsOperationResultFactory {

    @Inject
    public CsOperationResultFactory() {
    }

    public static CsOperationResult createOperationResult() {
        return new CsOperationResult();
    }
}
