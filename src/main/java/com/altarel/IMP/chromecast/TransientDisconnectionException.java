package com.altarel.IMP.chromecast;

/**
 * Checked exception, with no message or fields, signalling a temporary disconnection.
 */
public class TransientDisconnectionException extends Exception {
	private static final long serialVersionUID = -7926123765961783264L;
}
