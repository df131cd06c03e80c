/*
 * Declares the Retrofit call that posts a JSON body to a three-segment path with explicit client
 * headers; RestoreFinalizeTask builds and calls it.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import org.json.JSONObject;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RecoveryResponse {

	/**
	 * encode = false inserts path values unescaped, so the value restore/finalize keeps its slash
	 * and the request goes to /restore/finalize/{lcid}/{repo}.
	 */
	@POST("/{path}/{lcid}/{repo}")
    String sendResponse(@Header("X-Client-Platform") String X_Client_Platform,
                        @Header("X-Client-Identifier") String X_Client_Identifier,
                        @Header("Accept-encoding") String Accept_encoding,
                        @Header("Accept") String Accept,
                        @Header("Authorization") String authorization,
                        @Header("User-Agent") String UserAgent,
                        @Path(value = "path", encode = false) String path,
                        @Path(value = "lcid", encode = false) String lcid,
                        @Path(value = "repo", encode = false) String repo,
                        @Body JSONObject body);

}
