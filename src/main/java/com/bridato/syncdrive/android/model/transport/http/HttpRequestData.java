/*
 * Describes one outgoing HTTP request: its URL, query parameters, an optional string payload, a
 * token and a prepared flag, on top of the headers and status kept by HttpData. The status starts
 * at 200 "OK". Parameters stay in insertion order until one of the two query-string builders runs,
 * which sorts the shared list in place by key before joining it.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.util.Converter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@AutoFactory
public class HttpRequestData extends HttpData {

	private String url;
	private List<HttpElement> params = new ArrayList<HttpElement>();
	private boolean prepared;
	private String payload;
	private String token;

	public HttpRequestData(@Provided Converter converter, String url) {
		super(converter);
		this.url = url;
		setStatusCode(HttpURLConnection.HTTP_OK);
		setStatusText("OK");
	}

	public final String getUrl() {
		return url;
	}

	public final List<HttpElement> getParams() {
		return params;
	}

	public final void addParam(String key, String value) {
		params.add(new HttpElement(key, value));
	}

    public final String buildQueryString() {
    	
		// The in-place sort also changes the order later seen through getParams. Keys compare with
		// String.compareTo, so uppercase keys sort before lowercase ones.
		Collections.sort(params, new Comparator<HttpElement>() {
			
			@Override
			public int compare(HttpElement element1, HttpElement element2) {
				return element1.getKey().compareTo(element2.getKey());
			}
		});
		
		StringBuilder queryString = new StringBuilder();
        // Every pair is followed by "&", so params b=2 and a=1 give "a=1&b=2&" with a trailing
        // ampersand.
        for (HttpElement param : params) {
            queryString.append(param.getKey())
                   .append("=")
                   .append(param.getValue())
                   .append("&");
        }
		return queryString.toString();
	}
    
	public final String buildEncodedQueryString() {
		
		Collections.sort(params, new Comparator<HttpElement>() {
			
			@Override
			public int compare(HttpElement element1, HttpElement element2) {
				return element1.getKey().compareTo(element2.getKey());
			}
		});
		
		StringBuilder queryString = new StringBuilder();
        for (HttpElement param : params) {
        	// Pairs with a null key or value are skipped. Each remaining pair, with its trailing
        	// "&", passes through Converter.encodeSpaces before it is appended.
        	if( param != null && param.getKey() != null && param.getValue() != null){
        		queryString.append(Converter.encodeSpaces(param.getKey() + "=" + param.getValue() + "&"));
        	}
        }
		return queryString.toString();
	}

	
	
	public final void addIntParam(String key, Integer value) {
		// A null value throws NullPointerException from toString.
		addParam(key, value.toString());
	}

	public final void addBooleanParam(String key, boolean value) {
		addParam(key, String.valueOf(value));
	}


	public final void setToken(String token) {
		this.token = token;
	}

	public final String getToken() {
		return token;
	}


	public final String getPayload() {
		return payload;
	}

	public final void setPayload(String payload) {
		this.payload = payload;
	}

	public final boolean hasPayload() {
		// An empty payload counts the same as null, so hasPayload is false for both.
		return !(payload == null || payload.length() == 0);
	}

	public final boolean isPrepared() {
		return prepared;
	}

	// The argument is ignored; the request is always marked as prepared.
	public final void markPrepared(boolean prepared) {
		this.prepared = true;
	}
}
