package com.torsavio.dsp.service.io.http;

/**
 * HttpConnection platform service interface.
 */

public interface HttpConnection {
}
