package com.altarel.IMP.chromecast;

/**
 * Message kinds: speed test start, speed test done and token renewal request.
 */
public enum MessageType {
	SPEED_TEST_START,
	SPEED_TEST_DONE,
	TOKEN_REQUEST_RENEW,
}
