/*
 * Carries a received HTTP response: its content stream and a map from header name to values, on
 * top of the status and elements in HttpData. The stream and map are stored as given; nothing here
 * reads or closes the stream.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpResponseData extends HttpData {

	private HttpRequestBase request;
	private InputStream content;
	private Map<String, List<String>> headers;

	public HttpResponseData(Converter converter) {
		super(converter);
	}

	public final InputStream getContent() {
		return content;
	}

	public final void setContent(InputStream content) {
		this.content = content;
	}

	public final HttpRequestBase getRequest() {
		return request;
	}

	public final Map<String, List<String>> getHeaders() {
		return headers;
	}

	public final void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
}
