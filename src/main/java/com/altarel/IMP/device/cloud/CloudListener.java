package com.altarel.IMP.device.cloud;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface CloudListener
{
}
