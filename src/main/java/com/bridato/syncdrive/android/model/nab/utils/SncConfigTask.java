/*
 * Finishes authentication from saved state on a background thread and reports the result. The
 * constructor takes a snapshot of the lcid, the decrypted access and refresh tokens, and the
 * current and previous location URIs from the "ch_prefs" preferences. doInBackground passes them
 * to AtpHelper.completeAuth, and onPostExecute hands the resulting exception, or null on success,
 * to the callback.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

public class SncConfigTask extends AsyncTask<Void,Void,Exception> {

	final AtpHelper mAtpHelper;
	final SharedPreferences prefs;
	String prevSncLocationUri;
	String sncLocationUri;
	String lcid;
	String accessToken; 
	String refreshToken;
	private SncConfigDownloadCallBack mcallBack;
	private NabUtil mNabUtil;
    public SncConfigTask(Log log, LooperUtils looperUtils, AtpHelper helper,Context context,SncConfigDownloadCallBack callBack, NabUtil nabUtil) {
        super(log, looperUtils);
        prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // mNabUtil has to be set before loadTokensAndUrls runs, because that method uses it to
        // decrypt the stored tokens.
        mNabUtil = nabUtil;
        loadTokensAndUrls();
        mAtpHelper = helper;
        mcallBack = callBack;
    }

    @Override
    protected void onPostExecute(Exception e) {
        mcallBack.sncConfigDownloadSuccess(e);
    }
    
    private void loadTokensAndUrls() {
        lcid = prefs.getString("lcid", null);
		String encryptedToken = prefs.getString("sl_token", null);
		accessToken = mNabUtil.getDecryptedValue(encryptedToken);
		encryptedToken = prefs.getString("refresh_token", null);
		refreshToken = mNabUtil.getDecryptedValue(encryptedToken);
        sncLocationUri = prefs.getString("location.uri", null);
        prevSncLocationUri = prefs.getString("prev_location.uri", null);
    }

	@Override
	protected Exception doInBackground(Void... params) {
		
		Exception e = null;
		
		// Only the lcid, access token and location URI are required; the refresh token and
		// previous URI may be null. A null or empty required value skips the call and reports
		// NabException(2). Any exception from completeAuth is returned rather than thrown.
		if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(sncLocationUri)) {
			try {
			mAtpHelper.completeAuth(lcid, accessToken,refreshToken, sncLocationUri, prevSncLocationUri, true);
		}  catch (Exception e1) {
			e = e1;
		}	
	}
		else {
			e = new NabException(2);
		}
		
		return e;

	}
	
	
	

}
