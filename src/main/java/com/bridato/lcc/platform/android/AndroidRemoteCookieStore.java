package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Log;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store chosen by "useCookieContentProvider". No cookie content provider ships with
 * the app, so the cookies are kept for the process, as the local store keeps them in memory.
 */
class AndroidRemoteCookieStore extends BasicCookieStore {
    private final Log log;

    AndroidRemoteCookieStore(Context context, Log log) {
        this.log = log;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        log.debug("AndroidRemoteCookieStore", "addCookie " + (cookie != null ? cookie.getName() : null));
        super.addCookie(cookie);
    }
}
