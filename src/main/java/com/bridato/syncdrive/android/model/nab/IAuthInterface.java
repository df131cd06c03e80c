package com.bridato.syncdrive.android.model.nab;

/**
 * Told how a contacts-account sign-in or token request ended.
 */
public interface IAuthInterface {

    void success();

    void failure(int errorCode);
}
