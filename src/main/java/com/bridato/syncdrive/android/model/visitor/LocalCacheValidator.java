/*
 * Asks the thumbnail cache whether a description item has a cached copy and turns the answer into
 * a validated or invalid callback on a listener. validate works out the value type from the item's
 * extension and passes the work to validateType, which sends a GET load request keyed by the item
 * uid to the cache manager. The inner responseListener then maps a returned url or a load error
 * onto the listener. The position given at construction and the optional extra are passed back
 * with every callback, so setExtra and setLocalPathOnly should be called before validate because
 * their values are read when the response arrives.
 */
package com.bridato.syncdrive.android.model.visitor;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;

import javax.inject.Provider;

/**
 * Checks whether a description item has a cached local file and reports the
 * result to a listener.
 */
@AutoFactory
public class LocalCacheValidator {

    /**
     * When true, only a real local file outside the preview folder counts as cached. The flag is
     * read both when the request is built and again when the url comes back.
     */
    private boolean localPathOnly;
    private final Log log;
    private final TypeRecognizationUtils typeRecognizationUtils;
    /**
     * The cache manager is obtained from this provider on each validateType call, not at
     * construction.
     */
    private Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    private final ThreadUtils threadUtils;
    /**
     * Holds the item most recently passed to validateType, and every listener callback reports
     * this item rather than the request tag. Because of this, one instance should validate only
     * one item at a time.
     */
    private DescriptionItem currentItem;
    private LocalCacheValidatorListener listener;
    /**
     * An opaque value that is handed back unchanged in each listener callback.
     */
    private Object extra;
    /**
     * Passed back to the listener as the viewId argument.
     */
    private int position;
    /**
     * Read once in the constructor. A url that starts with this prefix is treated as a preview
     * copy.
     */
    private String previewFolderPath;

    public LocalCacheValidator(@Provided
                               Log log,
                               @Provided
                               ThreadUtils threadUtils,
                               @Provided
                               DataStorage dataStorage,
                               @Provided
                               TypeRecognizationUtils typeRecognization,
                               @Provided
                               Provider<ThumbnailCacheManager> thumbnailCacheProvider,
                               LocalCacheValidatorListener listener, int position) {
        super();
        this.log = log;
        this.threadUtils = threadUtils;
        this.listener = listener;
        typeRecognizationUtils = typeRecognization;
        thumbnailCacheManagerProvider = thumbnailCacheProvider;
        this.position = position;
        previewFolderPath = dataStorage.getPreviewPath();
    }

    public final void setExtra(Object extra) {
        this.extra = extra;
    }

    public final void setLocalPathOnly(boolean localPathOnly) {
        this.localPathOnly = localPathOnly;
    }

    public final void validate(DescriptionItem item) {
        // Dump the stack to trace where a null item came from
        if (item == null) {
            ThreadUtils.dumpStack();
        }
        if (item != null) {
            // The value type comes from the item's extension through TypeRecognizationUtils before
            // the request is built.
            validateType(item, typeRecognizationUtils.getValueType(item.getExtension()));
        }
    }

    public final void validateType(DescriptionItem item, ValueType type) {
        currentItem = item;
        // An item without a uid has no cache key, so it is reported invalid straight away without
        // sending any request.
        if (!TextUtils.isEmpty(item.getItemUid())) {
            ValueLoadRequest request = new ValueLoadRequest(item.getItemUid(), type,
                    ValueRequestMode.GET, null, responseListener);
            // LOCAL_PATH_ONLY is chosen when only a local file should count; otherwise
            // PREVIEW_THEN_LOCAL is used.
            request.setCheckType(localPathOnly ? ImageValueCheckType.LOCAL_PATH_ONLY
                    : ImageValueCheckType.PREVIEW_THEN_LOCAL);
            request.setTag(item);
            // The outcome is not returned here; it is delivered through the callbacks of
            // responseListener.
            thumbnailCacheManagerProvider.get().preload(request);
        } else {
            // With no listener, the invalid result is only logged as an error.
            if (listener != null && currentItem != null) {
                listener.onInvalid(position, currentItem, extra);
            } else {
                log.error("LocalCacheValidator", "validate, mListener is null");
            }
        }
    }

    /**
     * The viewId argument receives the position given to the validator at construction.
     */
    public interface LocalCacheValidatorListener {
        void onValidated(int viewId, DescriptionItem item, Object extra);

        void onInvalid(int viewId, DescriptionItem item, Object extra);
    }

    /**
     * onLoaded is empty and transformDrawable returns the source unchanged, so only onLoadUrl and
     * onLoadError ever reach the listener.
     */
    private OnLoadResponseListener responseListener = new OnLoadResponseListener() {

        @Override
        public Drawable transformDrawable(Drawable source,
                LoadRequest request) {
            return source;
        }

        @Override
        public void onLoaded(LoadRequest request, Drawable value) {
        }

        @Override
        public void onLoadUrl(LoadRequest request, String url) {
            log.verboseFormat("LocalCacheValidator", "cached, {cT, v}: {%s, %s}", request.getKey(), url);
            if (listener != null) {
                // With localPathOnly set, a url under the preview folder or pointing to a file
                // that does not exist counts as invalid. For example, previewFolderPath "/p" and
                // url "/p/a.jpg" give onInvalid.
                if (localPathOnly &&
                        !TextUtils.isEmpty(url) &&
                        (url.startsWith(previewFolderPath)
                         || !new File(url).exists()
                              )) {
                    log.verboseFormat("LocalCacheValidator", "file in preview folder/not exist, ignore: %s", url);
                    listener.onInvalid(position, currentItem, extra);
                } else {
                    // The url is stored on the item before notifying, so the listener sees the
                    // item's local path already set.
                    currentItem.setLocalFilePath(url);
                    listener.onValidated(position, currentItem, extra);
                }
            } else {
                log.error("LocalCacheValidator", "onLoadResponse, mListener is null");
            }
        }

        @Override
        public void onLoadError(LoadRequest request,
                Throwable error) {
            log.verboseFormat("LocalCacheValidator", "not cached, cT: %s", request.getKey());
            if (listener != null) {
                // Any load error, whatever its cause, is reported as not cached.
                listener.onInvalid(position, currentItem, extra);
            } else {
                log.error("LocalCacheValidator", "onLoadError, mListener is null");
            }
        }
    };
}
