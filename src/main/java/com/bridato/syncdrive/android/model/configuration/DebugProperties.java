/*
 * Loads an optional properties file once, at construction, and then answers typed lookups that
 * fall back to the caller's default. The file path is resolved against external storage when it is
 * mounted, otherwise against phone storage, otherwise left as given. When the file exists, a toast
 * posted to the main looper warns that properties may be overwritten. Any exception during
 * construction is printed and swallowed, so a missing or unreadable file never stops injection. In
 * that case properties may stay null, and every getter then returns its default or null.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.io.FileFactory;

import java.io.FileInputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DebugProperties {
    private final FileInputStreamFactory fileInputStreamFactory;
    private Properties properties;
    private final Storage storage;
    private final Provider<Properties> propertiesProvider;

    @Inject
    public DebugProperties(final Context context, FileFactory fileFactory, FileInputStreamFactory fileInputStreamFactory,
            @Named("applicationDebugFile") String debugFileName, Storage storage,
            final ToastFactory toastFactory, HandlerFactory handlerFactory, Provider<Properties> propertiesProvider) {
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.storage = storage;
        this.propertiesProvider = propertiesProvider;
        try {
            String filePath = resolveFilePath(debugFileName);
            if (FileFactory.createFile(filePath).exists()) {
                // Posting to the main looper lets the toast show whichever thread runs injection.
                // It is queued before loading, so it appears even if loading fails. The duration 1
                // is Toast.LENGTH_LONG's value.
                HandlerFactory.createHandler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        toastFactory.makeText(
                                "Debug configuration found on device - properties may be overwritten!!!", 1).show();
                    }
                });
                loadProperties(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with mounted external storage at /storage/x and the name "debug.properties", the
     * result is "/storage/x/debug.properties". With neither storage available, the bare name is
     * returned.
     */
    public final String resolveFilePath(String filePath) {
        String folder = null;
        if ("mounted".equals(storage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS))) {
            folder = storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)
                    .getAbsolutePath();
        } else if (storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS) != null) {
            folder = storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)
                    .getAbsolutePath();
        }
        if (folder != null) {
            return folder + "/" + filePath;
        }
        return filePath;
    }

    private boolean loadProperties(String filePath) {
        boolean loaded = false;
        // A fresh Properties is assigned before the file is opened, so a failed open leaves an
        // empty set rather than null. A failure partway through load leaves the keys read so far.
        this.properties = propertiesProvider.get();
        FileInputStream is = null;
        try {
            is = fileInputStreamFactory.open(filePath);
            this.properties.load(is);
            loaded = true;
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(is);
        }
        return loaded;
    }

    /**
     * An empty value counts as absent, so a key set to nothing returns deflt.
     */
    public final String getString(String key, String deflt) {
        if (this.properties != null) {
            String prop = this.properties.getProperty(key);
            if (!TextUtils.isEmpty(prop)) {
                return prop;
            }
        }
        return deflt;
    }

    /**
     * Example: the value "30" with scaleFactor 1000 gives 30000. A non-numeric value throws
     * NumberFormatException to the caller instead of returning deflt. The product is an int and
     * wraps on overflow.
     */
    public final int getScaledInt(String key, int deflt, int scaleFactor) {
        if (this.properties != null) {
            String prop = this.properties.getProperty(key);
            if (!TextUtils.isEmpty(prop)) {
                return Integer.parseInt(prop) * scaleFactor;
            }
        }
        return deflt;
    }

    /**
     * Reads the value unscaled, with the same empty-means-default and throw-on-non-numeric rules.
     */
    public final int getInt(String key, int deflt) {
        return getScaledInt(key, deflt, 1);
    }

    /**
     * Unlike the typed getters, this returns an empty value as it is, and null both for an absent
     * key and when nothing was loaded.
     */
    public final String getRawProperty(String key) {
        if (this.properties != null) {
            return this.properties.getProperty(key);
        }
        return null;
    }

    /**
     * Any non-empty value other than "true", in any letter case, reads as false rather than as
     * deflt.
     */
    public final boolean getBoolean(String key, boolean deflt) {
        if (this.properties != null) {
            String prop = this.properties.getProperty(key);
            if (!TextUtils.isEmpty(prop)) {
                return Boolean.parseBoolean(prop);
            }
        }
        return deflt;
    }
}
