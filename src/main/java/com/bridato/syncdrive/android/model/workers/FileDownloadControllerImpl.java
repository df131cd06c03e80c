/*
 * Downloads one remote item into local storage and keeps a cache record of it, and hands pause,
 * resume, cancel, limit and storage checks straight to the local and remote file managers.
 * downloadFile first asks the remote manager for content info through queryContentInfo. It then
 * builds the local file name and either reuses a valid cache entry or streams the content through
 * localFileManager.saveFile. For full downloads it renames the ".part" file to its final name,
 * then inserts a FileCacheInfo record. queryContentInfo relabels some error codes and records 400
 * responses in the thumbnail retry hash before rethrowing.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.FileTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Security;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;

/**
 * Every field is final and injected, so the controller keeps no mutable fields of its own; pause
 * flags, counts and storage checks are read from and written to the local file manager.
 */
public class FileDownloadControllerImpl implements FileDownloadController {

    private static final String LOG_TAG = "FileDownloadControllerImpl";
    
    final protected ApiConfigManager apiConfigManager;
    
    final protected LocalFileManager localFileManager;

    final protected RemoteFileManager remoteFileManager;
    
    private final FileCacheManager fileCacheManager;
    
    private final Log log;
    
    private final TextUtils textUtils;
    
    private final Converter converter;
    
    private final DataStorage dataStorage;
    
    private final ContentManagerFactory contentManagerFactory;
    
    private final Security security;
    
    private final ThumbnailRetryHash thumbnailRetryHash;
    
