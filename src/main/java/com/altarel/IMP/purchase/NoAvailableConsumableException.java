/*
 * Checked exception that consumeConsumable throws with the response body when the server answers
 * 404.
 */
package com.altarel.IMP.purchase;

public class NoAvailableConsumableException extends Exception
	{
	private static final long serialVersionUID = 1L;

	public NoAvailableConsumableException(String message)
		{
		super(message);
		}
	}
