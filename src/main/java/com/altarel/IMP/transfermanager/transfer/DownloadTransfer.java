/*
 * Finishes a download by turning the downloaded file into a new library item on the local side. It
 * copies the source item's properties, adjusts format, origin, share state, date and size, then
 * hands the file to the sandbox or local device. It ends with saveNewItem, which removes the
 * transfer from the manager and sets the completed state.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.CloudTypeFlags;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DownloadTransfer extends DownloadTransfer2
{
    public DownloadTransfer()
    {
    }
    
    public DownloadTransfer(final Device targetDevice, final MediaItem item)
    {
        super(targetDevice, item);
    }

    @Override
    protected void completeTransfer()
    {
        TagLogger.debug("RP-Transfer", "Transfer completed");
        File rawFile = partialFile.getFile();
        // createLibraryItem copies every property of the source item and also keeps the copy in
        // libraryItem, so the edits below reach that field too.
        MediaItem item = createLibraryItem(null);
        applyReleaseDate(item);
        if (requestType == HttpClientBase.RequestType.DOWNLOAD_PHOTO) {
            applyMediaMetadata(item);
        } else {
            item.setContainerFileType(MediaFormats.getExactContainerId(cacheFile.getExtension()));
            item.setArtworkUrl(uploadUrl);
        }

        // For this request type the fixed codec and container values override the container that
        // was derived from the cache file's extension above.
        if (requestType == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4) {
            item.setVideoCodecs(1);
            item.setAudioCodecs(1);
            item.setContainerFileType(1);
            // The edit-list fix runs only when the device manufacturer string contains the checked
            // text, and it rewrites the raw file before its size is read.
            if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
                DownloadTransfer2.Mp4EdtsFixer fixer = new DownloadTransfer2.Mp4EdtsFixer();
                fixer.fixFile(rawFile);
            }
        }

        if (mediaItem.getAssetSource() != null) {
            item.setAssetSource(mediaItem.getAssetSource());
            item.setLocalFileOrigin(CloudTypeFlags.sourceToFlag(mediaItem.getAssetSource()));
        } else {
            // Without an asset source, the origin is set to the fixed flag 8 rather than a value
            // derived from a source.
            item.setLocalFileOrigin(8);
        }
        item.setShareState(0);
        item.setLastModificationDate(new Date());
        item.setFileSize(rawFile.length());
        try {
            if (sourceDevice instanceof AppSandboxDevice) {
                ((AppSandboxDevice)sourceDevice).importItem(item, rawFile);
            } else {
                ((LocalDevice)sourceDevice).saveItem(item, rawFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
        // Two nulls skip the library reconcile in saveNewItem, so only the manager removal and the
        // completed state remain.
        saveNewItem(null, null);
    }
}
