package com.minonia.cloud.sdk;

/**
 * The cloud service other apps bind to (action com.minonia.cloudinterface.START, which
 * CloudCommunicationService binds) and talk to by messages.
 */
public interface CloudInterface {
}
