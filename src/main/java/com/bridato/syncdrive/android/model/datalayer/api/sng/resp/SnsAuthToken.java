package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

/**
 * The result of a successful authentication, handed back by AuthenticationManager.getAuthToken.
 * The tokens themselves are kept in AuthenticationStorage; callers only test it against null.
 */
public class SnsAuthToken {
}
