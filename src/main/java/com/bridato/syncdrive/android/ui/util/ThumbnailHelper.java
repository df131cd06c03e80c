package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.widget.ImageView;

import com.google.auto.factory.AutoFactory;
import com.minonia.android.util.Log;

@AutoFactory
public class ThumbnailHelper {

    /**
     * These fields are package-private so the load listener in ThumbnailLoadListener can reach them.
     */
    Activity activity;

    Log log;

    ImageView imageView;
}
