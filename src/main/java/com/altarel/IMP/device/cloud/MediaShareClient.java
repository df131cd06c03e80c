package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.server.ServerObject;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the media share endpoints. Each request writes its method and path into the inherited
 * headerValues array. That array forms the URL and is also passed to signRequest, so concurrent
 * calls on one instance would overwrite each other's path and signature input.
 */
public class MediaShareClient extends HttpClientBase {

    /*
     * constructor
     */
    public MediaShareClient(ServerObject serverInst) {
        super(serverInst);
    }

    /**
     * Gets the url to be sent/displayed to the user for downloading the
     * shared asset
     *
     * @param vaultId the cloud assetId that is being shared
     * @param mapProperties the recipient properties, "recipientType" and "recipientId"
     * @param callerContext the caller context
     * @param rpAuthToken the auth token passed along with the request
     *
     * @return the share url from the response, or null
     */
    public String getShareLink(final String vaultId,
                               final HashMap<String,String> mapProperties,
                               final HttpContext callerContext,
                               final String rpAuthToken)
    {
        String strMessageToReturn = null;

        // clear previous error
        setLastError((Exception)null);

        // build share url
        String strBaseUrl = config.getBaseUrl();

        // The method and path must be in headerValues before setShareRequestHeaders runs, because
        // signing reads them.
        headerValues[0] = "GET";
        headerValues[2] = config.getPath();
        headerValues[2] += "/media_info";
        headerValues[2] += "/";
        headerValues[2] += vaultId;
        headerValues[2] += "/share";
        headerValues[2] += "/";
        headerValues[2] += "recipients";
        headerValues[2] += "/";
        // Both recipientType and recipientId are expected in mapProperties. String concatenation
        // appends a missing key as the text "null". With type "email" and id "42" the path ends in
        // "/share/recipients/email/42/url".
        headerValues[2] += mapProperties.get("recipientType");
        headerValues[2] += "/";
        headerValues[2] += mapProperties.get("recipientId");
        headerValues[2] += "/";
        headerValues[2] += "url";

        // Index 3 is reset so that a value left in this shared array by an earlier request isn't
        // passed to signRequest.
        headerValues[3] = "";
        String strShareMetaURL =  strBaseUrl + headerValues[2];
        TagLogger.debug("RP-Share", "getShareLink request : " + strShareMetaURL);

        // create get request
        HttpGet getRequest = new HttpGet(strShareMetaURL);

        // set its headers
        setShareRequestHeaders(getRequest);

        // exec get request
        String strGetRequestAnswer = executeForBody(getRequest, callerContext, rpAuthToken, true);

        // A null answer means no body came back, and it falls through to the error below.
        if (strGetRequestAnswer != null) {
            try {
                // Only a JSON object body is parsed. An array, plain text, or an object without
                // "url" leaves the result null.
                if (strGetRequestAnswer.startsWith("{")) {
                    JSONObject jsonResponse = new JSONObject(strGetRequestAnswer);
                    // catch the download link, display to user and exit here
                    if (jsonResponse.has("url")) {
                        strMessageToReturn = jsonResponse.getString("url");
                        TagLogger.debug("RP-Share", "share url: " + strMessageToReturn);
                    }
                }
            }
            catch (JSONException e) {
                setLastError(e);
            }
        }

        // Every path without a link ends here, so this generic error replaces any JSONException
        // recorded above. The raw answer, possibly null, goes into the message.
        if (strMessageToReturn == null) {
            TagLogger.error("RP-Share", "Couldn't get share link: " + strGetRequestAnswer);
            setLastError(new Exception("Couldn't get shareLink! " + strGetRequestAnswer));
        }

        return strMessageToReturn;
    }

