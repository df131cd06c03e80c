package com.altarel.IMP.device;

/**
 * Carries a message type and title alongside the message. Both are stored exactly as given.
 */
public class DeviceException extends Exception {

	/**
	 * UID for this serializable class
	 */
	private static final long serialVersionUID = -6899135491846828247L;

	private int mMessageType;
	private String mMessageTitle;

	public DeviceException(int messageType, String messageTitle, String message) {
		super(message);
		mMessageType = messageType;
		mMessageTitle = messageTitle;
	}

	/** the HTTP status the server answered with, 0 when the error did not come from one */
	private int mStatusCode;

	public int getStatusCode() {
		return mStatusCode;
	}

	public DeviceException withStatusCode(int statusCode) {
		mStatusCode = statusCode;
		return this;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public String getMessageTitle() {
		return mMessageTitle;
	}
}
