/*
 * Sends one restore/finalize POST for an item and reports the outcome through
 * FinalizeTaskCallback. setup must be called before run, since run reads the item id and the
 * callback that setup stores. run builds a RecoveryResponse client against the configured server
 * host. It copies the client headers from the platform's HTTP manager and adds the Accept type,
 * the authorization token and the lcid preference.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.atp.AtpHttpManager;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.client.Client;

public class RestoreFinalizeTask implements Runnable {

	public static final String TAG = RestoreFinalizeTask.class.getSimpleName();

	private final ApiConfigManager apiConfigManager;
	private final RestAdapter.Builder restBuilder;
	private final AuthenticationManager authManager;
	FinalizeTaskCallback callback;
	private String itemId;
	private final Platform platform;
	private final NabUtil nabUtil;
	private final Client client;

	@Inject
	public RestoreFinalizeTask(RestAdapter.Builder restBuilder,
	                           AuthenticationManager authenticationManager,
	                           ApiConfigManager apiConfigManager,
	                           @Named("atp") Platform platform,
	                           NabUtil nabUtil,
	                           Client client){
		this.authManager = authenticationManager;
		this.apiConfigManager = apiConfigManager;
		this.restBuilder = restBuilder;
		this.platform = platform;
		this.nabUtil = nabUtil;
		this.client = client;
	}

	public final void setup(String itemid, FinalizeTaskCallback c) {
		this.callback = c;
		this.itemId = itemid;
	}

	@Override
	public void run() {
        String serverHost = apiConfigManager.getServerHost();
        // The adapter is rebuilt on every run, so a change to the configured server host applies
        // to the next run.
        RecoveryResponse client = restBuilder.setEndpoint(serverHost).setClient(this.client).
                build().
                create(RecoveryResponse.class);
        final AtpHttpManager atpHttpManager = (AtpHttpManager)platform.getHttpManager();

        // Starting from an empty array, modifyHeaders yields the platform's headers. The loop
        // below picks four of them by exact, case-sensitive key, so an absent one is sent as an
        // empty string, and if a key repeats the last value wins.
        KeyValuePair[] headers = atpHttpManager.modifyHeaders(null, new KeyValuePair[0]);

        String accept_encoding = "", user_agent="", client_identifier="", export_platform="";

        for (KeyValuePair kv : headers){
            String k = kv.getKey();

            if (k.equals("X-Client-Platform")){
                export_platform = kv.getValue();
            }else if (k.equals("X-Client-Identifier")){
                client_identifier = kv.getValue();
            }else if (k.equals("Accept-encoding")){
                accept_encoding = kv.getValue();
            }else if(k.equals("User-Agent")){
                user_agent = kv.getValue();
            }
        }
        // A missing lcid preference yields an empty path segment.
        String lcid = nabUtil.getNabPreferences().getString("lcid", "");

        try {
        // Only a RuntimeException becomes onFailure; success means sendResponse returned, whatever
        // the returned body says.
        client.sendResponse(export_platform, client_identifier, accept_encoding, apiConfigManager.getContentTypeV111(), authManager.getNwbToken(), user_agent,"restore/finalize", lcid, itemId, new JSONObject());
	        callback.onFinalizeSuccess();
        } catch (RuntimeException e) {
	        callback.onFailure();
        }
	}

	public interface FinalizeTaskCallback {
		void onFinalizeSuccess();

		void onFailure();
	}
}
