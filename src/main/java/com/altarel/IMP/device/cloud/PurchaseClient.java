/*
 * Sends signed purchase, plan and entitlement requests to the cloud and returns each raw
 * HttpResponse without checking its status. Each public method builds the full URL from
 * config.getFullUrl() plus a command path and attaches JSON headers and any JSON body. It fills
 * headerValues slots 0, 1, 2 and 5 with the method, second host, config.getPath() plus the same
 * command, and the cloud id, then signs and executes. GET and PUT go through executeRequest, POST
 * through executeGetDefault. A method returns null unsent when creating its body entity throws
 * UnsupportedCharsetException.
 */
package com.altarel.IMP.device.cloud;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.altarel.IMP.purchase.PurchaseInfo;
import com.altarel.IMP.purchase.TransactionRequest;

public class PurchaseClient extends HttpClientBase
{

    public PurchaseClient(String host, String host2, int port)
    {
        super(host, host2, port);
    }

    /**
     * URL: GET /users/{userId}/entitlements
     *
     * @return {@link org.apache.http.HttpResponse}
     */
    public HttpResponse getUserEntitlements(String userId)
    {
        HttpResponse httpResponse = null;

        String fullUrl = config.getFullUrl();

        fullUrl += "/users";

        fullUrl += "/";

        fullUrl += userId;

        fullUrl += "/entitlements";


        HttpGet httpGet = new HttpGet(fullUrl);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");

        // Slot 2 repeats the suffix appended to fullUrl on top of config.getPath(). A change to
        // one suffix must be mirrored in the other so both name the same resource.
        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += "/users";
        headerValues[2] += "/";
        headerValues[2] += userId;
        headerValues[2] += "/entitlements";
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        // signRequest receives headerValues, so every slot must be filled before this call.
        signRequest(headerValues, httpGet, getRpcToken(), null);


        httpResponse = executeRequest(httpGet, null);



        return httpResponse;
    }


    /**
     * URL: POST /users/{userId}/plans
     *
     * @param purchase_info the purchase sent as the request body
     * @return {@link org.apache.http.HttpResponse}
     */
    public HttpResponse postUserPlans(PurchaseInfo purchase_info, String userId)
    {
        HttpResponse httpResponse = null;

        String fullUrl = config.getFullUrl();

        fullUrl += "/users";

        fullUrl += "/";

        fullUrl += userId;

        fullUrl += "/plans";




        // The body is attached before any slot is filled, so a failed entity leaves the method
        // before anything is signed or sent.
        HttpPost httpPost = new HttpPost(fullUrl);

        try
        {
            StringEntity se = new StringEntity(purchase_info.toJson(), "UTF-8");
            httpPost.setEntity(se);
        }
        catch (java.nio.charset.UnsupportedCharsetException ex)
        {
            return httpResponse;
        }



        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "POST";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += "/users";
        headerValues[2] += "/";
        headerValues[2] += userId;
        headerValues[2] += "/plans";
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPost, getRpcToken(), null);


        httpResponse = executeGetDefault(httpPost);


