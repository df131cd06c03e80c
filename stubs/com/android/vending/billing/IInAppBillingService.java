package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Play store's in-app billing service (version 3), which cannot be had here:
 * the members the purchase flow calls, under the names it calls them by. The stand-in answers
 * unpaid: nothing is owned, no product is offered, a purchase is refused (billing unavailable,
 * response code 3) and nothing can be consumed (item not owned, 8).
 */
public interface IInAppBillingService extends IInterface
{
	/** the owned purchases of a type (getPurchases) */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** the intent that buys a product (getBuyIntent) */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** the details of the listed products (getSkuDetails) */
	Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** consumes a purchase (consumePurchase) */
	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** the service's binder side (Stub) */
	abstract class a extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/** the service behind a binder: the local one when it is in this process, else the unpaid stand-in (asInterface) */
		public static IInAppBillingService a(IBinder binder)
		{
			if (binder != null)
			{
				IInterface local = binder.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService)
				{
					return (IInAppBillingService) local;
				}
			}
			return new Unpaid();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	/** the answers of a store where this user owns and may buy nothing */
	final class Unpaid extends a
	{
		@Override
		public Bundle a(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 3);
			return result;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public int b(int apiVersion, String packageName, String purchaseToken)
		{
			return 8;
		}
	}
}
