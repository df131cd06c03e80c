package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

/**
 * Builds the download URL of an item of a shared playlist: the share's server and the item's
 * encoded ticket under it, instead of the owner's repository path.
 */
public class SharePlaylistDownloadUrlBuilder extends DownloadUrlBuilder {
    private static final long serialVersionUID = 1L;

    private final String mServer;
    private final String mEncodedTicket;

    public SharePlaylistDownloadUrlBuilder(String server, String encodedTicket) {
        super(null, null, null, null);
        mServer = server;
        mEncodedTicket = encodedTicket;
    }

    @Override
    public String getDownloadUrl(ApiConfigManager configManager) {
        if (mServer == null || mEncodedTicket == null) {
            return null;
        }
        return mServer.endsWith("/") ? mServer + mEncodedTicket : mServer + "/" + mEncodedTicket;
    }
}
