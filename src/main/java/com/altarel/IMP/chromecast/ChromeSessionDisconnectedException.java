/*
 * Checked exception, with no message or fields, signalling a disconnected cast session.
 */
package com.altarel.IMP.chromecast;

public class ChromeSessionDisconnectedException extends Exception {
	private static final long serialVersionUID = 3477826397763358781L;
}
