/*
 * Pairs an optional error with the result value of one cloud call.
 */
package com.altarel.IMP.device.cloud;

public class CloudResult {

	public Exception error;
	public Object value;
	
	public CloudResult(Exception error, Object value) {
		this.error = error;
		this.value = value;
	}
	
}
