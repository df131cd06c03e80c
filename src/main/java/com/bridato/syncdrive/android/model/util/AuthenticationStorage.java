/*
 * Keeps authentication state in memory as a single injected instance, mirroring most of it to
 * PreferenceManager so it survives restarts. The constructor loads the stored tokens, user id,
 * email key, login flag and debug setting once; setters update the field and write the preference
 * together. Token expiry is judged from a lifetime and timestamp held only in memory, and a short
 * synchronized list remembers access tokens already known to be expired.
 */
package com.bridato.syncdrive.android.model.util;

import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationStorage {

    /**
     * Group 1 captures the quoted value after NWB token=; the lazy match stops at the first
     * closing quote.
     */
    public static final Pattern tokenPattern = Pattern.compile("NWB token=\"(.*?)\"");

    private String contextToken;
    private String shortLivedToken;
    private long tokenTimestamp;
    private long tokenLifetime;
    private String dvUserUid;
    private String emailKey;
    private boolean loggedIn;
	private boolean verboseLogging;
    /**
     * Holds at most five tokens in insertion order; access is guarded by synchronizing on the list
     * itself.
     */
    private final ArrayList<String> expiredAccessTokens = new ArrayList<String>();
    /**
     * Volatile so a flag set on one thread is seen by others without locking.
     */
    private volatile boolean refreshPending;
    private final Log log;
    private final PreferenceManager preferenceManager;

    @Inject
    public AuthenticationStorage(PreferenceManager pm, Log logWrapped) {
        preferenceManager = pm;
        log = logWrapped;

        shortLivedToken = preferenceManager.getAccessToken();
        contextToken = preferenceManager.getContextToken();
        dvUserUid = preferenceManager.getString("UserID", "");

        emailKey = preferenceManager.getString("emailkey", null);
        // The login flag is stored as the text "true" or "false"; a missing value reads as false.
        loggedIn = Boolean.parseBoolean(preferenceManager.getString("user_login_status_key", "false"));
        verboseLogging = preferenceManager.isInDebugMode();
    }

    public final String getContextToken() {
        return contextToken;
    }

    public final void setContextToken(String contextToken) {
        log.verboseFormat("AuthenticationStorage", "setContextToken: context token updated");
        this.contextToken = contextToken;
        preferenceManager.setContextToken(this.contextToken);
    }


    public final String getDvUserUid() {
        return dvUserUid;
    }

    public final void setDvUserUid(String dvUserUid) {
        log.verboseFormat("AuthenticationStorage", "setDvUserUid was: %s will be: %s", this.dvUserUid, dvUserUid);
        this.dvUserUid = dvUserUid;
        preferenceManager.putString("UserID", this.dvUserUid);
    }


    public final void setUserLoginStatus(boolean login) {
        // Writes only the preference; the in-memory loggedIn flag is left unchanged, unlike
        // setLoggedIn.
        preferenceManager.putString("user_login_status_key", String.valueOf(login));
    }

    /**
     *
     * Get short lived token
     */
    public final String getShortLivedToken() {
        return shortLivedToken;
    }

    /**
     * set short lived token when refreshing token
     */
    public final void setShortLivedToken(String shortLivedToken) {
		if (verboseLogging) {
            log.verboseFormat("AuthenticationStorage", "setShortLivedToken: short lived token updated");
		}
        this.shortLivedToken = shortLivedToken;
        preferenceManager.setAccessToken(this.shortLivedToken);
    }

    /*
    Clear all sensitive authentication info
     */
    public final void clearCredentials() {
        // Tokens and user id are overwritten with empty strings rather than removed; the login
        // flag and expired-token list are not touched.
        setContextToken("");
        setDvUserUid("");
        setShortLivedToken("");
        setTokenTimes(0, 0);
        emailKey = null;
        preferenceManager.putString("emailkey", null);
    }

    private void setTokenTimes(long lifetime, long timestamp) {
        tokenLifetime = lifetime;
        tokenTimestamp = timestamp;
    }

    public final void setTokenLifetime(String lifetime) {
        try {
            // The lifetime is counted from now; unparseable text resets both times to 0, which
            // makes isTokenExpired true.
            setTokenTimes(Long.parseLong(lifetime), System.currentTimeMillis());
        } catch (Exception ex) {
            setTokenTimes(0, 0);
        }
    }

    public final boolean isTokenExpired(int endpoint) {
        // A token counts as expired after half its lifetime; e.g. lifetime 3600000 set at time T
        // expires after T + 1800000, and after a reset to 0 and 0 it is always expired.
        return System.currentTimeMillis() > (tokenTimestamp + (tokenLifetime / 2));
    }
    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final boolean isAccountDeactivated() {
        return preferenceManager.isDvAccountDeactivated();
    }

    public final void setLoggedIn(boolean loggedInWrapped) {
        loggedIn = loggedInWrapped;
        setUserLoginStatus(loggedInWrapped);
    }

    public final void addExpiredAccessToken(String token) {
        synchronized (expiredAccessTokens) {
            // Duplicates are not added; after adding, the oldest entries are removed from the
            // front until five remain.
            if (!expiredAccessTokens.contains(token)) {
                expiredAccessTokens.add(token);
                log.verboseFormat("AuthenticationStorage", "addExpiredAccessToken: token added");
            }			else {
                log.verboseFormat("AuthenticationStorage", "addExpiredAccessToken: token is on the list already");
			}
            while (5 < expiredAccessTokens.size()) {
                log.verboseFormat("AuthenticationStorage", "addExpiredAccessToken: List is too large. Removing old item");
                expiredAccessTokens.remove(0);
            }
        }
    }

    public final boolean isAccessTokenExpired(String token) {
        synchronized (expiredAccessTokens) {
            boolean ret = expiredAccessTokens.contains(token);
			if(verboseLogging) {
                log.verboseFormat("AuthenticationStorage", "isAccessTokenKnownToBeExpired: returning %b", ret);
			}
            return ret;
        }
    }

    public final boolean isRefreshPending() {
        return refreshPending;
    }

    public final void setRefreshPending(boolean val) {
        refreshPending = val;
    }
}
