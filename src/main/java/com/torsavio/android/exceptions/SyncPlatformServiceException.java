/*
 * Carries an integer error code alongside the reason, status code and cause given to F1Exception.
 * AbstractHandler.handleEvent reads that code and stores it as the parent event's resultCode.
 */
package com.torsavio.android.exceptions;

import com.torsavio.syncml.sdk.F1Exception;

import java.util.Hashtable;

public class SyncPlatformServiceException extends F1Exception
{
    private static final long serialVersionUID = 1L;
    private int fErrorCode;
    private Hashtable<String, Object> exceptionProperties;

    /**
     * Sets only the error code and passes no reason, status or cause to the superclass.
     */
    public SyncPlatformServiceException(int errorCode)
    {
        fErrorCode = errorCode;
    }

    public SyncPlatformServiceException(int errorCode, String reason)
    {
        // Chains with status code 0; the next constructor adds a null cause.
        this(errorCode, reason, 0);
    }

    public SyncPlatformServiceException(int errorCode, String reason, int statusCode)
    {
        this(errorCode, reason, statusCode, null);
    }

    public SyncPlatformServiceException(int errorCode, String reason, int statusCode, Throwable e)
    {
        super(reason, e, statusCode);
        fErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return fErrorCode;
    }

    @Override
    protected String getName()
    {
        return "SyncplatformServiceException";
    }

    /**
     * When this is not null, AbstractHandler.handleException uses this table as the parent's
     * attributes and adds "exception" and "resultCode" to it.
     */
    public Hashtable<String, Object> getExceptionProperties()
    {
        return exceptionProperties;
    }
}
