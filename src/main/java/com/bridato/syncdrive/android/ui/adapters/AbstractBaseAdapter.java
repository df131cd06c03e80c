/*
 * Base for list adapters built on Android's BaseAdapter that keeps the Context and Log passed to
 * the constructor so subclasses can share them.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.minonia.android.util.Log;

public abstract class AbstractBaseAdapter extends BaseAdapter {

    protected final Context context;
    protected final Log log;

    protected AbstractBaseAdapter(Context context, Log log) {
        this.context = context;
        this.log = log;
    }
}