    /**
     * Return the HttpResponse result of adding cloud participants to share
     * the asset identified by vaultId.
     *
     * @param vaultId the cloud assetId that is being shared
     * @param recipients the cloud participants  to whom the item is to be shared
     * @param message the note sent with the share
     * @param nApiVersion the API version; only 200 is handled
     * @param addShareParams additional share parameters
     *
     * @return the HttpResponse required to complete the operation,
     *         null otherwise
     */
    public HttpResponse addShare(final String vaultId,
                                 final List<CloudParticipant> recipients,
                                 final String message,
                                 final int nApiVersion,
                                 final HashMap<String, Object> addShareParams)
    {
        TagLogger.debug("RP-Share", "AddAShare ++");
        HttpResponse partialShareResponse = null;
        // -1 marks that no response was parsed. It stays -1 when the version isn't 200, when no
        // recipient qualifies, or when execute throws.
        setStatusCode(-1);
        JSONObject jsonRequestToSend = null;

        // Only API version 200 builds a body. Any other version leaves it null, so no request is
        // sent and the generic error below is set.
        switch (nApiVersion) {
            case 200:
                jsonRequestToSend = buildShareBody("POST", true, vaultId, recipients, message, addShareParams);
                break;
            default:
                jsonRequestToSend = null;
                break;
        }


        if (nApiVersion == 200 && jsonRequestToSend != null) {

            // build the full URL
            String strShareLinkUrl = config.getBaseUrl() + headerValues[2];
            TagLogger.debug("RP-Share", "AddAShare request : " + strShareLinkUrl);

            // create the post request
            HttpPost postRequest = new HttpPost(strShareLinkUrl);

            // The catch clauses below go from subclasses of IOException to IOException and then to
            // Exception. Java rejects a subclass catch placed after its superclass, so keep this
            // order.
            try {
                // set its headers
                setShareRequestHeaders(postRequest);

                // add the request
                if (jsonRequestToSend != null)
                    postRequest.setEntity (new StringEntity (jsonRequestToSend.toString(), "UTF-8"));

                TagLogger.debug("RP-Share", "AddAShare calling super.execute ");

                // call shared super exec
                partialShareResponse = super.execute(postRequest);

                TagLogger.debug("RP-Share", "AddAShare calling parseLoginAnswer");

                // now try to parse it
                parseShareResponse(partialShareResponse);
            }
            catch (UnsupportedEncodingException e) {
                TagLogger.error("RP-Share", "AddAShare UnsupportedEncodingException " + e.getMessage());
                setLastError(e);
            }
            catch (SocketTimeoutException e) {
                TagLogger.error("RP-Share", "AddAShare SocketTimeoutException " + e.getMessage());
                setLastError(e);
            }
            catch (ClientProtocolException e) {
                TagLogger.error("RP-Share", "AddAShare ClientProtocolException " + e.getMessage());
                setLastError(e);
            }
            catch (IOException e) {
                TagLogger.error("RP-Share", "AddAShare Login IOException " + e.getMessage());
                setLastError(e);
            }
            catch (Exception e) {
                TagLogger.error("RP-Share", "AddAShare Login Exception " + e.getMessage());
                setLastError(e);
            }
        }
        else {
            // This replaces the more specific error that buildShareBody recorded, such as the one
            // for no valid recipient.
            setLastError(new Exception("Operation that includes HtppClientURLSharer failed!"));
        }

        TagLogger.debug("RP-Share", "AddAShare -- ");

        // parseShareResponse has already read this response's body and consumed its content.
        // Callers should rely on the status line or the stored status code rather than reading the
        // entity again. Null means no request was sent or execution threw.
        return partialShareResponse;
    }

    /**
     * Authorizes a share link and returns either the shared media item
     * or the asset id from the answer
     *
     * @param shareLink the share link to authorize
     * @param ownerCloudDevice the cloud device the parsed item belongs to
     * @param bParseItem true to return a {@link MediaItem}, false to return the asset id
     *
     * @return the parsed result, null otherwise
     */
    public Object authorizeShareLink(final com.altarel.util.URL shareLink,
                                     final CloudDevice ownerCloudDevice,
                                     final boolean bParseItem)
    {
        TagLogger.debug("RP-Share", "authShareLink ++ shareLink : " + shareLink);
        Object authResult = null;

        // set the get request
        setAuthPath("GET");

        // build the full URL
        String strAuthLinkUrl = config.getBaseUrl() + headerValues[2];
        TagLogger.debug("RP-Share", "authShareLink request : " + strAuthLinkUrl);

        // create the get request
        HttpGet getRequest = new HttpGet(strAuthLinkUrl);

        // set its headers
        String strContentDisposition = "Share" + " " + shareLink.getFileName();
        // Here the signature input is "Share " plus the link's file name, in place of the RPC
        // token that the other requests use.
        setShareRequestHeaders(getRequest, strContentDisposition);

        try {
            // call shared super exec
            HttpResponse authResponse = super.execute(getRequest);

            // now try to parse it
            if (bParseItem) {
                // With bParseItem the result is a MediaItem, otherwise it is the asset id String.
                // Callers must cast according to the flag they passed.
                authResult = parseAuthResponseMediaItem(authResponse, ownerCloudDevice);
            }
            else {
                authResult = parseAuthResponse(authResponse);
            }
        }
        catch(UnsupportedEncodingException e) {
            TagLogger.error("RP-Share", "authShareLink UnsupportedEncodingException " + e.getMessage());
            setLastError(e);
        }
        catch(SocketTimeoutException e) {
            TagLogger.error("RP-Share", "authShareLink SocketTimeoutException " + e.getMessage());
            setLastError(e);
        }
        catch(ClientProtocolException e) {
            TagLogger.error("RP-Share", "authShareLink ClientProtocolException " + e.getMessage());
            setLastError(e);
        }
        catch(IOException e) {
            TagLogger.error("RP-Share", "authShareLink Login IOException " + e.getMessage());
            setLastError(e);
        }
        catch(Exception e) {
            TagLogger.error("RP-Share", "authShareLink Login Exception " + e.getMessage());
            setLastError(e);
        }


        TagLogger.debug("RP-Share", "authShareLink --");

        return authResult;
    }

