/*
 * Collects the fields of one consumable transaction through setters and turns them into a JSON
 * object for the purchase server. Every field starts null and is left out of the output until it
 * is set. Transaction identity fields sit at the top level, and billing fields go in a nested
 * billing_info object.
 */
package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRequest
	{
	private String consumableId;
	private String transactionId;
	private String transactionReceipt;
	/**
	 * Boxed, so an unset date differs from zero; setCreateDate takes a primitive and boxes it.
	 */
	private Long createDate;
	private Double currentBillingAmount;
	private Double currentBillingTax;
	private String billingCurrency;
	private String transactionType;

	public TransactionRequest()
		{
		}

	public void setConsumableId(String consumableId)
		{
		this.consumableId = consumableId;
		}

	public void setTransactionId(String transactionId)
		{
		this.transactionId = transactionId;
		}

	public void setTransactionReceipt(String transactionReceipt)
		{
		this.transactionReceipt = transactionReceipt;
		}

	public void setCreateDate(long createDate)
		{
		this.createDate = createDate;
		}

	public void setCurrentBillingAmount(Double currentBillingAmount)
		{
		this.currentBillingAmount = currentBillingAmount;
		}

	public void setCurrentBillingTax(Double currentBillingTax)
		{
		this.currentBillingTax = currentBillingTax;
		}

	public void setBillingCurrency(String billingCurrency)
		{
		this.billingCurrency = billingCurrency;
		}

	public void setTransactionType(String transactionType)
		{
		this.transactionType = transactionType;
		}

	/**
	 * Returns the JSON text, or null if org.json rejects a value while building it, for example a
	 * NaN billing amount. billing_info is always written, even when empty: setting only
	 * consumableId to a gives consumable_id a and an empty billing_info, with keys in no set
	 * order.
	 */
	public String toJson()
		{
		String result = null;

		try
			{
			JSONObject jsonObject = new JSONObject();
			if (consumableId != null)
				{
				jsonObject.put("consumable_id", consumableId);
				}
			if (transactionId != null)
				{
				jsonObject.put("transaction_id", transactionId);
				}
			if (transactionReceipt != null)
				{
				jsonObject.put("transaction_receipt", transactionReceipt);
				}
			if (createDate != null)
				{
				jsonObject.put("create_date", createDate);
				}

			JSONObject billingInfoObject = new JSONObject();
			if (currentBillingAmount != null)
				{
				billingInfoObject.put("current_billing_amount", currentBillingAmount);
				}
			if (currentBillingTax != null)
				{
				billingInfoObject.put("current_billing_tax", currentBillingTax);
				}
			if (billingCurrency != null)
				{
				billingInfoObject.put("billing_currency", billingCurrency);
				}
			if (transactionType != null)
				{
				billingInfoObject.put("transaction_type", transactionType);
				}

			jsonObject.put("billing_info", billingInfoObject);

			result = jsonObject.toString();
			}
		catch (JSONException ignored)
			{
			}

		return result;
		}
	}
