/*
 * Finds local image rows that lack a width or height, asks the server for their metadata, and
 * writes Width and Height system attributes back through dv operations. It then requests a vault
 * sync if any write succeeded. reprocessNoDimensionImages drives the whole path: it loads a
 * persisted set of file URIs to skip, pages through the content provider grouping files by
 * repository into size-capped batches, and queries each batch. When a batch fails it queries each
 * file alone and records any file the server reports as 404, so later runs skip it. failedFiles is
 * shared by these steps, so the private methods depend on reprocessNoDimensionImages having loaded
 * it first.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class NoDimensionImageScanner {

    /**
     * The SharedPreferences file name and key derived from this tag hold the persisted skip set.
     */
    private static String TAG = NoDimensionImageScanner.class.getSimpleName();
    public static final String failedFileCacheName = TAG + "_FailedFileCache";
    public static final String failedFileKey = failedFileCacheName + "_key";

    private Context context;
    private Log log;
    private VaultContract.File vaultFile;
    private Provider<RemoteFileManager> remoteFileManagerProvider;
    private RemoteFileManager remoteFileManager;
    private AuthenticationManager authenticationManager;
    private Converter converter;
    private DvOperationExecutor dvOperationExecutor;
    private DVOperationFactory dvOperationFactory;
    /**
     * URIs in the buildFileUri form for files to leave out. reprocessNoDimensionImages loads and
     * saves it, and the 404 path in fetchNoDimensionImagesMetadata adds to it.
     */
    protected Set<String> failedFiles;
    private ApiConfigManager apiConfigManager;
    private VaultSyncManager vaultSyncManager;
    /**
     * True only while reprocessNoDimensionImages runs; its finally block resets it even when an
     * exception escapes.
     */
    private boolean reprocessing = false;

    @Inject
    public NoDimensionImageScanner(Context context, Log log, VaultContract.File vaultFile,
                                   @Named("non-sync") Provider<RemoteFileManager> remoteFileManagerProvider,
                                   AuthenticationManager authenticationManager, Converter converter,
                                   DvOperationExecutor dvOperationExecutor, DVOperationFactory dvOperationFactory,
                                   ApiConfigManager apiConfigManager, VaultSyncManager vaultSyncManager) {
        this.context = context;
        this.log = log;
        this.vaultFile = vaultFile;
        this.remoteFileManagerProvider = remoteFileManagerProvider;
        this.authenticationManager = authenticationManager;
        this.converter = converter;
        this.dvOperationExecutor = dvOperationExecutor;
        this.dvOperationFactory = dvOperationFactory;
        this.apiConfigManager = apiConfigManager;
        this.vaultSyncManager = vaultSyncManager;
    }

    private Multimap<String, FileDetailQueryParameters> queryNoDimensionImages() {
        // The configured batch size sets both the page size here and the cap on paths per
        // FileDetailQueryParameters in findOrCreateParameters.
        int batchSize = apiConfigManager.getConfigIntBg();
        Multimap<String, FileDetailQueryParameters> allVaultQueryItems = ArrayListMultimap.create();
        int pageNumber = 1;
        int totalFilesFound = 0;
        Cursor cursor;
        int rowCount;
        // Pages with "LIMIT offset, count" appended to the sort order. With a batch size of 50,
        // page 1 asks for LIMIT 0, 50 and page 3 for LIMIT 100, 50. The loop stops at the first
        // page with no rows, so the last query always comes back empty.
        do {
            cursor = context.getContentResolver()
                    .query(vaultFile.getFileUri(),
                            new String[] {"repository", "parentPath", "name"},
                            "mediaType=1 AND ((width IS NULL OR width=0) OR (height IS NULL OR height=0))",
                            null,
                            "repository,timelineDate LIMIT " + (pageNumber - 1) * batchSize + ", " + batchSize
                    );
            while (cursor.moveToNext()) {
                String repository = cursor.getString(0);
                String parentPath = cursor.getString(1);
                String fileName = cursor.getString(2);
                String fileUri = buildFileUri(repository, parentPath, fileName);
                // Skipped files add nothing to the batches or the total, but their rows still
                // count in rowCount, so paging moves on past them.
                if (!failedFiles.contains(fileUri)) {
                    log.verboseFormat(TAG, "queryVaultForNoDimensionImages repo=" + repository);
                    FileDetailQueryParameters fileNodes = findOrCreateParameters(repository, allVaultQueryItems);
                    Path path = new Path(parentPath, fileName);
                    log.verboseFormat(TAG, "queryVaultForNoDimensionImages found file=" + path.toString());
                    fileNodes.getListOfBranches().add(path);
                    ++totalFilesFound;
                }
            }
            rowCount = cursor.getCount();
            cursor.close();
            ++pageNumber;
        } while (rowCount > 0);
        log.verboseFormat(TAG, "queryVaultForNoDimensionImages ended with " + allVaultQueryItems.asMap().size()
                + " repository(ies) found with total " + totalFilesFound + " file(s) found");
        return allVaultQueryItems;
    }

    /**
     * Returns the first parameters object for the repository that holds fewer paths than the batch
     * size, or adds a new one. With a batch size of 2 and three files in one repository, the first
     * two share one object and the third starts a second.
     */
    private FileDetailQueryParameters findOrCreateParameters(String repository,
                                                          Multimap<String,
                                                                  FileDetailQueryParameters> vaultQueryItems) {
        FileDetailQueryParameters fileNodes = null;
        if (vaultQueryItems.containsKey(repository)) {
            boolean alreadyAdded = false;
            for (FileDetailQueryParameters parameters : vaultQueryItems.get(repository)) {
                if (parameters.getListOfBranches().size() < apiConfigManager.getConfigIntBg()) {
                    fileNodes = parameters;
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                fileNodes = new FileDetailQueryParameters();
                vaultQueryItems.put(repository, fileNodes);
            }
        } else {
            fileNodes = new FileDetailQueryParameters();
            vaultQueryItems.put(repository, fileNodes);
        }
        return fileNodes;
    }

    /**
     * Sends one request per batch and collects every returned node into one list. All batches of a
     * repository share its ItemRepositoryQuery. A fresh RemoteFileManager is taken from the
     * provider on each call and kept in a field.
     */
    private List<FileNode> fetchNoDimensionImagesMetadata(Multimap<String, FileDetailQueryParameters> allVaultQueryItems) {
        remoteFileManager = remoteFileManagerProvider.get();
        List<FileNode> fileNodes = new ArrayList<>();
        for (Map.Entry<String, Collection<FileDetailQueryParameters>> entry : allVaultQueryItems.asMap().entrySet()) {
            ItemRepositoryQuery query = new ItemRepositoryQuery();
            query.setRepository(entry.getKey());
            for (FileDetailQueryParameters data : entry.getValue()) {
                try {
                    log.verboseFormat(TAG, "getNoDimensionImagesMetadata batch for repo=" + query.getRepository()
                            + " files=" + data.getListOfBranches().toString());
                    List<FileNode> batchFileNodes =
                            remoteFileManager.queryFileList(query, data);
                    for (FileNode fileNode : batchFileNodes) {
                        // getPreviewUrl is logged as W and getShareUrl as H, the same two values
                        // createSystemAttributes sends as Width and Height.
                        log.verboseFormat(TAG, "getNoDimensionImagesMetadata W=" + fileNode.getPreviewUrl() + " H=" + fileNode.getShareUrl());
                        fileNodes.add(fileNode);
                    }
                } catch (ModelException e) {
                    log.warn(TAG, "getNoDimensionImagesMetadata failed for repo=", query.getRepository(), e);
                    // A failed batch is retried one path at a time, so one bad file does not lose
                    // the metadata of the others in its batch.
                    for (Path path : data.getListOfBranches()) {
                        FileDetailQueryParameters singleFileNodeData = new FileDetailQueryParameters();
                        singleFileNodeData.getListOfBranches().add(path);
                        try {
                            log.verboseFormat(TAG, "getNoDimensionImagesMetadata individual for file=" + path.getPath());
                            FileNode fileNode = remoteFileManager.queryFileNode(query, singleFileNodeData);
                            log.verboseFormat(TAG, "getNoDimensionImagesMetadata W=" + fileNode.getPreviewUrl() + " H=" + fileNode.getShareUrl());
                            fileNodes.add(fileNode);
                        } catch (ModelException me) {
                            log.verboseWithThrowable(TAG, "getNoDimensionImagesMetadata failed for file=" + path.getPath(), me);
                            try {
                                // Only an error code that parses to 404 adds the file to
                                // failedFiles. Other codes leave it to be retried on the next run,
                                // and a non-numeric code is only logged.
                                if (404 == Integer.parseInt(me.getCode())) {
                                    log.verboseFormat(TAG, "getNoDimensionImagesMetadata excluding file=" + path.getPath()
                                            + " file not found");
                                    // Rebuilds the URI in the same form queryNoDimensionImages
                                    // checks, so the skip test there matches this entry.
                                    String fileUri = buildFileUri(query.getRepository(),
                                            Path.retrieveParentFromPath(path.toString()),
                                            Path.retrieveFileNameFromPath(path.toString()));
                                    failedFiles.add(fileUri);
                                }
                            } catch (NumberFormatException ne) {
                                log.verboseWithThrowable(TAG, "getNoDimensionImagesMetadata failed for file=" + path.getPath(), ne);
                            }
                        }
                    }
                }
            }
        }
        return fileNodes;
    }

    /**
     * Sends two system-attribute operations for the node's file URI: Width with getPreviewUrl,
     * then Height with getShareUrl. Any Throwable from either returns false. A Width operation
     * already sent is not undone when Height fails.
     */
    private boolean createSystemAttributes(FileNode fileNode) {
        boolean success;
        log.verboseFormat(TAG, "performSystemAttributesCreateOperation for file=" + fileNode.toString());
        DvOperationExecutor.VaultLCCCallback lccCallback = new DvOperationExecutor.VaultLCCCallback();
        String[] fileUris = {buildFileUri(fileNode.getRepository(), fileNode.getPath().toString(), fileNode.getFileName())};
        try {
            dvOperationExecutor.execute(lccCallback,
                    dvOperationFactory.getSysAttributes(
                            "Width",
                            fileNode.getPreviewUrl(),
                            fileUris,
                            false, null, lccCallback));
            dvOperationExecutor.execute(lccCallback,
                    dvOperationFactory.getSysAttributes(
                            "Height",
                            fileNode.getShareUrl(),
                            fileUris,
                            false, null, lccCallback));
            success = true;
            log.verboseFormat(TAG, "performSystemAttributesCreateOperation completed for file=" + fileNode.toString());
        } catch (Throwable e) {
            log.verboseWithThrowable(TAG, "performSystemAttributeCreateOperation failed for file ="
                    + fileNode.getPath().toString(), e);
            success = false;
        }
        return success;
    }

    /**
     * Combines the current dv user id with repository, parent path and name. The same form keys
     * the skip set and addresses the attribute operations.
     */
    private String buildFileUri(String repository, String parentPath, String fileName) {
        return new UriBuilder(
                authenticationManager.getDvUserId(),
                repository,
                parentPath,
                fileName,
                UriBuilder.UriType.FILE)
                .getUri(converter);
    }

    public final boolean isReprocessing() {
        return reprocessing;
    }

    /**
     * Runs synchronously on the calling thread through query, fetch and write. The stored set is
     * copied into a new HashSet, so additions do not change the set instance SharedPreferences
     * returned.
     */
    public final void reprocessNoDimensionImages() {
        reprocessing = true;
        try {
        log.verboseFormat(TAG, "Reprocessing No dimension images started");
        failedFiles = new HashSet<>(context.getSharedPreferences(NoDimensionImageScanner.failedFileCacheName, Context.MODE_PRIVATE)
                .getStringSet(failedFileKey, new HashSet<>()));
        boolean syncRequired = false;
        for (FileNode fileNode : fetchNoDimensionImagesMetadata(queryNoDimensionImages())) {
            if (createSystemAttributes(fileNode)) {
                syncRequired = true;
            }
        }
        // The set starts from the stored values and only grows here, so skipping the save when it
        // is empty loses nothing stored.
        if (failedFiles.size() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(NoDimensionImageScanner.failedFileCacheName, Context.MODE_PRIVATE).edit();
            editor.putStringSet(failedFileKey, failedFiles);
            editor.apply();
        }
        // A sync is requested only if at least one attribute write returned true and no sync is
        // already in progress.
        if (syncRequired && !vaultSyncManager.isSyncInProgress()) {
            log.verboseFormat(TAG, "triggerSync");
            vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
        }
        } finally {
            reprocessing = false;
        }
        // Logged after the finally block, so it is skipped when an exception escapes.
        log.verboseFormat(TAG, "Reprocessing No dimension images completed");
    }
}