    /**
     * Set Http request headers
     *
     * @param targetRequest the HTTP request
     */
    private void setShareRequestHeaders(HttpRequestBase targetRequest) {
        // Signing reads headerValues, so the method and path must be set before this is called.
        TagLogger.debug("RP-Share", "setShareRequestHeaders ++");

        // set headers
        targetRequest.setHeader("Accept", "application/json");
        targetRequest.setHeader("Content-Type", "application/json; charset=utf-8");

        TagLogger.debug("RP-Share", "setShareRequestHeaders " + headerValues[2]);

        // sign it
        signRequest(headerValues, targetRequest, getRpcToken(), null);

        TagLogger.debug("RP-Share", "setShareRequestHeaders --");
    }

    /**
     * Same as the one-argument variant, except that signRequest receives the given content
     * disposition instead of getRpcToken().
     */
    private void setShareRequestHeaders(HttpRequestBase targetRequest, String strContentDisposition) {
        TagLogger.debug("RP-Share", "setShareRequestHeaders ++");

        // set headers
        targetRequest.setHeader("Accept", "application/json");
        targetRequest.setHeader("Content-Type", "application/json; charset=utf-8");

        TagLogger.debug("RP-Share", "setShareRequestHeaders " + headerValues[2]);


        // sign it
        signRequest(headerValues, targetRequest, strContentDisposition, null);

        TagLogger.debug("RP-Share", "setShareRequestHeaders --");
    }

    /**
     * Sets the method and the base path "<config path>/media_info/<vaultId>/share". Callers may
     * append further segments to headerValues[2] afterwards.
     */
    private void setSharePath(String strHttpMethod, String vaultId) {
        TagLogger.debug("RP-Share", "preparePartialShareRequest ++");

        // set the target HTTP method
        headerValues[0] = strHttpMethod;

        // set the path
        headerValues[2] = config.getPath();
        headerValues[2] += "/media_info";
        headerValues[2] += "/";
        headerValues[2] += vaultId;
        headerValues[2] += "/share";

        headerValues[3] = "";

        TagLogger.debug("RP-Share", "preparePartialShareRequest --");
    }

    /**
     * Builds "<config path>/media_info/share/auth", which carries no asset id.
     */
    private void setAuthPath(String strHttpMethod) {
        // set the target HTTP method
        headerValues[0] = strHttpMethod;

        // set the path
        headerValues[2] = config.getPath();
        headerValues[2] += "/media_info";
        headerValues[2] += "/share";
        headerValues[2] += "/auth";
    }

