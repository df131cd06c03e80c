package com.bridato.syncdrive.android.model.auth;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;

/**
 * Supplies auth tokens; getAuthTokenIfNeeded starts authentication only when a stored token or
 * the user id is missing.
 */
public interface AuthenticationManager {

    public SnsAuthToken getAuthToken() throws ModelException;

    public SnsAuthToken getAuthToken(boolean refresh, boolean allowRetry) throws ModelException;

    public boolean getAuthTokenIfNeeded() throws ModelException;

    public String getShortLivedToken();

    public String getNwbToken();

    public String getDvUserId();

    public void cancelAuthentication();
}
