/*
 * Keeps HTTP cookies in memory in a BasicCookieStore, filled from a private app file on first use.
 * After every added cookie it rewrites that whole file. All reads go through getDelegate, which
 * loads the file once. Only addCookie writes the file, so clear and clearExpired change memory
 * only. The file keeps the old cookies until the next addCookie rewrites it.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

class AndroidLocalCookieStore implements CookieStore {

    /**
     * Stays null until the first store call, when getDelegate creates and loads it exactly once.
     */
    CookieStore delegate = null;

    Context context;

    /**
     * Does no I/O; the file is read on first access instead.
     */
    public AndroidLocalCookieStore(Context context) throws IOException {
        this.context = context;
    }

    /**
     * Serializes the full current list as an ArrayList of SerializableCookie, replacing the
     * previous file content. A write failure is rethrown unchecked, but by then the cookie is
     * already in memory.
     */
    @Override
    public synchronized void addCookie(Cookie cookie) {
        CookieStore delegate = getDelegate();
        delegate.addCookie(cookie);

        // persist whole store
        try {
            List<Cookie> cookies = delegate.getCookies();
            List<SerializableCookie> serializableCookies = new ArrayList<SerializableCookie>(cookies.size());

            for (Cookie cookie1 : cookies) {
                serializableCookies.add(new SerializableCookie(cookie1));
            }

            File file = context.getFileStreamPath("cookie.store");
            if (file != null) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = context.openFileOutput("cookie.store",
                        Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.reset();
                    oos.writeObject(serializableCookies);
                    oos.close();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Cookie> getCookies() {
        return getDelegate().getCookies();
    }

    /**
     * Removes expired cookies from memory only; the file still holds them until the next
     * addCookie.
     */
    @Override
    public boolean clearExpired(Date date) {
        return getDelegate().clearExpired(date);
    }

    @Override
    public void clear() {
        getDelegate().clear();
    }

    /**
     * Synchronized so that concurrent first calls create and load a single store. A read error
     * keeps whatever loaded before it, which may be nothing.
     */
    private synchronized CookieStore getDelegate() {
        if (delegate != null)
            return delegate;

        delegate = new BasicCookieStore();
        try {
            loadCookies(delegate);
        } catch (IOException e) {
            // start with an empty store
        }
        return delegate;
    }

    /**
     * A missing file adds nothing. An unknown class, a cast failure or a stored object that is not
     * an ArrayList leaves the store empty. A broken stream throws IOException to getDelegate.
     */
    private void loadCookies(CookieStore cookieStore) throws IOException {
        InputStream inStream = null;
        ObjectInput in = null;
        try {
            File file = context.getFileStreamPath("cookie.store");
            if (file != null && file.exists()) {
                inStream = context.openFileInput("cookie.store");

                in = new ObjectInputStream(inStream);
                Object cookieList;
                try {
                    cookieList = in.readObject();
                } catch (ClassNotFoundException e) {
                    // something changed with the class definition, or the store is corrupted
                    return;
                } catch (ClassCastException e) {
                    return;
                }

                // The stored wrappers are themselves Cookie objects, so each one goes into the
                // store directly.
                if (cookieList instanceof ArrayList<?>) {
                    @SuppressWarnings("unchecked")
                    List<SerializableCookie> list = (ArrayList<SerializableCookie>) cookieList;
                    for (SerializableCookie serializableCookie : list) {
                        cookieStore.addCookie(serializableCookie);
                    }
                }
            }
        } finally {
            if (in != null)
                in.close();
            if (inStream != null)
                inStream.close();
        }
    }
}