    /**
     * Returns the share request body, or null with the last error set when no recipient qualifies
     * or building fails. headerValues is changed even when null is returned.
     */
    private JSONObject buildShareBody(String strHttpMethod,
                                      boolean bAddRecipientSegment,
                                      String vaultId,
                                      List<CloudParticipant> addShareRecipients,
                                      String message,
                                      HashMap<String, Object> addShareParams)
    {
        TagLogger.debug("RP-Share", "preparePartialShareRequest ++");
        JSONObject jsonObjectToSend;
        int nRecipientsNeeded = 0;

        // prepare outside of the 'if'
        setSharePath(strHttpMethod, vaultId);

        if (bAddRecipientSegment) {
            headerValues[2] += "/recipients";
        }

        // send the recipients list
        try {
            JSONArray recipientsJsonArray = new JSONArray();

            // A null recipient list throws NullPointerException, which the generic catch below
            // turns into a null result. Recipients with negative flags or a null id are skipped
            // and are not counted.
            for (CloudParticipant toRecipient : addShareRecipients) {
                // avoid including inconsistent recipients
                if ((toRecipient.getFlags() >= 0) && (toRecipient.getId() != null)) {
                    // send the Json data
                    JSONObject jsonObjSend = toRecipient.toJson();
                    // toString(10) indents the logged JSON by 10 spaces per level.
                    TagLogger.debug("RP-Share", "preparePartialShareRequest jsonObjSend : " + jsonObjSend.toString(10));
                    recipientsJsonArray.put(jsonObjSend);
                    ++nRecipientsNeeded;
                }
            }

            // At least one recipient must pass the filter, otherwise no body is built.
            if (nRecipientsNeeded > 0) {
                jsonObjectToSend = new JSONObject();

                // In org.json, putting a null value removes the key, so a null message leaves
                // "note" out of the body.
                jsonObjectToSend.put("recipients", recipientsJsonArray);



                // put message
                jsonObjectToSend.put("note", message);

                // Intent and partner are added only when partner info isn't disabled in the
                // configuration.
                if (!ConfigManager2.getConfig().isPartnerInfoDisabled()) {
                    jsonObjectToSend.put("intent", "sharing");
                    jsonObjectToSend.put("partner", ConfigManager2.getConfig().getPartner());
                }



                return jsonObjectToSend;
            }

            TagLogger.error("RP-Share", "preparePartialShareRequest ERROR : no valid recipient found for sharing");
            setLastError(new Exception("no valid recipient found for sharing"));
        }
        catch(JSONException e) {
            TagLogger.error("RP-Share", "preparePartialShareRequest JSONException " + e.getMessage());
            setLastError(e);
        }
        catch(Exception e) {
            TagLogger.error("RP-Share", "preparePartialShareRequest Login Exception " + e.getMessage());
            setLastError(e);
        }

        TagLogger.debug("RP-Share", "preparePartialShareRequest -- ");
        return null;
    }

