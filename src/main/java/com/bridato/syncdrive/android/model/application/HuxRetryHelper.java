/*
 * Callback contract for retrying an operation chosen by an integer type.
 */
package com.bridato.syncdrive.android.model.application;

public interface HuxRetryHelper {

    void retry(int retryType);

}
