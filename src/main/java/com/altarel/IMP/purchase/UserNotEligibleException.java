/*
 * Checked exception for a purchase the server refuses with status 405, with or without a message.
 */
package com.altarel.IMP.purchase;

public class UserNotEligibleException extends Exception
	{
	private static final long serialVersionUID = 1L;

	public UserNotEligibleException(String message)
		{
		super(message);
		}

	public UserNotEligibleException()
		{
		}
	}
