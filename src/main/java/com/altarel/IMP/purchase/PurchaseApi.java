/*
 * Wraps the purchase REST endpoints of the current cloud users service: each method builds a fresh
 * PurchaseClient, sends one request, and turns the HTTP status and JSON body into a return value
 * or a checked exception. No state is kept between calls. Read methods accept only status 200,
 * read the body as UTF-8, require a top-level array (entitlements, plans or results), and skip
 * entries that lack the fields they use. Write methods accept any 2xx status and map chosen error
 * statuses to RequestFailedException, TransactionConflictException, UserNotEligibleException or
 * NoAvailableConsumableException. A null response from the client becomes a
 * RequestFailedException.
 */
package com.altarel.IMP.purchase;

import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.PurchaseClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseApi
	{
	/**
	 * Returns the external plan ids of the user's entitlements that are still in force. The
	 * results go into a list, so a plan id that appears in two entitlements is returned twice.
	 */
	public Collection<String> fetchEntitlements(String userId) throws RequestFailedException
		{
		// A new client is built on every call and nothing is cached, so the environment that is
		// current at call time decides the host.
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);
		HttpResponse response = purchaseClient.getUserEntitlements(userId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			Collection<String> entitlements = new ArrayList<String>();
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray entitlementsJson;

			try
				{
				// A read failure of any kind becomes a RequestFailedException with the cause
				// attached. UTF-8 applies only when the entity declares no charset of its own.
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				// Consuming the entity finishes and closes its content stream whether or not the
				// read worked. A failure here is ignored, so it cannot replace the read's own
				// outcome.
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				// A body that is not a JSON object, or that has no entitlements array, fails the
				// whole call, unlike a single bad entry below.
				JSONObject responseJson = new JSONObject(responseText);
				entitlementsJson = responseJson.getJSONArray("entitlements");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			// Each entry is handled on its own: any exception, for example a non-numeric
			// expiry_date, drops only that entry.
			for (int i = 0; i < entitlementsJson.length(); i++)
				{
				try
					{
					JSONObject entitlementJson = entitlementsJson.getJSONObject(i);
					// An entry counts when its status is missing or equals active, and its
					// expiry_date is missing or not earlier than the current epoch milliseconds.
					// For example, expiry_date 1000 against a clock of 2000 drops the entry.
					if ((!entitlementJson.has("status") || entitlementJson.getString("status").equals("active")) 
						&& (!entitlementJson.has("expiry_date") || entitlementJson.getLong("expiry_date") >= System.currentTimeMillis()))
						{
						// Reached only by entries that pass both filters. A missing
						// transaction_info or external_plan_id throws, and the catch skips the
						// entry.
						JSONObject transactionInfoJson = entitlementJson.getJSONObject("transaction_info");
						String planId = transactionInfoJson.getString("external_plan_id");
						entitlements.add(planId);
						}
					}
				catch (Exception e)
					{
					continue;
					}
				}

			return entitlements;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Posts the purchase to the user's plans. For 400 and 503, the response body becomes the
	 * message of the RequestFailedException. 409 raises TransactionConflictException with an empty
	 * message, and any other status outside 200 to 299 raises RequestFailedException naming the
	 * status.
	 */
	public void addUserPlan(PurchaseInfo purchaseInfo, String userId) throws RequestFailedException, TransactionConflictException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);
		HttpResponse response = purchaseClient.postUserPlans(purchaseInfo, userId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 400 || code == 503)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				// The catches below take only ParseException and IOException, so this exception
				// leaves the method, after the finally has consumed the entity.
				throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}

		if (code == 409)
			throw new TransactionConflictException("");

		// Covers every remaining non-2xx status; for example, 404 gives the message Status code:
		// 404.
		if (code < 200 || code > 299)
			throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Reads plan ids from the response returned by PurchaseClient.initHeaders, taking the id field
	 * of each entry in plans.
	 */
	public Collection<String> fetchUserPlans() throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);
		HttpResponse response = purchaseClient.initHeaders();

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray plansJson;

			try
				{
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				JSONObject jsonObject = new JSONObject(responseText);
				plansJson = jsonObject.getJSONArray("plans");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			// A set, so a plan id listed twice is returned once, and the response's order is not
			// kept.
			Collection<String> plans = new HashSet<String>();

			for (int i = 0; i < plansJson.length(); i++)
				{
				try
					{
					JSONObject item = plansJson.getJSONObject(i);
					// An entry that is not an object or has no id throws JSONException and is
					// skipped.
					plans.add(item.getString("id"));
					}
				catch (JSONException e)
					{
					continue;
					}
				}

			return plans;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Parses like fetchUserPlans, but for a partner user, and reads plan_id instead of id.
	 */
	public Collection<String> fetchPartnerPlans(String partnerId, String partnerUserId) throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.getPartnerPlans(partnerId, partnerUserId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray plansJson;

			try
				{
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				JSONObject jsonObject = new JSONObject(responseText);
				plansJson = jsonObject.getJSONArray("plans");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			// Set semantics collapse duplicate plan ids here as well.
			Collection<String> planIds = new HashSet<String>();

			for (int i = 0; i < plansJson.length(); i++)
				{
				// Each iteration extracts the plan ID string returned from the services
				try
					{
					JSONObject item = plansJson.getJSONObject(i);
					planIds.add(item.getString("plan_id"));
					}
				catch (JSONException e)
					{
					// Entries without the field are skipped
					continue;
					}
				}

			return planIds;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Returns true at the first result whose consumable_id equals the offer's product id, and
	 * stores that result's consumable_type on the offer, where getConsumableType reads it
	 * afterwards. Returns false when nothing matches, including when the results array is empty.
	 */
	public boolean queryConsumable(String partnerId, String partnerUserId, Offer offer) throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.getPartnerConsumables(partnerId, partnerUserId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray resultsJson;

			try
				{
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				JSONObject jsonObject = new JSONObject(responseText);
				resultsJson = jsonObject.getJSONArray("results");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			for (int i = 0; i < resultsJson.length(); i++)
				{
				try
					{
					JSONObject item = resultsJson.getJSONObject(i);
					String planId = item.getString("consumable_id");

					// The comparison is exact and case-sensitive; for example, product id coins_10
					// does not match Coins_10.
					if (offer.getProductId().equals(planId))
						{
						// If consumable_type is missing, getString throws before the return. The
						// catch skips this entry and the scan goes on, leaving the offer's
						// consumable type unchanged.
						offer.setConsumableType(item.getString("consumable_type"));
						return true;
						}
					}
				catch (JSONException e)
					{
					// Entries without the fields are skipped
					continue;
					}
				}

			return false;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Posts a consumable purchase. For status 400 or any 5xx, the response body becomes the
	 * RequestFailedException message. 405 becomes UserNotEligibleException with no message, and
	 * other non-2xx statuses report only the status code.
	 */
	public void purchaseConsumable(String partnerId, String partnerUserId, String consumableId, String action, String consumableType, String productId) throws RequestFailedException, UserNotEligibleException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.postConsumablePurchase(partnerId, partnerUserId, consumableId,
			action, consumableType, productId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();
		
		// The >= 500 test takes in every server error, a wider set than the 400/503 pair in
		// addUserPlan.
		if (code == 400 || code >= 500)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}
		
		// A 405 gets here because the branch above handles only 400 and statuses from 500 up.
		if (code == 405)
			throw new UserNotEligibleException();

		if (code < 200 || code > 299)
			throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Posts a plan purchase. Every non-2xx status reads the body: 405 becomes
	 * UserNotEligibleException and any other status becomes RequestFailedException, both with the
	 * body as message. A 2xx status returns without reading the body.
	 */
	public void purchasePlan(String partnerId, String partnerUserId, String planId, String action, String consumableType, String productId) throws RequestFailedException, UserNotEligibleException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.postPlanPurchase(partnerId, partnerUserId, planId, action, consumableType, productId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code < 200 || code > 299)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				// Both throws pass through the catches below, which take only read errors; the
				// finally consumes the entity first.
				if (code == 405)
					throw new UserNotEligibleException(responseText);
				else
					throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}
		}

	/**
	 * Marks as consumed the consumable bought in the given transaction. On a non-2xx status the
	 * body becomes the message: 404 raises NoAvailableConsumableException and any other status
	 * raises RequestFailedException.
	 */
	public void consumeConsumable(String transactionId) throws RequestFailedException, NoAvailableConsumableException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.putConsumable(transactionId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code < 200 || code > 299)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				if (code == 404)
					throw new NoAvailableConsumableException(responseText);
				else
					throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}
		}

	/**
	 * Cancels a partner user's plan purchase, identified by the transaction id. Any non-2xx status
	 * raises RequestFailedException with the response body as message.
	 */
	public void cancelPlan(String partnerId, String partnerUserId, String transactionId) throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.cancelPlanPurchase(partnerId, partnerUserId, transactionId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code < 200 || code > 299)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}
		}

	/**
	 * Maps each consumable id to its localized price string, using the same partner consumables
	 * request that queryConsumable sends. Prices stay as the strings the server sends and are not
	 * parsed into numbers.
	 */
	public Map<String, String> fetchConsumablePrices(String partnerId, String partnerUserId) throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.getPartnerConsumables(partnerId, partnerUserId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray plansJson;

			try
				{
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				JSONObject jsonObject = new JSONObject(responseText);
				plansJson = jsonObject.getJSONArray("results");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			HashMap<String, String> planPriceMap = new HashMap<String, String>();

			for (int i = 0; i < plansJson.length(); i++)
				{
				// Each iteration maps a consumable ID to its localized price
				try
					{
					JSONObject item = plansJson.getJSONObject(i);

					String planId = null;
					String localizedPrice = null;

					// The has checks leave a missing field as null, so the check below drops the
					// entry instead of it throwing.
					if(item.has("consumable_id"))
						{
						planId = item.getString("consumable_id");
						}

					if(item.has("localized_price"))
						{
						localizedPrice = item.getString("localized_price");
						}

					// With duplicate ids the last entry wins: consumable_id a with price 1
					// followed by consumable_id a with price 2 leaves a mapped to 2.
					if(planId != null && localizedPrice != null)
						planPriceMap.put(planId, localizedPrice);
					}
				catch (JSONException e)
					{
					continue;
					}
				}

			return planPriceMap;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Works like fetchConsumablePrices, but over the partner plans request, with each localized
	 * price keyed by plan_id.
	 */
	public Map<String, String> fetchPlanPrices(String partnerId, String partnerUserId) throws RequestFailedException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.getPartnerPlans(partnerId, partnerUserId);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code == 200)
			{
			HttpEntity responseEntity = response.getEntity();

			String responseText;
			JSONArray plansJson;

			try
				{
				responseText = EntityUtils.toString(responseEntity, "UTF-8");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (IOException ignored)
					{
					}
				}

			try
				{
				JSONObject jsonObject = new JSONObject(responseText);
				plansJson = jsonObject.getJSONArray("plans");
				}
			catch (Exception e)
				{
				throw new RequestFailedException(e);
				}

			HashMap<String, String> planPriceMap = new HashMap<String, String>();

			for (int i = 0; i < plansJson.length(); i++)
				{
				// Each iteration maps a plan ID to its localized price
				try
					{
					JSONObject item = plansJson.getJSONObject(i);
					
					String planId = null;
					String localizedPrice = null;

					if(item.has("plan_id"))
						{
						planId = item.getString("plan_id");
						}

					if(item.has("localized_price"))
						{
						localizedPrice = item.getString("localized_price");
						}

					if(planId != null && localizedPrice != null)
						planPriceMap.put(planId, localizedPrice);
					}
				catch (JSONException e)
					{
					continue;
					}
				}

			return planPriceMap;
			}

		throw new RequestFailedException("Status code: " + code);
		}

	/**
	 * Posts a consumable transaction described by the request. On a non-2xx status the body
	 * becomes the message: 409 raises TransactionConflictException and any other status raises
	 * RequestFailedException.
	 */
	public void recordConsumable(TransactionRequest transactionRequest) throws RequestFailedException, TransactionConflictException
		{
		PurchaseClient purchaseClient = new PurchaseClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8);

		HttpResponse response = purchaseClient.postConsumables(transactionRequest);

		if (response == null)
			{
			throw new RequestFailedException("No response from server");
			}

		int code = response.getStatusLine().getStatusCode();

		if (code < 200 || code > 299)
			{
			HttpEntity responseEntity = response.getEntity();
			try
				{
				String responseText;
				responseText = EntityUtils.toString(responseEntity, "UTF-8");

				if (code == 409)
					throw new TransactionConflictException(responseText);

				throw new RequestFailedException(responseText);
				}
			catch (ParseException e)
				{
				}
			catch (IOException e)
				{
				}
			finally
				{
				try
					{
					if (responseEntity != null)
						responseEntity.consumeContent();
					}
				catch (Exception ignored)
					{
					}
				}
			}
		}
	}
