/*
 * Answers SDK request messages on a background looper. Each Message carries a request Bundle and a
 * replyTo Messenger, and its what code picks one of five branches. Each branch fills a fresh
 * response Bundle and sends it back under the same what code. The share branch queries the content
 * resolver for file metadata, asks ShareManager for a share and RemoteShareTokenController for its
 * token, and turns the result into per-token download URLs. The thumbnail branch delegates to
 * ThumbnailBuilder, and unknown codes are only logged.
 */
package com.bridato.syncdrive.android.model.sdk;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.share.RemoteShareTokenController;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.util.Log;
import com.minonia.cloud.sdk.Customer;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CloudInterfaceServiceHandler extends Handler {
    private final static String TAG = "CloudInterfaceServiceHandler";

    /**
     * Held weakly so the handler does not by itself keep the service context reachable;
     * createShare reads it through get().
     */
    WeakReference<Context> contextRef;

    /**
     * replyMessenger, requestBundle and responseBundle are per-message state overwritten at the
     * start of every handleMessage, which works because the looper delivers messages one at a
     * time.
     */
    Messenger replyMessenger;

    Bundle requestBundle;
    Bundle responseBundle;
    private VaultContract.File file;
    private BundleFactory bundleFactory;
    private ShareManager shareManager;
    private RemoteShareTokenController shareTokenController;
    private TextUtils textUtils;
    private AuthenticationManager authenticationManager;
    private ThumbnailBuilder thumbnailBuilder;
    private Log log;
    private Converter converter;

    public CloudInterfaceServiceHandler(Context context, VaultContract.File file, BundleFactory
            bundleFactory, ShareManager shareManager, AuthenticationManager authenticationManager,
            Converter converter, RemoteShareTokenController shareTokenController, HandlerThread
            handlerThread, TextUtils textUtils, ThumbnailBuilder thumbnailBuilder, Log log) {
        // Binding to the HandlerThread's looper makes handleMessage run on that thread rather than
        // on the sender's.
        super(handlerThread.getLooper());
        contextRef = new WeakReference<>(context);
        this.file = file;
        this.bundleFactory = bundleFactory;
        this.shareManager = shareManager;
        this.authenticationManager = authenticationManager;
        this.converter = converter;
        this.shareTokenController = shareTokenController;
        this.textUtils = textUtils;
        this.thumbnailBuilder = thumbnailBuilder;
        this.log = log;
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        final int what = msg.what;
        final int libraryVersion;
        replyMessenger = msg.replyTo;

        Message reply = null;

        requestBundle = msg.getData();
        String apiKey = requestBundle.getString("api_key");
        // A new Bundle per message keeps values from an earlier reply out of this one.
        responseBundle = BundleFactory.createBundle();

        switch (what) {
        // Alert
        case 0:
            // getInt yields 0 when the key is absent. A third-party token is added only when the
            // api key is exactly "dev" and the version is 2; every other case, including a null
            // key, replies with an empty Bundle.
            libraryVersion = requestBundle.getInt("library_version");
            String thirdPartyToken = null;

            // ////////////////////////////////////////////////
            // THIS CODES IS JUST FOR TEST PURPOSE

            if (apiKey == null) {
                // Do nothing, is test purpose
            } else if (2 == libraryVersion) {
                // Send a the third party token
                if ("dev".equals(apiKey)) {
                    thirdPartyToken = "dummy third party token";
                }
            }
            // ///////////////////////////////////////////////

            if (thirdPartyToken != null) {
                responseBundle.putString("third_party_token", thirdPartyToken);
            }
            // Message.obtain with a null target only builds the reply; it is sent through
            // replyMessenger after the switch.
            reply = Message.obtain(null, 0);
            break;

        // Customer
        case 3000:
            // Send back to SDK Customer
            Customer customer;
            // Replies under code 3000 with a Customer holding fixed primary and secondary values.
            customer = new Customer();
            customer.setSecondaryValue("dummy lcid");
            customer.setPrimaryValue("dummy mdn");
            responseBundle.putParcelable("customer", customer);
            reply = Message.obtain(null, 3000);
            break;

        // Get Provider Information
        case 1000:
            log.verboseFormat(TAG, "send MediaProviderInfo back to SDK");

            // Send back to SDK provider information
            MediaProviderInformation providerInformation;
            // Every field is set to a fixed string, and the folder and file ids carry
            // MetadataCursor's two virtual thumbnail column names. Only the provider id comes from
            // live data: the file API URI.
            providerInformation = new MediaProviderInformation();
            providerInformation.setProviderName("_id");
            providerInformation.setThumbnailUrl("checksum");
            providerInformation.setPreviewUrl("contentToken");
            providerInformation.setUploadUrl("extension");
            providerInformation.setMimeType("height");
            providerInformation.setServiceUrl("name");
            providerInformation.setIconUrl("size");
            providerInformation.setProviderKey("timelineDate");
            providerInformation.setDisplayName("versionCreated");
            providerInformation.setContentType("width");
            providerInformation.setFolderId(MetadataCursor.VIRTUAL_COLUMN_SQUARE_THUMBNAIL);
            providerInformation.setFileId(MetadataCursor.VIRTUAL_COLUMN_ASPECT_THUMBNAIL);

            providerInformation.setProviderId(file.getApiUri().toString());
            providerInformation.setDescription("orientation");
            responseBundle.putParcelable("media_provider_information",
                    providerInformation);
            reply = Message.obtain(null, 1000);
            break;

        // Get Share
        case 2000:
            log.verboseFormat(TAG, "send Share back to SDK");

            // Send back to SDK Share
            List<String> selectedMediaContentTokens = requestBundle.getStringArrayList
                ("selected_media_content_tokens");
            // When the share service throws, createShare returns null and that null Share is still
            // sent back under code 2000.
            Share share = createShare(selectedMediaContentTokens);

            responseBundle.putParcelable("share", share);
            reply = Message.obtain(null, 2000);
            break;

        // Get Thumbnail
        case 4000:
            String token = requestBundle.getString("thumbnail_token_key");
            String checksum = requestBundle.getString("thumbnail_checksum_key");
            // getBoolean defaults to false when the key is absent, so such a request is treated as
            // non-square.
            boolean isSquare = requestBundle.getBoolean("thumbnail_square_key");

            log.verboseFormat(TAG, "got Thumbnail request : %s", token);
            // The last argument is !isSquare, the same convention MetadataCursor uses (true for
            // the aspect column), and type 1 matches it too. The URL is null when, for example,
            // the checksum is missing.
            String thumbnailUri = thumbnailBuilder.buildThumbnailUrl(checksum, token, 1, !isSquare);
            responseBundle.putString("thumbnail_uri_key", thumbnailUri);
            // Echoing the token lets the client match this asynchronous reply to its request.
            responseBundle.putString("thumbnail_token_key", token);
            reply = Message.obtain(null, 4000);
            log.verboseFormat(TAG, "send Thumbnail back to SDK : %s", token);
            break;

        default:
            log.verboseFormat(TAG, "The message %d is not supported", what);
            break;
        }

        // The default branch leaves reply null, so an unsupported code gets no answer.
        if (reply != null) {
            reply.setData(responseBundle);

            try {
                // A RemoteException, such as when the client process has died, is only printed and
                // the reply is dropped.
                replyMessenger.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Maps each content token that the share covers to an NWB authorization header value and a
     * download URL. Returns null when creating the share or fetching its token throws
     * ModelException. Only tokens found by the metadata query reach the share service.
     */
    private Share createShare(List<String> contentTokens) {
        Share share = null;

        Map<String, ShareInfo> map = new HashMap<String, ShareInfo>();
        ArrayList<String> placeholders = new ArrayList<String>();
        // One "?" per token keeps the values out of the SQL text; for example, three tokens give
        // "contentToken in (?,?,?)" with the tokens bound in the same order.
        for (String contentToken : contentTokens) {
            placeholders.add("?");
        }

        final Cursor metadataCursor = contextRef.get().getContentResolver()
                .query(file.getFileUri(), new String[]{
                        "name",
                        "contentToken",
                        "mimeType",
                        "size",
                        "repository",
                        "parentPath"
                }, "contentToken in (" + TextUtils.join(",", placeholders) + ")",
                contentTokens
                        .toArray(new String[contentTokens.size()]), null);
        final List<Resource> resourceList = new ArrayList<Resource>();

        // Every row becomes a resource of type "file" and subtype "image", whatever its mime type.
        while (metadataCursor.moveToNext()) {
            final Resource resource = new Resource();
            resource.setName(metadataCursor.getString(metadataCursor.getColumnIndex("name")));
            resource.setContentToken(metadataCursor.getString(metadataCursor.getColumnIndex(
                    "contentToken")));
            resource.setMimeType(metadataCursor.getString(metadataCursor.getColumnIndex("mimeType")));
            resource.setType("file");
            resource.setSubtype("image");
            resource.setSize(metadataCursor.getLong(metadataCursor.getColumnIndex("size")));
            resource.setUri(String.format("%s%s:%s", "dv-file://",
                    authenticationManager.getDvUserId(),
                    Converter.encodeRfc3986(String.format("%s%s/%s", metadataCursor.getString
                            (metadataCursor.getColumnIndex("repository")), metadataCursor
                            .getString(metadataCursor.getColumnIndex("parentPath")),
                            resource.getName()))));
            resourceList.add(resource);
        }
        // Closing the cursor here means it is not held open during the share-service calls that
        // follow.
        metadataCursor.close();

        com.bridato.lcc.cs.model.Share csShare = null;
        String nwBToken = null;
        try {
            // The share is requested with 60 * 60 = 3600, and its token is then fetched by share
            // id. A ModelException from either call discards the share.
            csShare = shareManager.createPrintShare(resourceList, 60 * 60);
            nwBToken = shareTokenController.getAuthTokenOfShare(csShare.getId(), null, null, null);

            log.verboseFormat(TAG, "share will expires in %d secs", csShare.getExpiresIn());
        } catch (ModelException e) {
            e.printStackTrace();
            csShare = null;
        }

        if (csShare != null) {
            // Resources are read back from the returned share, so the URIs, links and content
            // tokens used below are the ones the share holds.
            Vector<Resource> resources = (Vector<Resource>) csShare.getResources();
            for (Resource resource : resources) {
                // create uri
                StringBuilder sb = new StringBuilder();

                String fileUuid = resource.getUri();
                // Every link whose rel is "dv" appends its href followed by "/file/content?uri=";
                // with no such link, the URL is just the encoded URI. Example: href "H" and URI "x
                // y" give "H/file/content?uri=x+y".
                for (Link link : (Vector<Link>) resource.getLinks()) {
                    if ("dv".equals(link.getRel())) {
                        sb.append(link.getHref());
                        sb.append("/file/content?uri=");
                    }
                }
                sb.append(URLEncoder.encode(fileUuid));

                // Keyed by content token, so a duplicate token overwrites the earlier entry, and
                // every entry carries the same NWB token text.
                map.put(resource.getContentToken(), new ShareInfo(String.format("NWB token=\"%s\" authVersion=\"1.0\"",
                        nwBToken), sb.toString()));
            }

            // A Share is built even when the map is empty.
            share = new Share(map);
        }

        return share;

    }


}
