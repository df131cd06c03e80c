/*
 * Collects extra HTTP parameters as key/value pairs in the order they are added, keeps duplicate
 * keys, and hands out the same list it appends to.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.KeyValuePair;

import java.util.Vector;

public class AtpAdditionalHttpParams
{
    private Vector<KeyValuePair> params;
    
    public AtpAdditionalHttpParams()
    {
        params = new Vector<KeyValuePair>();
    }

    public final void addParam(String key, String value)
    {
        KeyValuePair keyVal = new KeyValuePair(key, value);
        params.add(keyVal);
    }

    public final Vector<KeyValuePair> getParams()
    {
        return params;
    }
}