        return httpResponse;
    }


    /**
     * Sends a bodiless GET to /system/plans/type/googleplay and returns the response as is.
     */
    public HttpResponse initHeaders()
    {
        HttpResponse httpResponse = null;

        String fullUrl = config.getFullUrl();

        fullUrl += "/system/plans/type";

        fullUrl += "/googleplay";




        HttpGet httpGet = new HttpGet(fullUrl);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += "/system/plans/type";
        headerValues[2] += "/googleplay";
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpGet, getRpcToken(), null);


        httpResponse = executeRequest(httpGet, null);


        return httpResponse;
    }

    public HttpResponse getPartnerPlans(String partnerId, String type)
    {
        HttpResponse httpResponse = null;

        String fullUrl = config.getFullUrl();

        // The command is formatted once and used for both the URL and the signed path. Partner
        // "p7" and type "t1" give "/system/partners/p7/plans/type/t1". Values are inserted without
        // URL encoding.
        String fullCommand = String.format("/system/partners/%s/plans/type/%s", partnerId, type);


        fullUrl += fullCommand;


        HttpGet httpGet = new HttpGet(fullUrl);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpGet, getRpcToken(), null);


        httpResponse = executeRequest(httpGet, null);


        return httpResponse;
    }

    public HttpResponse getPartnerConsumables(String partnerId, String type)
    {
        HttpResponse httpResponse = null;

        String fullUrl = config.getFullUrl();

        // Same pattern as getPartnerPlans, with "consumables" in place of "plans".
        String fullCommand = String.format("/system/partners/%s/consumables/type/%s", partnerId, type);


        fullUrl += fullCommand;


        HttpGet httpGet = new HttpGet(fullUrl);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpGet, getRpcToken(), null);


        httpResponse = executeRequest(httpGet, null);


        return httpResponse;
    }



    public HttpResponse postConsumablePurchase(String consumable_id, String external_user_id, String zip_code, String mobile_id, String partnerId, String transactionType)
    {
        HttpResponse httpResponse = null;
        // The user is given as "me" in the path rather than an id. For partner "p7" the command is
        // "/users/me/purchase/partners/p7/consumables".
        String fullCommand = String.format("/users/me/purchase/partners/%s/consumables", partnerId);
        String fullUrl = config.getFullUrl();
        fullUrl += fullCommand;

        HttpPost httpPost = new HttpPost(fullUrl);

        try
        {
            // If buildPurchaseJson hits a JSONException, it returns an empty string and the
            // request is still sent with that empty body.
            StringEntity se = new StringEntity(buildPurchaseJson(consumable_id, "consumable_id", external_user_id, zip_code, mobile_id, transactionType), "UTF-8");
            httpPost.setEntity(se);
        }
        catch (java.nio.charset.UnsupportedCharsetException ex)
        {
            return httpResponse;
        }



        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "POST";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPost, getRpcToken(), null);


        httpResponse = executeGetDefault(httpPost);


        return httpResponse;
    }




    public HttpResponse postPlanPurchase(String plan_id, String external_user_id, String zip_code, String mobile_id, String partnerId, String transactionType)
    {
        HttpResponse httpResponse = null;
        String fullCommand = String.format("/users/me/purchase/partners/%s/plans", partnerId);
        String fullUrl = config.getFullUrl();
        fullUrl += fullCommand;

        HttpPost httpPost = new HttpPost(fullUrl);

        try
        {
            // Same body layout as the consumable purchase, keyed by "plan_id" instead of
            // "consumable_id".
            StringEntity se = new StringEntity(buildPurchaseJson(plan_id, "plan_id", external_user_id, zip_code, mobile_id, transactionType), "UTF-8");
            httpPost.setEntity(se);
        }
        catch (java.nio.charset.UnsupportedCharsetException ex)
        {
            return httpResponse;
        }



        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "POST";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPost, getRpcToken(), null);


        httpResponse = executeGetDefault(httpPost);


        return httpResponse;
    }

    /**
     * idName chooses the key for the id, so one builder serves both plans and consumables. For
     * "plan_id" and "p1" the result is
     * {"plan_id":"p1","external_user_id":…,"user_parameters":{"zip_code":…,"mobile_id":…},"billing_info":{"transaction_type":…}}.
     * With org.json, putting a null value removes the key, so a null zip code or mobile id is
     * absent rather than null. A JSONException is swallowed and yields an empty string.
     */
    private String buildPurchaseJson(String idValue, String idName, String external_user_id, String zip_code, String mobile_id, String transactionType)
    {
        String szJson = "";
        try
        {
            JSONObject jsonObjectBody = new JSONObject();
            jsonObjectBody.put(idName, idValue);
            jsonObjectBody.put("external_user_id", external_user_id);
            JSONObject jsonObjectUserParams = new JSONObject();
            jsonObjectUserParams.put("zip_code", zip_code);
            jsonObjectUserParams.put("mobile_id", mobile_id);
            jsonObjectBody.put("user_parameters", jsonObjectUserParams);
            JSONObject jsonObjectBilingInfo = new JSONObject();
            jsonObjectBilingInfo.put("transaction_type", transactionType);
            jsonObjectBody.put("billing_info", jsonObjectBilingInfo);
            szJson = jsonObjectBody.toString();
        }
        catch (JSONException ex)
        {
        }
        return szJson;
    }

    /**
     * Sends a PUT with no entity; only the path /users/me/consumables/{id} names the consumable.
     */
    public HttpResponse putConsumable(String id_consumable)
    {
        HttpResponse httpResponse = null;
        String fullCommand = String.format("/users/me/consumables/%s", id_consumable);
        String fullUrl = config.getFullUrl();
        fullUrl += fullCommand;

        HttpPut httpPut = new HttpPut(fullUrl);

        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "PUT";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPut, getRpcToken(), null);


        httpResponse = executeRequest(httpPut, null);


        return httpResponse;
    }

    public HttpResponse cancelPlanPurchase(String partnerId, String plan_id, String transactionType)
    {
        HttpResponse httpResponse = null;
        // The partner id comes first in the path and the plan id second, e.g.
        // "/users/me/partners/p7/plans/p1".
        String fullCommand = String.format("/users/me/partners/%s/plans/%s", partnerId, plan_id);
        String fullUrl = config.getFullUrl();
        fullUrl += fullCommand;

        HttpPut httpPut = new HttpPut(fullUrl);

        try
        {
            StringEntity se = new StringEntity(buildCancelJson(transactionType), "UTF-8");
            httpPut.setEntity(se);
        }
        catch (java.nio.charset.UnsupportedCharsetException ex)
        {
            return httpResponse;
        }



        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "PUT";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPut, getRpcToken(), null);


        httpResponse = executeRequest(httpPut, null);
        return httpResponse;
    }

    /**
     * The reason is fixed at "user_cancelled". Transaction type "t" gives
     * {"reason":"user_cancelled","billing_info":{"transaction_type":"t"}}, and a JSONException
     * yields an empty string.
     */
    private String buildCancelJson(String transactionType)
    {
        String szJson = "";
        try
        {
            JSONObject jsonObjectBody = new JSONObject();
            jsonObjectBody.put("reason", "user_cancelled");
            JSONObject jsonObjectBilingInfo = new JSONObject();
            jsonObjectBilingInfo.put("transaction_type", transactionType);
            jsonObjectBody.put("billing_info", jsonObjectBilingInfo);
            szJson = jsonObjectBody.toString();
        }
        catch (JSONException ex)
        {
        }
        return szJson;
    }

    public HttpResponse postConsumables(TransactionRequest r)
    {
        HttpResponse httpResponse = null;
        // String.format with no arguments returns the path as written.
        String fullCommand = String.format("/users/me/consumables");
        String fullUrl = config.getFullUrl();
        fullUrl += fullCommand;

        HttpPost httpPost = new HttpPost(fullUrl);

        try
        {
            // The body is the transaction request's own JSON, sent as UTF-8 to
            // /users/me/consumables.
            StringEntity se = new StringEntity(r.toJson(), "UTF-8");
            httpPost.setEntity(se);
        }
        catch (java.nio.charset.UnsupportedCharsetException ex)
        {
            return httpResponse;
        }



        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

        headerValues[0] = "POST";
        headerValues[1] = config.getHost2();
        headerValues[2] = config.getPath();
        headerValues[2] += fullCommand;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpPost, getRpcToken(), null);


        httpResponse = executeGetDefault(httpPost);


        return httpResponse;
    }


}
