/*
 * Names the stream format sent to the receiver by numeric code (1 HLS, 2 progressive download) and
 * by wire name. Both lookups fall back to UNKNOWN for anything else.
 */
package com.altarel.IMP.chromecast;

public enum ChromeDeliveryType {
	UNKNOWN(-1, "unknown"), HLS(1, "hls"), PROGRESSIVE_DOWNLOAD(2, "progressive_download");

	private int mCode;
	private String mName;

	private ChromeDeliveryType(int code, String name) {
		mCode = code;
		mName = name;
	}

	public static ChromeDeliveryType fromCode(int code) {
		ChromeDeliveryType result = UNKNOWN;
		switch (code) {
			case 1:
				result = HLS;
				break;
			case 2:
				result = PROGRESSIVE_DOWNLOAD;
				break;
			default:
		}

		return result;
	}

	public static ChromeDeliveryType fromName(String name) {
		ChromeDeliveryType res = UNKNOWN;
		if ("hls".equals(name)) {
			res = HLS;
		} else if ("progressive_download".equals(name)) {
			res = PROGRESSIVE_DOWNLOAD;
		}
		return res;
	}

	public static String mimeTypeForCode(int code) {
		// Any code other than 1 yields video/mp4, the same as code 2.
		String mime = "video/mp4";
		switch (code) {
			case 1:
				mime = "application/x-mpegurl";
				break;
			case 2:
				mime = "video/mp4";
				break;
			default:
		}

		return mime;
	}
}
