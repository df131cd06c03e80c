/*
 * Builds a URL string by plain appending: a base, path pieces, then name=value parameters, the
 * first joined with '?' and each later one with '&'. Values go in as text with no encoding, and
 * paramCount counts only parameters added through appendParam. Base "A" with appendPath("/x"),
 * appendParam("id", 42) and appendParam("f", true) gives A/x?id=42&f=true.
 */
package com.altarel.IMP.transfermanager.transfer;

import com.altarel.util.URL;

public class UrlBuilder
{
	private StringBuilder builder;
	private int paramCount;
	
	public UrlBuilder()
	{
		this.builder = new StringBuilder();
	}
	
	public UrlBuilder(String baseUrl)
	{
		this.builder = new StringBuilder(baseUrl);
	}
	
	@Override
	public String toString()
	{
		return builder.toString();
	}
	
	public URL toUrl()
	{
		return new URL(builder.toString());
	}
	
	public UrlBuilder appendPath(String path)
	{
		builder.append(path);
		return this;
	}
	
	public UrlBuilder appendParam(String name, String value)
	{
		char ch = (paramCount > 0) ? '&' : '?';
		
		paramCount ++;
		
		builder.append(ch);
		builder.append(name);
		builder.append('=');
		builder.append(value);
		
		return this;
	}
	
	public UrlBuilder appendParam(String name, boolean value)
	{
		char ch = (paramCount > 0) ? '&' : '?';
		
		paramCount ++;
		
		builder.append(ch);
		builder.append(name);
		builder.append('=');
		builder.append(value);
		
		return this;
	}
	
	public UrlBuilder appendParam(String name, long value)
	{
		char ch = (paramCount > 0) ? '&' : '?';
		
		paramCount ++;
		
		builder.append(ch);
		builder.append(name);
		builder.append('=');
		builder.append(value);
		
		return this;
	}
}