    /**
     * The remote manager is the one bound under the "sync" name; every other dependency is
     * resolved by type alone.
     */
    @Inject
    public FileDownloadControllerImpl(ApiConfigManager apiConfigManager, Log log, TextUtils textUtils, LocalFileManager localFileManager,
            @Named("sync") RemoteFileManager remoteFileManager, FileCacheManager fileCacheManager, Converter converter, DataStorage dataStorage,
            ContentManagerFactory contentManagerFactory, Security security, ThumbnailRetryHash thumbnailRetryHash) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.textUtils = textUtils;
        this.localFileManager = localFileManager;
        this.remoteFileManager = remoteFileManager;
        this.fileCacheManager = fileCacheManager;
        this.converter = converter;
        this.dataStorage = dataStorage;
        this.contentManagerFactory = contentManagerFactory;
        this.security = security;
        this.thumbnailRetryHash = thumbnailRetryHash;
    }
    
	@Override
	public final Path downloadFile(boolean baseIdentifier, final RemoteFileManager.Status status, final ItemQueryDto itemQueryDto,
			final FileTask.Callback<Path> callback, File[] folderPaths) throws ModelException, HttpException {

		// The progressive flag mirrors the preview flag, so previews stream progressively and
		// every other request counts as a full download, which later gets the ".part" suffix and
		// rename.
		itemQueryDto.setIsProgressive(itemQueryDto.isOnlyPreview());
        Path responsePath = null;
        FileContentInfo info = null;
        boolean isCached = false;
        String typeOfItem = itemQueryDto.getTypeOfItem();
        FileCacheInfo fileCacheInfo = new FileCacheInfo();
        // Seeded with the total byte count from the status; queryContentInfo hands this same
        // object to the remote manager, and the file and cache names are set on it just before
        // insertion.
        fileCacheInfo.setFileSize(status.getTotalBytes());

        info = queryContentInfo(itemQueryDto, typeOfItem, fileCacheInfo);

        // A null info skips the whole save path and falls through to the callback and null return
        // at the end.
        if (info != null) {
            // Songs and movies take their completeness from the preview flag; every other type, or
            // a null type, is marked incomplete.
            if ((typeOfItem != null)
                    && (typeOfItem.contains("SONG") || typeOfItem.contains("MOVIE"))) {
                info.setComplete(itemQueryDto.isOnlyPreview());
            } else {
                info.setComplete(false);
            }

            String titleFinal = itemQueryDto.getFileName();
            try {
                // Without an explicit file name, the title is the text after the last '/' of the
                // file path as returned by converter.decodeUrl, or of the plain path when no file
                // path exists; for example "a/b/c.txt" gives "c.txt", and a string with no slash
                // is kept whole.
                if (titleFinal == null) {
                    String url = itemQueryDto.getPath().getFilePath();

                    if (url != null) {
                        titleFinal = converter.decodeUrl(url);
                        int pos = titleFinal.lastIndexOf('/');

                        if (pos >= 0) {
                            titleFinal = titleFinal.substring(pos + 1);
                        }
                    } else {
                        titleFinal = itemQueryDto.getPath().getPath();
                        final int position = titleFinal.lastIndexOf('/');
                        if (position >= 0) {
                            titleFinal = titleFinal.substring(position + 1);
                        }
                    }
                }

                // When the server reports size 0, the content type is rebuilt with the item's own
                // size and the original chunked flag, so the cache size check below compares
                // against a real value.
                if (0L == info.getContentType().getSize()) {
                    final ContentType contentType = new ContentType(info.getContentType().getType(),
                            itemQueryDto.getSize());
                    contentType.setChunked(info.getContentType().isChunked());
                    info.setContentType(contentType);
                }

                info.setName(ApiConfigManager.appendExtensionIfMissing(titleFinal, typeOfItem));
                
                // Examples: a "PICTURE" preview saves as "PICTURE_PREVIEW"; a non-preview share
                // item with baseIdentifier set saves as "SHAREADHOC_PREVIEW"; the preview branch
                // wins when both apply.
                String fileType = itemQueryDto.getTypeOfItem();
                if (itemQueryDto.isOnlyPreview()) {
                    fileType = fileType + "_PREVIEW";
                } else if (itemQueryDto.isShareItem() && baseIdentifier) {
                    fileType = "SHAREADHOC_PREVIEW";
                }
                
                // Full downloads are written under a ".part" name, so the cache lookup just below
                // and the key inserted at the end both carry that suffix.
                final boolean isFull = !itemQueryDto.getIsProgressive();
                if (isFull) {
                    info.setName(info.getName() + ".part");
                    log.debug(LOG_TAG, "Downloading file %s", info.getName());
                }

                FileCacheInfo cachedInfo = fileCacheManager.getCacheInfo(info.getName());
                // An existing cache entry is reused only when no re-download is forced, the file
                // is still cached locally and its recorded size equals the expected size;
                // otherwise the entry is dropped and the file is downloaded again.
                if (cachedInfo != null) {
                    if (itemQueryDto.isForceReDownload()
                            || !localFileManager.isCached(cachedInfo)
                            || !(cachedInfo.getFileSize() == info.getContentType().getSize())) {
                        // invalid cache, remove it
                        fileCacheManager.remove(cachedInfo);
                    } else {
                        responsePath = new Path(cachedInfo.getCacheFileName());
                        isCached = true;
                    }
                }

                // On a cache hit the stream opened by the content query is never read, so it is
                // closed here.
                if (isCached) {
                    com.bridato.syncdrive.android.model.util.IOUtils.closeQuietly(info.getInputStream());
                } else {
                    // Size falls back to the item size when the status has no total; for example
                    // total 0, item size 5000 and 1200 bytes transferred asks the storage check
                    // about 3800 bytes.
                    final long size = (0L < status.getTotalBytes()) ? status.getTotalBytes()
                            : itemQueryDto.getSize();
                    // A true result from isDownloadCanceled, which is
                    // localFileManager.checkStorage, lets the save run; false closes the stream
                    // and throws err_no_space_on_device.
                    if (isDownloadCanceled(size
                            - status.getBytesTransferred())) {
                        try {
                            responsePath = localFileManager.saveFile(status, info, fileType, callback,
                                    folderPaths);
                        } finally {
                            // The stream is closed whether saveFile returns or throws.
                            com.bridato.syncdrive.android.model.util.IOUtils.closeQuietly(info.getInputStream());
                        }
                    } else {
                        IOUtils.closeQuietly(info.getInputStream());
                        throw new ModelException("err_no_space_on_device");
                    }
                }

                if (responsePath != null) {
                    // Only full downloads whose saved path ends in ".part" are renamed; for
                    // example "/x/song.mp3.part" becomes "/x/song.mp3". In both branches
                    // responsePath is then set to the name without the suffix.
                    if (isFull) {
                        final String downloadPath = responsePath.getPath();
                        if (downloadPath.endsWith(".part")) {
                            final String localFilePath = downloadPath.substring(0, downloadPath.length() - ".part".length());
                        
                            // Delete existing file and rename .part to initial name
                            if (!callback.isCancelled()) {
                                final File dest = new File(localFilePath);
                                // Delete will fail of there was no previous file, so return codes ignored
                                dest.delete();
                                final File src = new File(downloadPath);
                                final boolean succeed = src.renameTo(dest);
                                log.debug(LOG_TAG, "Renaming file %s to %s, succeed: %b", downloadPath, localFilePath, succeed);
                                if (!succeed) {
                                    // Cleanup
                                    new File(downloadPath).delete();
                                    throw new ModelException("err_io");
                                }
                            } else {
                                // Remove downloaded file
                                log.debug(LOG_TAG, "Deleting file %s", downloadPath);
                                // Ignore return value
                                new File(downloadPath).delete();
                            }

                            responsePath.setPath(localFilePath);
                        }
                    }
                    // The cache record maps the content name, still carrying ".part" for full
                    // downloads, to the final local path with its extension ensured.
                    responsePath.setPath(ApiConfigManager.appendExtensionIfMissing(responsePath.getPath(), typeOfItem));
					fileCacheInfo.setFileName(info.getName());
					fileCacheInfo.setCacheFileName(textUtils,
							responsePath.getPath());
                    // Previews of types other than picture, song, movie, playlists and collections
                    // get "_temp" on their cache key, so a later lookup by the plain name does not
                    // match them.
                    if ((typeOfItem != null) && !typeOfItem.contains("PICTURE")
                            && !typeOfItem.contains("SONG") && !typeOfItem.contains("MOVIE")
                            && !typeOfItem.contains("PLAYLISTS")
                            && !typeOfItem.contains("COLLECTIONS") && itemQueryDto.isOnlyPreview()) {
						fileCacheInfo.setFileName(fileCacheInfo.getFileName()
								+ "_temp");
                    }
                    if (typeOfItem != null ) {
                        log.verboseFormat(LOG_TAG, "download: typeOfItem = %s", typeOfItem);
                    }
                    fileCacheManager.insert(fileCacheInfo);
                }

				log.verboseFormat(LOG_TAG, "< download[0x%h]: %s", this, responsePath);
                return responsePath;
            } catch (LocalFileException e) {
				log.warn(LOG_TAG,
						"< download[0x%h]: LocalFileException %s", this,
						e.getMessage());
                throw new ModelException("ERROR_LCL_FM_001", e.getMessage(), e);
            }
        }

		// With no content info, the callback receives a Path built from whatever cache file name
		// the remote query left in fileCacheInfo, and the caller gets null.
		callback.onResult(new Path(fileCacheInfo.getCacheFileName()));
		log.warn(LOG_TAG, "< download[0x%h]: null", this);
        return null;
    }

    /**
     * Queries remote file to retrieve content information.
     * @param itemQueryDto contains query parameters
     * @param typeOfItem content description
     * @param fileCacheInfo object to receive data
     * @return content info
     * @throws ModelException Remote connection error
     */
    private FileContentInfo queryContentInfo(ItemQueryDto itemQueryDto, String typeOfItem,
            FileCacheInfo fileCacheInfo) throws ModelException {
        // The query always starts with a single branch, the item path; song previews that have a
        // transcoded path add it as a second branch below.
        final FileDetailQueryParameters fileDetailQueryParameters = new FileDetailQueryParameters();
        final List<Path> paths = new ArrayList<Path>();
        log.verboseFormat(LOG_TAG, "> download[0x%h], query.getPath() = %s", this, itemQueryDto.getPath());

        paths.add(itemQueryDto.getPath());

        fileDetailQueryParameters.setListOfBranches(paths);
        fileDetailQueryParameters.setOnlyPreview(itemQueryDto.isOnlyPreview());
        fileDetailQueryParameters.setOriginalLink(itemQueryDto.isOriginalLink());
        fileDetailQueryParameters.setShareUid(itemQueryDto.getShareUid());
        fileDetailQueryParameters.setServer(itemQueryDto.getServer());
        fileDetailQueryParameters.setPlaylistItemShareByMe(itemQueryDto.isPlaylistItemShareByMe());
        
        // The content token is sent only for song, movie and picture types, and only when one is
        // present.
        if (typeOfItem != null && isMediaType(typeOfItem)
                && itemQueryDto.getContentToken() != null){
            fileDetailQueryParameters.setContentToken(itemQueryDto.getContentToken());
        }
        if (itemQueryDto.isOnlyPreview() && typeOfItem != null) {
            fileDetailQueryParameters.setTypeOfItem(typeOfItem);
            // Picture previews that do not ask for the original link request a rendition sized to
            // the screen height and width.
            if (typeOfItem.contains("PICTURE")) {
                if (!itemQueryDto.isOriginalLink()) {
                    fileDetailQueryParameters.setTh(itemQueryDto.getScreenHeight());
                    fileDetailQueryParameters.setTw(itemQueryDto.getScreenWidth());
                }
            } else if (typeOfItem.contains("SONG") && itemQueryDto.getTranscodedPath() != null) {
                fileDetailQueryParameters.getListOfBranches().add(
                        new Path(itemQueryDto.getTranscodedPath()));
            }
        }        
        

        try {
        	// The local manager's downloaded byte count is passed along with the query parameters
        	// and the cache info to be filled.
        	return remoteFileManager.queryFileContentInfo(fileDetailQueryParameters, fileCacheInfo,
                    localFileManager.getBytesDownloaded());         
        } catch (ModelException e) {
            // A 404 or err_filenotfound on a media type is relabeled
            // err_file_not_found_transcoded; other types keep their original code.
            if (e.getCode().equalsIgnoreCase("404") || e.getCode().equalsIgnoreCase(String.valueOf("err_filenotfound"))) {
                if(typeOfItem != null && isMediaType(typeOfItem)){
                    e.setCode("err_file_not_found_transcoded");
                }
            }
            
            // A 400 is recorded once per path string with the HTTP 400 code and a false flag; an
            // existing entry for that path is left as it is.
            if(e.getCode().equalsIgnoreCase("400")){
                if(!this.thumbnailRetryHash.containsUrl(itemQueryDto.getPath().toString(), HttpURLConnection.HTTP_BAD_REQUEST)){
                    this.thumbnailRetryHash
                    .insertUrlErrCode(itemQueryDto.getPath().toString(),
                            HttpURLConnection.HTTP_BAD_REQUEST, false);
                }
            }
            
            log.warn(LOG_TAG, "< download[0x%h]: code: %s \nModelException message: %s", this, 
                    e.getCode(), e.getMessage());
            // The same exception is rethrown, possibly with its code changed above.
            throw e;
        }
    }

    /**
     * Matching is by substring, so values such as "SONG_PREVIEW" also count as media.
     */
    private static boolean isMediaType(final String typeOfitem){
        return typeOfitem.contains("SONG") ||
                typeOfitem.contains("MOVIE") || typeOfitem.contains("PICTURE");
    }
    
    /**
     * Returns the local storage check for the given byte count; downloadFile treats true as room
     * to continue.
     */
    @Override
    public final boolean isDownloadCanceled(long used) {
        return localFileManager.checkStorage(used);
    }
    
    /**
     * Blocks inside localFileManager.waitUntilNotified, with the two log lines marking entry and
     * exit.
     */
    @Override
    public final void startDownloads() {
		log.verboseFormat(LOG_TAG, "> waitUntilNotifiedLocal[0x%h]", this);
		localFileManager.waitUntilNotified();
		log.verboseFormat(LOG_TAG, "< waitUntilNotifiedLocal[0x%h]", this);
    }
    
    @Override
    public final boolean isPaused() {
        return localFileManager.isPaused();
    }
    
    @Override
    public final void pauseAll() {
    	log.verboseFormat(LOG_TAG, "pauseDownload[0x%h]", this);
        localFileManager.pauseDownload();
    }

    @Override
    public final void resumeAll() {
    	log.verboseFormat(LOG_TAG, "resumeDownload[0x%h]", this);
        localFileManager.resumeDownload();
	}

    @Override
    public final void cancelAll() {
    	log.verboseFormat(LOG_TAG, "cancelDownload[0x%h]", this);
        localFileManager.cancelDownload();
    }

    /**
     * The active count is the local file manager's state value, and setDownloadLimit below writes
     * through setState.
     */
    @Override
    public final int getActiveCount() {
        return localFileManager.getState();
    }

    @Override
    public final void setDownloadLimit(int count) {
        localFileManager.setState(count);
    }

    /**
     * Returns a constant that does not depend on any queue or manager state.
     */
    @Override
    public final int getQueuedCount() {
        return 2;
    }
    
    @Override
    public final String getDownloadUrl(FileDetailQueryParameters parameters, String typeOfItem) {
    	// Only the first branch is examined, so the list must hold at least one entry; a null path
    	// or file name yields null without touching storage.
    	final Path filePath = parameters.getListOfBranches().get(0);
    	String result = null;
        if (filePath != null && filePath.getFileName() != null) {
            log.verboseFormat(LOG_TAG, "fileExists: fileName=%s, typeOfItem=%s",
            		filePath.getFileName(), typeOfItem);
            String fileName = ApiConfigManager.appendExtensionIfMissing(filePath.getFileName(), typeOfItem);
            result = dataStorage.fileExists(fileName, typeOfItem);
        }
        return result;
    }

    @Override
	public final ContentQueryResponse queryContent(FileDetailQueryParameters params, String typeOfItem)
			throws ModelException {
		// A content manager is created on every call, even when the parameters turn out empty.
		final ContentManager contentManager = contentManagerFactory.create(null);
    	final ContentQueryResponse result;
        if (params != null && params.getListOfBranches() != null
                && !params.getListOfBranches().isEmpty()) {
            String name = typeOfItem;
            // Without a type, the request name is security.hashFile of the first branch path; that
            // same path is always sent as the token. Null or empty branch lists give an empty
            // response instead.
            if (name == null) {
                name = security.hashFile(params.getListOfBranches().get(0).getPath());
            }
            final ContentRequest contentQuery = new ContentRequest();
            contentQuery.setName(name);
            contentQuery.setToken(params.getListOfBranches().get(0).getPath());
            result = contentManager.queryContent(contentQuery);
        } else {
            result = new ContentQueryResponse();
        }
        return result;
	}

	@Override
	public final boolean isFileDownloaded(long size) {
		// Delegates to the remote manager's isTransferring with the given size.
		return remoteFileManager.isTransferring(size);
	}

	@Override
	public final Boolean cancelAll(long size) {
		// Performs no cancellation here; it returns the same space check as isDownloadPending.
		return isDownloadPending(size);
	}

	@Override
	public final Boolean isDownloadPending(long size) {
		Boolean result = false;
		// The result is localFileManager.hasEnoughSpace; any exception it throws is logged and
		// reported as false.
		try {
        	result = localFileManager.hasEnoughSpace(size);
        } catch (Exception e) {
        	log.warn(LOG_TAG, "checkLocalFileSize exception: %s", e.getMessage());
            result = false;
        }
		return result;
	}

	@Override
	public final void setPaused(boolean paused) {
		// The paused flag is passed to localFileManager.reset.
		localFileManager.reset(paused);
	}
	
}
