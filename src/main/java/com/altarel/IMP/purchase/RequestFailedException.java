/*
 * Checked exception for a failed purchase server call, carrying either a message or the exception
 * that caused it.
 */
package com.altarel.IMP.purchase;

public class RequestFailedException extends Exception
	{
	private static final long serialVersionUID = 4409925278823297869L;

	public RequestFailedException(String message)
		{
		super(message);
		}

	public RequestFailedException(Throwable throwable)
		{
		super(throwable);
		}
	}