    /**
     * Any status from 200 to 206 is stored as 200. Other statuses are stored as they are, together
     * with an error. The body is read in both cases, and the finally block consumes the entity so
     * HttpClient can release the connection.
     */
    private String parseShareResponse(HttpResponse partialShareAnswer) {
        TagLogger.debug("RP-Share", "parseShareRequest  ++");

        String strMessageToReturn = null;
        HttpEntity entity = null;

        try {
            // get response message
            int nResponseMsg = partialShareAnswer.getStatusLine().getStatusCode();

            // get entity
            entity = partialShareAnswer.getEntity();

            // check if we got a valid response
            if (nResponseMsg >= 200 && nResponseMsg < 207)
            {
                setStatusCode(200);
            }
            else {
                // login failed, just say why
                setLastError(buildStatusError(nResponseMsg, partialShareAnswer.getStatusLine().toString()));
                setStatusCode(nResponseMsg);
            }

            // get answer string - could be expensive
            strMessageToReturn = EntityUtils.toString(entity, "UTF-8");
        }
        catch (ParseException pe) {
            setLastError(pe);
            pe.printStackTrace();
        }
        catch (IOException ioe) {
            setLastError(ioe);
            ioe.printStackTrace();
        }
        finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                }
                catch (IOException e) {
                    TagLogger.debug("RP-Share", "parseShareRequest  entity not consume properly");
                }
            }
        }

        TagLogger.debug("RP-Share", "parseShareRequest  -- strMessageToReturn: " + strMessageToReturn);

        return strMessageToReturn;
    }

    /**
     * Accepts only 200 and 201, both stored as 200, and returns the "id" field. A non-JSON body or
     * a missing "id" throws JSONException, which is recorded and yields null. The finally block
     * still runs on the early returns.
     */
    private String parseAuthResponse(HttpResponse shareLinkResponse) {
        String strMessageToReturn = null;
        HttpEntity entity = null;
        String assetId = null;

        try {
            // get response message
            int nResponseMsg = shareLinkResponse.getStatusLine().getStatusCode();

            // check if we got a valid response
            if ((nResponseMsg == java.net.HttpURLConnection.HTTP_CREATED) ||
                (nResponseMsg == java.net.HttpURLConnection.HTTP_OK))
            {
                setStatusCode(java.net.HttpURLConnection.HTTP_OK);
                // get entity
                entity = shareLinkResponse.getEntity();

                // get answer string - could be expensive
                String strResponse = EntityUtils.toString(entity, "UTF-8");

                TagLogger.debug("RP-Share", "parseAuthRequest  strAuthRequestAnswer: " + strResponse);

                // Get the json format
                JSONObject jsonObj = new JSONObject(strResponse);

                TagLogger.debug("RP-Share", "parseAuthRequest  -- early strMessageToReturn: " + jsonObj.toString(10));
                assetId = jsonObj.getString("id");
                return assetId;
            }
            else {
                // auth request failed, just say why
                setStatusCode(nResponseMsg);
                setLastError(new Exception("Auth link failed with status code: " + nResponseMsg));
                entity = shareLinkResponse.getEntity();
                return assetId;
            }
        }
        catch (ParseException pe) {
            setLastError(pe);
            pe.printStackTrace();
        }
        catch (IOException ioe) {
            setLastError(ioe);
            ioe.printStackTrace();
        }
        catch (JSONException je) {
            setLastError(je);
            je.printStackTrace();
        }
        finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                }
                catch (IOException e) {
                    TagLogger.debug("RP-Share", "parseAuthRequest  entity not consume properly");
                }
            }
        }

        TagLogger.debug("RP-Share", "parseAuthRequest  -- strMessageToReturn: " + strMessageToReturn);

        return assetId;
    }

    /**
     * Uses the same status rule as parseAuthResponse. If parseEntity returns an entity that isn't
     * a MediaItem, the cast throws ClassCastException. This is not caught here and reaches the
     * generic catch in authorizeShareLink.
     */
    private MediaItem parseAuthResponseMediaItem(HttpResponse authResponse,
                                                 CloudDevice ownerCloudDevice)
    {
        TagLogger.debug("RP-Share", "parseAuthRequestForMediaItemProperties ++");
        String strMessageToReturn = null;
        HttpEntity entity = null;
        MediaItem authorizedItem = null;

        try {
            // get response message
            int nResponseMsg = authResponse.getStatusLine().getStatusCode();

            // check if we got a valid response
            if ((nResponseMsg == java.net.HttpURLConnection.HTTP_CREATED) ||
                (nResponseMsg == java.net.HttpURLConnection.HTTP_OK))
            {
                setStatusCode(java.net.HttpURLConnection.HTTP_OK);
                // get entity
                entity = authResponse.getEntity();

                // get answer string - could be expensive
                strMessageToReturn = EntityUtils.toString(entity, "UTF-8");

                // Get the json format
                JSONObject jsonObjectReturn = new JSONObject(strMessageToReturn);

                TagLogger.debug("RP-Share", "parseAuthRequestForMediaItemProperties early strMessageToReturn: " + jsonObjectReturn.toString(10));
                authorizedItem = (MediaItem)CloudMediaParser.parseEntity(jsonObjectReturn, ownerCloudDevice);
            }
            else {
                // auth request failed, just say why
                setStatusCode(nResponseMsg);
                setLastError(new Exception("Auth link failed with status code: " + nResponseMsg));
                entity = authResponse.getEntity();
                return authorizedItem;
            }
        }
        catch (ParseException pe) {
            setLastError(pe);
            pe.printStackTrace();
        }
        catch (IOException ioe) {
            setLastError(ioe);
            ioe.printStackTrace();
        }
        catch (JSONException je) {
            setLastError(je);
            je.printStackTrace();
        }
        finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                }
                catch (IOException e) {
                    TagLogger.debug("RP-Share", "parseAuthRequestForMediaItemProperties  entity not consume properly");
                }
            }
        }

        TagLogger.debug("RP-Share", "parseAuthRequestForMediaItemProperties  -- ");

        return authorizedItem;
    }

    /**
     * The interface to be used when the call is asynchronous and has
     * a link as the result
     */
    public interface LinkCallback {
        void onLinkResult(String strLink, Exception e);
    }

    /**
     * The interface to be used when the call is asynchronous and has
     * a media item as the result
     */
    public interface MediaCallback {
        void onMediaResult(MediaEntity mediaItem, Exception e);
    }
}
