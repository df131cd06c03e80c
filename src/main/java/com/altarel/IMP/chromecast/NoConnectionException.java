package com.altarel.IMP.chromecast;

/**
 * Checked exception, with no message or fields, signalling that no connection exists.
 */
public class NoConnectionException extends Exception {
	private static final long serialVersionUID = 7994264019490130633L;
}
