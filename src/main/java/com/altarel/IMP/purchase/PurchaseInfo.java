/*
 * Holds the details of one purchase and serializes them to a JSON string. Values arrive through
 * setters, and toJson writes only those that are non-null. The billing amounts, currency and
 * transaction type are nested under billing_info, while plan, transaction, payment and date fields
 * sit at the top level.
 */
package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo
{
	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setTransactionReceipt(String transactionReceipt) {
		this.transactionReceipt = transactionReceipt;
	}

	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	private String planId;
	private String transactionId;
	private String transactionReceipt;
	
	private String paymentAmount;
	
	/**
	 * Boxed types, so that null means never set. The primitive setters autobox, so a value of 0 is
	 * still emitted while an unset field is left out.
	 */
	private Long effectiveDate;
	private Long createDate;
	private Long  nextBillingDate;

	private String billingFrequency;
	private Double currentBillingAmount;
	private Double currentBillingTax;
	private Double recurringBillingAmount;
	private String billingCurrency;
	private String transactionType;

    /**
     * Kept for getDescription only; toJson does not write it.
     */
    private String description;

	public void setEffectiveDate(long effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setBillingFrequency(String billingFrequency) {
		this.billingFrequency = billingFrequency;
	}

	public void setCurrentBillingAmount(double currentBillingAmount) {
		this.currentBillingAmount = currentBillingAmount;
	}

	public void setCurrentBillingTax(double currentBillingTax) {
		this.currentBillingTax = currentBillingTax;
	}

	public void setRecurringBillingAmount(double recurringBillingAmount) {
		this.recurringBillingAmount = recurringBillingAmount;
	}

	public void setBillingCurrency(String billingCurrency) {
		this.billingCurrency = billingCurrency;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	/**
	 * Returns a compact JSON string. Example: with only planId "p1" and currentBillingAmount 4.99
	 * set, the result is {"plan_id":"p1","billing_info":{"current_billing_amount":4.99}}.
	 */
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			if (planId != null) {
				json.put("plan_id", planId);
			}
			if (transactionId != null) {
				json.put("transaction_id", transactionId);
			}
			if (transactionReceipt != null) {
				json.put("transaction_receipt", transactionReceipt);
			}
            if (paymentAmount != null) {
                json.put("payment_amount", paymentAmount);
            }

			if (effectiveDate != null) {
				json.put("effective_date", effectiveDate);
			}
			if (createDate != null) {
				json.put("create_date", createDate);
			}
			if (nextBillingDate != null) {
				json.put("next_billing_date", nextBillingDate);
			}
			if (billingFrequency != null) {
				json.put("billing_frequency", billingFrequency);
			}

			// billing_info is always added, as an empty object when none of its five fields is
			// set.
			JSONObject billingInfoJson = new JSONObject();
			if (currentBillingAmount != null) {
				billingInfoJson.put("current_billing_amount", currentBillingAmount);
			}
			if (currentBillingTax != null) {
				billingInfoJson.put("current_billing_tax", currentBillingTax);
			}
			if (recurringBillingAmount != null) {
				billingInfoJson.put("recurring_billing_amount", recurringBillingAmount);
			}
			if (billingCurrency != null) {
				billingInfoJson.put("billing_currency", billingCurrency);
			}
			if (transactionType != null) {
				billingInfoJson.put("transaction_type", transactionType);
			}
			json.put("billing_info", billingInfoJson);

			return json.toString();
		} catch (JSONException ignored) {}
		return null;
	}
}
