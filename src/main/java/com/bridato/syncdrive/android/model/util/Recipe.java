/*
 * Serializable value object. Name and MIME type are set in the constructor, while width and height
 * are optional and stay null until their setters are called.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.Serializable;

public class Recipe implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized instances be read back after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -2428921544148981092L;
	
	private String mName;
	private String mMimeType;
	private Integer mWidth;
	private Integer mHeight;

	public Recipe(String aName, String aMimeType) {
		mName = aName;
		mMimeType = aMimeType;
	}

	public String getName() {
		return mName;
	}

	public String getMimeType() {
		return mMimeType;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("name = ").append(mName).append(",");
		builder.append("mimeType = ").append(mMimeType).append(",");
		// Size fields appear only when set, e.g. "name = thumb,mimeType = image/jpeg,width = 100,"
		// including the trailing comma.
		if (mWidth != null) {
			builder.append("width = ").append(mWidth).append(",");
		}
		if (mHeight != null) {
			builder.append("height = ").append(mHeight).append(",");
		}

		return builder.toString();
	}

	public Integer getWidth() {
		return mWidth;
	}

	public void setWidth(Integer aWidth) {
		mWidth = aWidth;
	}

	public Integer getHeight() {
		return mHeight;
	}

	public void setHeight(Integer aHeight) {
		mHeight = aHeight;
	}
}
