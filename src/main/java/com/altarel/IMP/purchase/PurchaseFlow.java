/*
 * Runs one purchase at a time. startPurchase checks the account; dispatchPurchase takes the single
 * pending slot and passes the offer to a subclass hook chosen by its type. The subclass reports
 * back through notifyResult or finishWithResult, and either one frees the slot. The pending offer
 * and listener are the state shared by these steps: while an offer is pending, further requests
 * get result 5 and the earlier listener stays in place. Subclasses supply the store-specific steps
 * and get a PurchaseApi in the api field.
 */
package com.altarel.IMP.purchase;

import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.TagLogger;

 public abstract class PurchaseFlow
	{
	public interface PurchaseListener
		{
		/**
		 * @param resultCode - purchase result code
		 */
		void onPurchaseFinished(int resultCode);
		}

	protected Offer pendingOffer;
	protected PurchaseListener listener;

	protected PurchaseApi api;

	public PurchaseFlow()
		{
		this.pendingOffer = null;
		this.listener = null;
		this.api = new PurchaseApi();
		}

	/**
	 * These checks run before any slot is taken. A logged-out user gets result 8 and a paid
	 * account gets 10, both reported straight to the listener without touching the pending state.
	 */
	public void startPurchase(final Offer offer, final PurchaseListener listener)
		{
		TagLogger.debug("RP-PurchaseFlow", "BillingChannel.executePurchase(); productId: " + offer.getProductId());

		if (DeviceHelper.isCloudUserLoggedIn())
			{
			if (DeviceHelper.isPaidAccount())
				{
				listener.onPurchaseFinished(10);
				}
			else
				{
				dispatchPurchase(offer, listener);
				}
			}
		else
			{
			listener.onPurchaseFinished(8);
			}
		}

	protected void dispatchPurchase(final Offer offer, final PurchaseListener listener)
		{
		if (!tryBeginPurchase(offer, listener))
			{
			TagLogger.error("RP-PurchaseFlow", "Discarding purchase request - purchase already in execution");
			listener.onPurchaseFinished(5);
			return;
			}

		// The constructors assign the type from the Offer constants, so this reference comparison
		// matches in-app offers; any other type takes the subscription path.
		if (pendingOffer.getType() == Offer.IN_APP_TYPE)
			{
			executeOneTimePurchase();
			}
		else
			{
			executeSubscriptionPurchase();
			}
		}

	protected abstract void executeOneTimePurchase();
	protected abstract boolean consumePurchase(String purchaseToken) throws NoAvailableConsumableException;
	protected abstract String findOwnedPurchaseToken(Offer offer);
	protected abstract void executeSubscriptionPurchase();

	public boolean isPurchaseInProgress()
		{
		return pendingOffer != null;
		}

	/**
	 * Succeeds only when no offer is pending; a refused call leaves the current offer and listener
	 * as they were.
	 */
	private boolean tryBeginPurchase(final Offer offer, final PurchaseListener listener)
		{
		if (this.pendingOffer == null)
			{
			this.pendingOffer = offer;
			this.listener = listener;
			return true;
			}

		return false;
		}

	/**
	 * The slot is cleared only after the listener returns. So a listener that starts a new
	 * purchase from inside its callback is refused with result 5. With no listener, the slot is
	 * still cleared.
	 */
	protected void notifyResult(int resultCode)
		{
		if (listener != null)
			{
			TagLogger.debug("RP-PurchaseFlow", "Reporting to handler result: " + resultCode);
			listener.onPurchaseFinished(resultCode);
			}

		clearPending();
		}

	/** ends the purchase under way with the given result (a flow may first close its screens) */
	protected void finishWithResult(int resultCode)
		{
		notifyResult(resultCode);
		}

	protected void clearPending()
		{
		this.pendingOffer = null;
		this.listener = null;
		}
	}
