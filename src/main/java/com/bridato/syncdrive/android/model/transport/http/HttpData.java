/*
 * Holds the parts shared by requests and responses: an ordered list of header-like name/value
 * elements, free-form extra strings, the names of removed headers, and a status code and text. The
 * getters return the live lists, so a caller that changes a returned list changes this object.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpData {

	private final Converter converter;
	private List<HttpElement> elements = new ArrayList<HttpElement>();
	private List<String> extras = new ArrayList<String>();
	private List<String> removedHeaders = new ArrayList<String>();
	private int statusCode;
	private String statusText = "";

	protected HttpData(Converter converter) {
		this.converter = converter;
	}

	public final List<HttpElement> getElements() {
		return elements;
	}

	public final void addElement(String key, String value) {
		elements.add(new HttpElement(key, value));
	}

    /**
     * Drops the elements of that name and keeps the name, so that a header the transport adds by
     * itself is left out of the request too.
     */
    public final void removeHeader(String name) {
        // Walking backwards keeps the indices of elements not yet visited valid while removing.
        // Names match case-insensitively, so removing "accept" also drops "Accept".
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase(elements.get(i).getName())) {
                elements.remove(i);
            }
        }
        // The name is recorded even when no element matched, and again on each call, so the list
        // can hold duplicates.
        removedHeaders.add(name);
    }

    public final List<String> getRemovedHeaders() {
        return removedHeaders;
    }

    public final void addExtra(String extra) {
        extras.add(extra);
    }

    public final List<String> getExtras() {
        return extras;
    }

    public final int getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public final String getStatusText() {
		return statusText;
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

}
