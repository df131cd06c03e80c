/*
 * Checked exception that PurchaseApi raises when the server answers a transaction with status 409.
 */
package com.altarel.IMP.purchase;

public class TransactionConflictException extends Exception
	{
	private static final long serialVersionUID = 5912450052033435871L;

	public TransactionConflictException(String message)
		{
		super(message);
		}
	}
