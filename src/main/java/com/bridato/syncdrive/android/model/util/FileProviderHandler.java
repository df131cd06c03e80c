/*
 * Builds a Uri for a file path. On SDK 24 and above it uses the support FileProvider, with an
 * authority made of the package name followed by a string resource. Below 24 it returns a plain
 * file Uri.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.bridato.syncdrive.android.model.R;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.android.os.Build;

import java.io.File;

import javax.inject.Inject;

public class FileProviderHandler {
    protected UriUtils uriUtils;

    protected Build build;

    private final Context context;

    @Inject
    public FileProviderHandler(Build build, UriUtils uriUtils, Context context){
        this.uriUtils = uriUtils;
        this.context = context;
        this.build = build;
    }

    public final Uri getUri(String filePath) {
        File cameraFile = new File(filePath);
        return (24 <= Build.getSdkInt()) ? FileProvider.getUriForFile(context, String.format("%s%s", context.getPackageName(), context.getString(R.string.B)), cameraFile) : UriUtils.fromFile(new File(filePath));
    }
}
