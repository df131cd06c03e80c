/*
 * Produces a thumbnail location for one content item. A local cache entry keyed by checksum is
 * returned when one exists; otherwise it returns the path of a remote thumbnail link with the NWB
 * token appended as a query parameter. The result is null when the checksum is null or no image
 * key prefix is available. Both CloudInterfaceServiceHandler and MetadataCursor call it.
 */
package com.bridato.syncdrive.android.model.sdk;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThumbnailBuilder {
    private final ApiConfigManager apiConfigManager;
    private final LocalFileCache localFileCache;
    private final AuthenticationManager authenticationManager;

    @Inject
    public ThumbnailBuilder(LocalFileCache localFileCache, ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager) {
        this.localFileCache = localFileCache;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
    }

    public final String buildThumbnailUrl(String checksum, String contentToken, int type, boolean
            square) {
        String thumbnailUrl = null;

        if (checksum != null) {
            String cohesionKey = ThumbnailCacheManagerImpl.ValueLoadRequest.prefixFor(
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);

            // Built before the cache lookup, but used only when the cache misses.
            ThumbnailLinkBuilder thumbnailLinkBuilder = new ThumbnailLinkBuilder
                    (contentToken,
                    apiConfigManager.getCarrierIndex(),
                    apiConfigManager.getCarrierSubIndex(),
                    ThumbnailLinkBuilder.MediaType.PHOTO);

            if (cohesionKey != null) {
                // A locally cached thumbnail takes precedence over the remote link
                thumbnailUrl = localFileCache.findValue(cohesionKey, checksum);

                if (thumbnailUrl == null) {
                    String uri =
                            thumbnailLinkBuilder.getThumbnailLink(apiConfigManager, square).getPath();

                    // The separator reflects only whether the link path already held a query.
                    // Example: path "/t?s=1" with square false and token "k" yields
                    // "/t?s=1&NWB=k".
                    String separator = uri.contains("?") ? "&" : "?";

                    if (square) {
                        uri += "&ignorePivot=true";
                    }

                    // The token is read on each cache miss, so the URL carries the token current
                    // when it was built, inserted without encoding.
                    thumbnailUrl = String.format("%s%sNWB=%s", uri, separator,
                            authenticationManager.getNwbToken());
                }
            }
        }

        return thumbnailUrl;
    }
}
