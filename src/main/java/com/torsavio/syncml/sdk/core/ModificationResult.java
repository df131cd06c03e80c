/*
 * Holds the outcome of one server command applied to a local item: its status code and, where
 * known, the remote id.
 */
package com.torsavio.syncml.sdk.core;

public class ModificationResult
{
    private int statusCode;
    private String remoteId;

    public final int getStatusCode()
    {
        return statusCode;
    }

    public final void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * Only 200 and 201 count; the default code 0 counts as failure.
     */
    public final boolean isSuccess()
    {
        return ((200 == statusCode) || (201 == statusCode));
    }

    public final String getRemoteId()
    {
        return remoteId;
    }

    public final void setRemoteId(String remoteId)
    {
        this.remoteId = remoteId;
    }
}
