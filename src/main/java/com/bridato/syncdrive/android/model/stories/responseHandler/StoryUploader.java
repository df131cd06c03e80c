/*
 * Finds the video files generated for each story and queues those not already in the local cache
 * for backup. Files are matched by a Base64-encoded story identifier embedded as the last
 * underscore-separated part of the file name. Matches are wrapped as mp4 movie items, filtered
 * against LocalFileCache, then bundled in a DescriptionContainer. The bundle is handed to the sync
 * listener's file action on the main looper, with the Wi-Fi setting read beforehand.
 */
package com.bridato.syncdrive.android.model.stories.responseHandler;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.altarel.realtimes.Story;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.util.Base64Util;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryUploader {
    private final Log log;
    private final SyncConfigurationPrefHelper prefHelper;
    private final LooperUtils looperUtils;
    private final HandlerFactory handlerFactory;
    private final DataStorage dataStorage;
    private final FileFactory fileFactory;
    private final Base64Util base64Util;
    private final LocalFileCache localFileCache;
    private final SyncListener syncListener;
    private final BundleFactory bundleFactory;

    @Inject
    public StoryUploader(final Log log, SyncConfigurationPrefHelper prefHelper,
            LooperUtils looperUtils, HandlerFactory handlerFactory, FileFactory fileFactory,
            DataStorage dataStorage, Base64Util base64Util, LocalFileCache localFileCache,
            SyncListener syncListener, BundleFactory bundleFactory) {
        this.log = log;
        this.prefHelper = prefHelper;
        this.looperUtils = looperUtils;
        this.handlerFactory = handlerFactory;
        this.fileFactory = fileFactory;
        this.dataStorage = dataStorage;
        this.base64Util = base64Util;
        this.localFileCache = localFileCache;
        this.syncListener = syncListener;
        this.bundleFactory = bundleFactory;
    }


    /**
     * Creates a list of files which will be uploaded to cloud
     */
    final void uploadStories(final List<Story> stories){
        // Each story triggers its own scan of the same directory, so n stories list the folder n
        // times.
        for (final Story story : stories) {
            final String id = story.getIdentifier();
            final List<File> files = new ArrayList<>();

            final File path =
                    FileFactory.createFile(
                            dataStorage.getRootPath() + "/" + Environment.DIRECTORY_DCIM
                                    + "/realtimes");
            // listFiles returns null if the directory is missing or unreadable; in that case no
            // files match, and uploadItems only logs the empty list.
            final File[] files1 = path.listFiles();
            if (files1 != null) {
                for (File f : files1) {
                    final String fileName = f.getName();
                    final String[] parts = fileName.split("_");

                    // For a_b_XYZ.mp4 the last part is XYZ.mp4, and XYZ is what gets decoded. A
                    // name with no underscore is used whole, and a dot at index 0 is kept because
                    // only extensionIndex > 0 strips the extension.
                    String last = parts[parts.length - 1];
                    final int extensionIndex = last.lastIndexOf('.');
                    if (extensionIndex > 0) {
                        last = last.substring(0, extensionIndex);
                    }
                    log.verboseFormat("StoryUploader",
                            "The base encoded file name is --" + last);
                    // A file is kept only when the decoded segment equals the story identifier
                    // exactly.
                    if (Base64Util.decode(last).equals(id)) {
                        files.add(f);
                    }
                }
            }

            final List<DescriptionItem> items = toDescriptionItems(files);
            uploadItems(filterCachedItems(items));
        }
    }

    /**
     * Null or empty lists are only logged. Otherwise every item is marked for backup, the list is
     * sorted by ascending file size, and the container is posted as the description_container
     * argument.
     */
    private void uploadItems(final List<DescriptionItem> tempList) {
        if (tempList != null && !tempList.isEmpty()) {
            final Bundle args = BundleFactory.createBundle();
            DescriptionContainer container = new DescriptionContainer();
            container.setResultList(tempList);
            // Both branches set the backup flag, so a single-item list ends up in the same state
            // as a longer one.
            if (1 < tempList.size()) {
                for (DescriptionItem item : tempList) {
                    item.setBackup(true);
                }
            } else {
                final DescriptionItem descrItem = tempList.get(0);
                descrItem.setBackup(true);
            }
            Collections.sort(tempList, new FileSizeComparator());

            args.putSerializable("description_container", container);
            // The Wi-Fi flag is read on the calling thread before posting; execute then runs on
            // the main looper with a null second argument.
            final boolean wifiOn = prefHelper.isSettingEnabled("is.wifi.on");
            final Handler handler =
                    HandlerFactory.createHandler(LooperUtils.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncListener.getFileAction(wifiOn).execute(args, null);
                }
            });
        } else {
            log.verboseFormat("StoryUploader", "empty upload list, ignore!");
        }
    }

    /**
     * Returns a new list of the items the local file cache does not contain, leaving the input
     * list unchanged.
     */
    private List<DescriptionItem> filterCachedItems(final List<DescriptionItem> itemList){
        List<DescriptionItem> items = new ArrayList<>();
        for (DescriptionItem descrItem : itemList) {
            if (!localFileCache.containsItem(descrItem)) {
                items.add(descrItem);
            }
        }
        return items;
    }

    /**
     * Creates a movie description item for each file
     */
    private List<DescriptionItem> toDescriptionItems(final List<File> fileList) {
        // Every file is described as an mp4 video whatever its real extension; File.lastModified
        // and File.length return 0 for a file that no longer exists.
        final List<DescriptionItem> items = new ArrayList<>();
        for (final File file : fileList) {
            final DescriptionItem item = new MovieDescriptionItem();
            item.setIdPathFile(file.getAbsolutePath());
            item.setLocalFilePath(file.getAbsolutePath());
            item.setExtension("mp4");
            item.setCreationDate(new Date(file.lastModified()));
            item.setFileName(file.getName());
            item.setContentType(new ContentType("video/mp4", file.length()));
            items.add(item);
        }
        return items;
    }

    /**
     * Raw Comparator over DescriptionItem that orders by ascending file size and treats a null
     * item as size 0. For sizes 5 and 3 it returns 1, so the size-3 item sorts first.
     */
    private static class FileSizeComparator implements Comparator {
        @Override public int compare(Object first, Object second) {
            long firstLongSize;
            long secondLongSize;
            int result;
            DescriptionItem firstItem = (DescriptionItem) first;
            DescriptionItem secondItem = (DescriptionItem) second;
            if (firstItem == null) {
                firstLongSize = 0;
            } else {
                firstLongSize = firstItem.getFileSize();
            }
            if (secondItem == null) {
                secondLongSize = 0;
            } else {
                secondLongSize = secondItem.getFileSize();
            }
            // Comparing instead of subtracting keeps large long sizes from overflowing the int
            // result.
            if (firstLongSize > secondLongSize) {
                result = 1;
            } else if (firstLongSize == secondLongSize) {
                result = 0;
            } else {
                result = -1;
            }
            return result;
        }
    }
}
