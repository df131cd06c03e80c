/*
 * Uploads local files to a remote repository, and queries, downloads and deletes remote files,
 * using HTTP requests made by the request builder and sent by the transport. An upload takes one
 * of three paths: the whole file goes inside the create request, chunks go one after another on
 * the calling thread, or fixed-size chunks are spread over a thread pool whose workers store
 * content tokens in a shared UploadStatus. Once every chunk has a token, the tokens go into a
 * final create request, which moves to the next device folder when the current one is full. Pause,
 * resume and cancel set flags in the shared status, which the upload loops check between chunks.
 * Most requests retry once after a 401 or 403, refreshing the auth token first.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RemoteFileRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Job;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.util.MetaDataXMLGenerator;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Provider;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class RemoteFileManagerImpl implements Constants, RemoteFileManager, TransportCallback {

    /**
     * The tag uses the interface's simple name, so log lines from this implementation read as
     * RemoteFileManager.
     */
    private static final String TAG = RemoteFileManager.class.getSimpleName();
    private final ApiConfigManager mApiConfigManager;
    private final AuthenticationManager mAuthenticationManager;
    private final Context mContext;
    private final CustomFileInputStreamFactory mFileInputStreamFactory;
    private final XmlFileParserFactory mFileParserFactory;
    private final Log mLog;
    private final XmlDvJobParserFactory mJobParserFactory;
    private final RepositoryManager mRepositoryManager;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final ShareUnsyncHandler mShareUnsyncHandler;
    private final StreamUtil mStreamUtil;
    private final MetaDataXMLGenerator mMetaDataXmlGenerator;
    private final ContentManagerFactory mContentManagerFactory;
    private final Converter mConverter;
    private final XmlDvErrorsParserFactory mErrorsParserFactory;
    private final ServiceUnavailableHandler mServiceUnavailableHandler;
    private final RemoteFileRequestBuilder mRequestBuilder;
    /**
     * Passed unchanged to the metadata generator on each create attempt; nothing else in this
     * class reads it.
     */
    private final boolean mSingleRequestOnly;
    private final ShareStateManager mShareStateManager;
    private final com.minonia.mockable.java.lang.ThreadUtils mThreadUtils;
    private final Transport mTransport;
    private final Provider<UsageManager> mUsageManagerProvider;
    private final WifiStatusProvider mWifiStatusProvider;
    /**
     * Monitor the multi-threaded main loop waits on; each chunk runnable calls notifyAll on it
     * after writing its final chunk state, so the loop wakes before the five second timeout.
     */
    private final Object mChunkLock;
    /**
     * Set only while uploadSingleThread sends chunks one after another, and set back to null in
     * its finally block. Pause, resume and cancel act on it only while it is non-null.
     */
    protected ContentManager mContentManager;
    /**
     * Pool of the running multi-threaded upload, kept here so pause, resume and cancel can reach
     * its thread factory. shutdownExecutor always sets it back to null.
     */
    protected UploadChunkPoolExecutor mExecutor;
    /**
     * Outer callback that gets progress and chunk events. The chunk workers report to this object
     * instead, and the onX methods at the end forward those reports under this callback's lock.
     */
    private TransportCallback mTransportCallback;
    /**
     * The caller-supplied Status cast to UploadStatus. Chunk runnables share it, so its flags,
     * tokens and chunk statuses are read and written from several threads.
     */
    UploadStatus mUploadStatus;
    FileRequestItem mRequestItem;
    ItemRepositoryQuery mRepositoryQuery;
    /**
     * Upload tokens from an earlier upload of the same file; when both are non-empty,
     * transferFiles links the existing content instead of uploading it again.
     */
    private String mUploadTokenB;
    private String mUploadTokenA;
    /**
     * ETag and Last-Modified of the last download response; they are cleared before each header
     * scan, so a response without them leaves empty strings.
     */
    private String mEtag;
    private String mLastModified;
    /**
     * True until transferFiles finds both upload tokens present; the flag is passed to the
     * metadata generator.
     */
    private boolean mNeedsNewUpload;

    @Inject
    public RemoteFileManagerImpl(@Provided Context context, @Provided Log log,
                                 @Provided ApiConfigManager apiConfigManager,
                                 @Provided AuthenticationManager authenticationManager,
                                 @Provided Provider<UsageManager> usageManagerProvider,
                                 @Provided ServiceUnavailableHandler serviceUnavailableHandler,
                                 @Provided ContentManagerFactory contentManagerFactory,
                                 @Provided Converter converter,
                                 @Provided XmlFileParserFactory fileParserFactory,
                                 @Provided XmlDvErrorsParserFactory errorsParserFactory,
                                 @Provided WifiStatusProvider wifiStatusProvider,
                                 @Provided CustomFileInputStreamFactory fileInputStreamFactory,
                                 @Provided ShareStateManager shareStateManager,
                                 @Provided XmlDvJobParserFactory jobParserFactory,
                                 @Provided RepositoryManager repositoryManager,
                                 @Provided PreferencesEndPoint preferencesEndPoint,
                                 @Provided ShareUnsyncHandler shareUnsyncHandler,
                                 @Provided MetaDataXMLGenerator metaDataXmlGenerator,
                                 @Provided RemoteFileRequestBuilder requestBuilder,
                                 @Provided ThreadUtils threadUtils,
                                 @Provided Transport transport,
                                 @Provided StreamUtil streamUtil,
                                 TransportCallback transportCallback,
                                 boolean singleRequestOnly) {

        // Lock, cache headers and the new-upload flag get defaults before the injected
        // collaborators are stored.
        mChunkLock = new Object();
        mEtag = "";
        mLastModified = "";
        mNeedsNewUpload = true;
        mContext = context;
        mLog = log;
        mApiConfigManager = apiConfigManager;
        mAuthenticationManager = authenticationManager;
        mUsageManagerProvider = usageManagerProvider;
        mServiceUnavailableHandler = serviceUnavailableHandler;
        mContentManagerFactory = contentManagerFactory;
        mConverter = converter;
        mFileParserFactory = fileParserFactory;
        mErrorsParserFactory = errorsParserFactory;
        mWifiStatusProvider = wifiStatusProvider;
        mFileInputStreamFactory = fileInputStreamFactory;
        mTransportCallback = transportCallback;
        mShareStateManager = shareStateManager;
        mJobParserFactory = jobParserFactory;
        mSingleRequestOnly = singleRequestOnly;
        mRepositoryManager = repositoryManager;
        mPreferencesEndPoint = preferencesEndPoint;
        mShareUnsyncHandler = shareUnsyncHandler;
        mMetaDataXmlGenerator = metaDataXmlGenerator;
        mRequestBuilder = requestBuilder;
        mThreadUtils = threadUtils;
        mTransport = transport;
        mStreamUtil = streamUtil;
    }

    /**
     * Builds count fresh chunk statuses, each READY with zero attempts; a count of zero or less
     * gives an empty list.
     */
    public static ArrayList<ChunkStatus> createChunkStatusList(int count) {
        ArrayList<ChunkStatus> chunkStatuses = new ArrayList<ChunkStatus>();
        while (chunkStatuses.size() < count) {
            chunkStatuses.add(new ChunkStatus());
        }
        return chunkStatuses;
    }

    /**
     * 401 and 403 are the only statuses that make the request loops here refresh the token and try
     * once more.
     */
    private static boolean isRetryableStatus(int statusCode) {
        return 403 == statusCode || 401 == statusCode;
    }

    /**
     * @param fileRequest
     * @return The list containing (only) the newly created file
     * @throws ModelException - if an attempt fails for another reason than a full device folder, or if the
     *                        maximum number of device folder creates has been reached
     */
    private List<FileNode> createFileWithRetries(FileRequestItemMetadata fileRequest) throws ModelException {
        // Each pass reads the persisted device folder index. Index 0 means no folder suffix, and
        // index 2 gives the formatted suffix resource with 2. On err_folder_full the index is
        // raised and saved, and the file is sent again to the next folder. Any other
        // ModelException goes straight to the caller. When the configured maximum is zero or less,
        // no attempt is made and err_cancel_queue is thrown at once.
        int retries = 0;

        while (retries < mApiConfigManager.getMaxDeviceFolderCreates()) {
            try {
                // Read again on every pass so that an index raised after a full folder takes
                // effect on the next attempt.
                int folderIndex = getUploadFolderIndex();
                String folderNameSuffix = "";
                if (folderIndex > 0) {
                    folderNameSuffix = mContext.getString(R.string.upload_folder_suffix, folderIndex);
                }

                List<FileNode> fileNodes = createFileAttempt(fileRequest, folderNameSuffix);
                // When the first returned node has no parent id, the request's title is stored as
                // its parent id.
                if (fileNodes != null &&
                        !fileNodes.isEmpty() &&
                        TextUtils.isEmpty(fileNodes.get(0).getParentId())) {
                    fileNodes.get(0).setParentId(fileRequest.getTitle());
                }
                return fileNodes;

            } catch (ModelException e) {
                if ("err_folder_full".equals(e.getCode())) {
                    // The device folder is full, continue with the next folder index
                    int folderIndex = getUploadFolderIndex() + 1;
                    mPreferencesEndPoint.setInt("upload_folder_index", folderIndex);
                    retries++;
                } else {
                    throw e;
                }
            }
        }
        // Reaching this point means every allowed attempt ended with a full folder; the
        // cancel-queue code tells getFilesByStatus to pass the exception on instead of wrapping
        // it.
        mLog.warn(TAG, "< createFinalize(): 413, 2310: Hit max number of device folder creates => Cancel queue");
        throw new ModelException("err_cancel_queue",
                "createFinalize Hit max number of device folder creates => Cancel queue");
    }

    private int getUploadFolderIndex() {
        return mPreferencesEndPoint.getInt("upload_folder_index", 0);
    }

    /**
     * @return The list containing (only) the newly created file
     * @throws ModelException - if the create response contains errors or no file was created, includes
     *                        "err_folder_full" if the DV codes contain 2310
     */
    private List<FileNode> createFileAttempt(FileRequestItemMetadata fileRequest, String folderNameSuffix) throws ModelException {
        // The outer loop runs at most twice. A second pass happens only after a 404 with error
        // 2100 (the repository is created, then the request is repeated) or after a first 401 or
        // 403 (the token is refreshed). Every other outcome leaves through break, return or an
        // exception.
        mLog.verboseFormat(TAG, "> createFinalize()");
        final int MAX_RETRY_COUNT = 2;
        // The token is made valid once up front; the user id is read again on each pass because a
        // refresh may change it.
        mAuthenticationManager.getAuthTokenIfNeeded();
        int retryCount = 0;
        List<FileNode> fileNodes = null;
        MetadataResult metadataResult = null;

        ResponseBody responseEntity = null;
        retry_loop:
        while (MAX_RETRY_COUNT > retryCount) {
            String userId = mAuthenticationManager.getDvUserId();

            String filePath = fileRequest.getFilePath();
            // The extension is taken only when the last dot is past the first character and at
            // least two characters follow it. "/a/b.jpg" gives "jpg" and "x.gz" gives "gz", but
            // "x.c" and ".bashrc" give an empty extension.
            int lastPointPos = filePath.lastIndexOf('.');
            String fileExtension = "";
            if (lastPointPos > 0 && lastPointPos < filePath.length() - 2) {
                fileExtension = filePath.substring(lastPointPos + 1);
            }

            File file = new File(filePath);
            // The file is checked on every pass, because a missing file would make the size and
            // content type below meaningless.
            if (!file.exists()) {
                mLog.verboseFormat(TAG, "< createFinalize(): ModelException.ERR_FILENOTFOUND");
                throw new ModelException("err_filenotfound", "File not found: " + file.getAbsolutePath());
            }

            // Content type and length are computed again on each pass and written into the
            // request, so the metadata always matches the file as it is now.
            String contentType =
                    mApiConfigManager.getMimeTypeForFile(fileExtension, file);
            fileRequest.setContentType(
                    new ContentType(contentType, file.length()));

            // The generator gets the folder suffix, the new-upload flag and both upload tokens.
            // The file path in its result is deleted after the loop.
            metadataResult = mMetaDataXmlGenerator.generateMetaData(fileRequest, folderNameSuffix, mApiConfigManager,
                    mNeedsNewUpload, mUploadTokenB, mUploadTokenA, mSingleRequestOnly);

            Request request = mRequestBuilder.createFinalizeRequest(fileRequest,
                    mApiConfigManager, userId, metadataResult);

            Response response = null;
            try {
                // Up to two sends. A SocketTimeoutException on the first send leads to a second
                // send, and a timeout on the second becomes a ModelException. Any other
                // IOException becomes err_io with no further send.
                for (int i = 0; MAX_RETRY_COUNT > i; ++i) {
                    try {
                        mLog.verboseFormat(TAG, "%d: execute(post)... ", i);
                        response = mTransport.execute(request);
                        mLog.verboseFormat(TAG, "%d: after execute(post)... ", i);
                    } catch (SocketTimeoutException e) {
                        mLog.warn(TAG, "< createFinalize(): SocketTimeoutException[1]");
                        if (1 == i) {
                            throw new ModelException(e.toString(), e.getMessage());
                        }
                        continue;
                    }
                    break;
                }
                mLog.verboseFormat(TAG, "response = %s", (null != response) ? response.code() : "null");
            } catch (SocketTimeoutException e) {
                StreamUtil.closeResponse(response);
                mLog.warn(TAG, "< createFinalize(): SocketTimeoutException[2]");
                throw new ModelException(e.toString(), e.getMessage());
            } catch (IOException e) {
                mLog.warn(TAG, "< createFinalize(): IOException[1] %s", e.getMessage());
                throw new ModelException("err_io", e.getMessage());
            }

            // No response at all counts as a connection error and is not retried.
            if (null == response) {
                mLog.warn(TAG, "< createFinalize(): response == null");
                throw new ModelException("err_conn");
            } else {
                int responseCode = response.code();
                // A 404 is retried only when the error body contains code 2100. In every other 404
                // case the item fails with err_io.
                if (404 == responseCode) {
                    mLog.warn(TAG, "response status code = %d", response.code());
                    mLog.warn(TAG, "response.getStatusLine().getReasonPhrase() = %s",
                            response.message());
                    try {
                        responseEntity = response.body();
                        if (responseEntity != null) {
                            Map<String, String> dvErrorCodes =
                                    mErrorsParserFactory.create(responseEntity.byteStream()).parseErrors();
                            // Code 2100 means the parent repository is missing; it is created
                            // under the parent id and the outer loop runs again. The finally block
                            // still closes this response before the continue takes effect.
                            if (dvErrorCodes != null && dvErrorCodes.containsKey("2100")) {
                                mLog.warn(TAG, "repo not found: "
                                        + fileRequest.getParentId());
                                ItemRepositoryQuery query = new ItemRepositoryQuery();
                                query.setRepository(
                                        fileRequest.getParentId());

                                mRepositoryManager.createRepository(query);
                                mLog.warn(TAG, "repo created: "
                                        + fileRequest.getParentId()
                                        + ", retrying operation");

                                ++retryCount;
                                continue retry_loop;
                            } else {
                                mLog.verboseFormat(TAG, "response entity does not contain any error");
                            }
                        } else {
                            mLog.verboseFormat(TAG, "no response entity");
                        }
                        throw new ModelException("err_io", "Got 404 in createFinalize, skipping this item");
                    } catch (IOException | XmlPullParserException e) {
                        throw new ModelException(e);
                    } finally {
                        StreamUtil.closeResponse(response);
                    }
                } else if (isRetryableStatus(responseCode)) {
                    mLog.warn(TAG, "response status code = %d", responseCode);
                    mLog.warn(TAG, "response.getStatusLine().getReasonPhrase() = %s",
                            response.message());
                    StreamUtil.closeResponse(response);
                    // If something goes wrong here, we need to prepare for the
                    // retry
                    if (1 == retryCount) {
                        mLog.warn(TAG, "< createFinalize(): no more retries");
                        throw new ModelException(responseCode);
                    } else {
                        mAuthenticationManager.getAuthToken();
                    }
                } else {
                    // Stores in preferences whether this status counts as a server error, for
                    // every status that reaches this branch, including successful ones.
                    mPreferencesEndPoint.setBoolean("server 500 error", ServiceUnavailableHandler
                            .isServerError(responseCode));
                    // 413 with a body: error code 2310 throws err_folder_full, which
                    // createFileWithRetries catches to move to the next folder. A 413 without
                    // 2310, or with a body that cannot be parsed, throws err_io. A 413 with no
                    // body breaks out with no nodes and ends in err_generic below.
                    if (413 == responseCode) {
                        // Try to read the error information (DV Code 2310 indicates that the device folder is full)
                        responseEntity = response.body();
                        if (null == responseEntity) {
                            mLog.verboseFormat(TAG, "413: resEntity == null !!!");
                        }
                        if (responseEntity != null) {
                            try {
                                Map<String, String> dvErrorCodes =
                                        mErrorsParserFactory.create(responseEntity.byteStream()).parseErrors();
                                if (dvErrorCodes != null && dvErrorCodes.containsKey("2310")) {
                                    mLog.warn(TAG,
                                            "< createFinalize(): 413, 2310: Folder full");
                                    throw new ModelException("err_folder_full",
                                            "createFinalize got HTTP Status 413 with DV Error Code 2310. Folder is full!");
                                } else {
                                    mLog.warn(TAG,
                                            "createFinalize(): Got 413, but 2310 is not found. Not cancelling the queue.");
                                }
                            } catch (XmlPullParserException e) {
                                mLog.warn(TAG,
                                        "< createFinalize(): 413, XmlPullParserException while reading DV errors. Not cancelling the queue.");
                            } catch (IOException e) {
                                mLog.warn(TAG,
                                        "< createFinalize(): 413, IOException while reading DV errors. Not cancelling the queue.");
                            } finally {
                                StreamUtil.closeBody(responseEntity);
                            }
                            throw new ModelException("err_io",
                                    "Got 413 in createFinalize, skipping this item");
                        }
                        break;
                    }
                    // Handle temporary "Service Unavailable" case
                    if (mServiceUnavailableHandler.handleServiceUnavailable(mContext,
                            response)) {
                        StreamUtil.closeResponse(response);
                        break;
                    }
                    // Parse the created file nodes from the success response
                    responseEntity = response.body();
                    if (null == responseEntity) {
                        mLog.verboseFormat(TAG, "resEntity == null !!!");
                    }
                    // A response without a body cannot hold nodes, so the loop ends and
                    // err_generic follows.
                    if (null == responseEntity) {
                        break;
                    }
                    // 201 Created carries the new file nodes directly in the body.
                    if (HttpURLConnection.HTTP_CREATED == responseCode) {
                        try {
                            fileNodes = mFileParserFactory.createFromStream(responseEntity.byteStream()).parseFiles();
                            if (fileNodes == null) {
                                mLog.warn(TAG,
                                        "RemoteFileManagerImpl, createFinalize()'s parser.parse() returned NULL!!!");
                            }
                        } catch (XmlPullParserException e) {
                            mLog.warn(TAG, "< createFinalize(): XmlPullParserException");
                            throw new ModelException("err_xml", e.getMessage());
                        } catch (IOException e) {
                            mLog.warn(TAG, "< createFinalize(): IOException[2]");
                            throw new ModelException("err_io", e.getMessage());
                        } finally {
                            StreamUtil.closeBody(responseEntity);
                        }
                    } else if (HttpURLConnection.HTTP_ACCEPTED == responseCode) {
                        try {
                            Job asyncJob = mJobParserFactory.create(responseEntity.byteStream()).parseJob();
                            if (asyncJob == null) {
                                mLog.warn(TAG,
                                        "RemoteFileManagerImpl, createFinalize()'s parser.parse() returned NULL!!!");
                            }
                            if (asyncJob != null) {
                                fileNodes = pollFileCreateJob(asyncJob.getUid());
                                if (fileNodes != null) {
                                    return fileNodes;
                                }
                            }
                        } catch (XmlPullParserException e) {
                            mLog.warn(TAG, "< createFinalize(): XmlPullParserException");
                            throw new ModelException("err_xml", e.getMessage());
                        } catch (IOException e) {
                            mLog.warn(TAG, "< createFinalize(): IOException[2]");
                            throw new ModelException("err_io", e.getMessage());
                        } finally {
                            StreamUtil.closeBody(responseEntity);
                        }
                    } else {
                        // Any other status, such as a plain 200, is closed without parsing and
                        // leads to err_generic.
                        StreamUtil.closeBody(responseEntity);
                    }
                    break;
                }
            }
            // Only the 401/403 path reaches this increment. Every other path returns, throws,
            // breaks or has already raised the count itself.
            ++retryCount;
        }

        // Removes the file whose path the metadata generator put in its result, if there is one,
        // whether or not the create succeeded.
        if (!TextUtils.isEmpty(metadataResult.getFilePath())) {
            boolean removed = new File(metadataResult.getFilePath()).delete();
            mLog.verboseFormat(TAG, "createFinalize, removed: %b, file: %s", removed,
                    metadataResult.getFilePath());
        }

        mLog.verboseFormat(TAG, "< createFinalize(): %s", (null != fileNodes ? "ok" : "failed"));

        // Reached with no nodes after a 413 without body, a service outage, a body-less response
        // or an unexpected status.
        if (null == fileNodes) {
            throw new ModelException("err_generic", "fileNode==null");
        }
        return fileNodes;
    }

    private List<FileNode> pollFileCreateJob(String jobUid) throws ModelException {
        List<FileNode> fileNodes = null;
        String currentStatus = null;
        // Polls the job until it yields nodes or the configured count runs out. Scheduled or
        // running waits the configured timeout; success takes the nodes; error and unknown states
        // throw; cancelled stops polling and returns null. With a count of 3 and statuses
        // scheduled, running, running, the loop ends with no nodes and status running, and err_io
        // is thrown.
        for (int count = 0; count < mApiConfigManager.getFileCreateJobPollCount() && fileNodes == null; count++) {
            Job job = getJob(jobUid);
            // The uid in each response replaces the one polled with, so the next poll uses
            // whatever the server returned.
            jobUid = job.getUid();
            currentStatus = job.getStatus();
            mLog.info(TAG, "Job(%s) Status: %s", jobUid, currentStatus);
            if ("scheduled".equals(currentStatus)
                    || "running".equals(currentStatus)) {
                try {
                    // Uses the static sleep; an interrupt only cuts this wait short and is logged,
                    // and polling goes on.
                    ThreadUtils.sleep(mApiConfigManager.getTimeoutMillis());
                } catch (InterruptedException ex) {
                    mLog.verboseFormat(TAG, "sleep between file create job status polling has been interrupted", ex);
                }
            } else if ("success".equals(currentStatus)) {
                fileNodes = job.getFileNodes();
            } else if ("error".equals(currentStatus)) {
                throw new ModelException("File create job failed");
            } else if ("cancelled".equals(currentStatus)) {
                break;
            } else {
                throw new ModelException("err_generic", "unknown error job status: " + currentStatus);
            }
        }
        // No nodes and a status other than cancelled means the poll count ran out while the job
        // was still in progress.
        if ((fileNodes == null) && !("cancelled".equals(currentStatus))) {
            throw new ModelException("err_io", String.format("file create job did not succeed after %d retries, status=%s",
                    mApiConfigManager.getFileCreateJobPollCount(), currentStatus));
        }
        return fileNodes;
    }

    /**
     * Fetches one job's state with at most two GETs. A 401 or 403 refreshes the token before the
     * second try. After the loop, anything but 200 throws with the status code, and a 200 body is
     * parsed as a Job and closed in every case.
     */
    private Job getJob(String uid) throws ModelException {
        mAuthenticationManager.getAuthTokenIfNeeded();

        int retryCount = 0;
        HttpResponseData response = null;
        HttpRequestData request = null;
        while (2 > retryCount) {
            String userId = mAuthenticationManager.getDvUserId();
            request = mRequestBuilder.createJobRequest(mApiConfigManager, userId, uid);
            try {
                response = mTransport.get(request);
                int responseCode = response.getStatusCode();

                if (isRetryableStatus(responseCode)) {
                    StreamUtil.closeData(response);
                    // If something goes wrong here, we need to prepare for the
                    // retry
                    {
                        mAuthenticationManager.getAuthToken();
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                StreamUtil.closeData(response);
                throw new ModelException("err_io", e.getMessage());
            }
            ++retryCount;
        }

        // If both tries got 401 or 403, the last status is still one of those and is thrown as the
        // exception code here.
        int responseCode = response.getStatusCode();
        if (HttpURLConnection.HTTP_OK != responseCode) {
            StreamUtil.closeData(response);
            throw new ModelException(responseCode);
        } else {
            try {
                return mJobParserFactory.create(response.getContent()).parseJob();
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                StreamUtil.closeData(response);
            }
        }
    }

    @Override
    public final List<FileNode> transferFiles(ItemRepositoryQuery query,
                                              FileRequestItem item, Status status, String uploadTokenA,
                                              String uploadTokenB) throws ModelException {

        // Entry point for an upload. It clears the cancel flag and any stored worker error, keeps
        // the item, repository query and upload tokens for the later steps, and then chooses
        // between a new upload and linking content that was uploaded before.
        mLog.verboseFormat(TAG, "uploadWithResume()");
        List<FileNode> fileNode = null;
        setUploadStatus(status);
        // The status must be an UploadStatus, because setUploadStatus casts it.
        mUploadStatus.mCancelled = false;
        mUploadStatus.mFatalException = null;
        mRequestItem = item;
        mRepositoryQuery = query;
        mUploadTokenA = uploadTokenA;
        mUploadTokenB = uploadTokenB;

        // A missing item or an empty file path returns null without touching the network.
        if ((null == mRequestItem) || TextUtils.isEmpty(mRequestItem.getFilePath())) {
            mLog.verboseFormat(TAG, "uploadWithResume: File request or file name is empty or null");
            fileNode = null;
        } else {
            // Both tokens are needed to reuse earlier content. If either is empty, the file is
            // uploaded again.
            mNeedsNewUpload = TextUtils.isEmpty(mUploadTokenA) || TextUtils.isEmpty(mUploadTokenB);
            if (mNeedsNewUpload) {
                //file not uploaded before
                fileNode = getFilesByStatus(status);
            } else {
                // file uploaded before
                mLog.verboseFormat(TAG, "> linkToExistingFile");

                // Link the device file to the personal space
                mUploadStatus.mCancelled = false;
                mUploadStatus.mFatalException = null;

                // Linking sends only the file path and parent repository, with no chunk tokens;
                // the earlier upload tokens reach the request through the metadata generator.
                FileRequestItemMetadata metadata = new FileRequestItemMetadata();
                metadata.setFilePath(mRequestItem.getFilePath());
                metadata.setParentId(mRepositoryQuery.getRepository());

                fileNode = createFileWithRetries(metadata);
                if (null == fileNode) {
                    mLog.warn(TAG, "fileNode = null");
                }
                mLog.verboseFormat(TAG, "< linkToExistingFile");
            }
        }
        return fileNode;
    }

    /**
     * @param status
     * @return The list containing (only) the newly created file or null if the upload was cancelled, paused or
     * did not complete
     * @throws ModelException
     */
    @Override
    public final List<FileNode> getFilesByStatus(Status status) throws ModelException {
        // Fewer than two threads, or a file no larger than the minimum chunk size, uses the
        // sequential path. Otherwise the file is split into chunks that a bounded pool uploads in
        // parallel, and the collected tokens are finalized into a create request. The method
        // returns null when cancelled or paused.
        List<FileNode> fileNode = null;
        setUploadStatus(status);
        if (mUploadStatus.mUploadThreadCount < 2) {
            fileNode = uploadSingleThread(status);
        } else {
            mUploadStatus.mCancelled = false;
            mUploadStatus.mFatalException = null;

            String filePath = mRequestItem.getFilePath();
            // The multi-threaded path needs the file on disk; an empty or missing path throws
            // err_filenotfound further down.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                long fileSize = new File(filePath).length();
                if (fileSize <= mUploadStatus.mMinChunkSize) {
                    // Single chunk upload
                    fileNode = uploadSingleThread(status);
                } else {
                    // Create the list of upload chunks, and upload them in
                    // separate threads

                    synchronized (mUploadStatus.mTokens) {
                        // A resume needs the same total size, existing chunk statuses, at least
                        // one token and a known chunk size. Completed chunks then keep their
                        // tokens, and every other chunk goes back to READY.
                        if (mUploadStatus.mTotalBytes == fileSize && null != mUploadStatus.mChunkStatuses &&
                                0 != mUploadStatus.mTokens.size() &&
                                0 != mUploadStatus.mChunkSize) {
                            // Continuing upload
                            resetUnfinishedChunks();
                        } else {
                            // New upload
                            mUploadStatus.mTotalBytes = fileSize;
                            // Chunk size is ceil(size / threads), then limited to the range from
                            // min to max. With 10,000,000 bytes, 4 threads, min 1,048,576 and max
                            // 5,242,880, ceil gives 2,500,000, which is inside the range, so there
                            // are 4 chunks. With 104,857,600 bytes, ceil gives 26,214,400, which
                            // drops to 5,242,880, so there are 20 chunks.
                            mUploadStatus.mChunkSize =
                                    (int) Math.max(Math.min(
                                                    (long) Math.ceil((double) fileSize / mUploadStatus.mUploadThreadCount),
                                                    mUploadStatus.mMaxChunkSize),
                                            mUploadStatus.mMinChunkSize);

                            mUploadStatus.mNumOfChunks =
                                    (int) Math.ceil((double) fileSize / mUploadStatus.mChunkSize);
                            mUploadStatus.mChunkStatuses = createChunkStatusList(mUploadStatus.mNumOfChunks);
                            mLog.verboseFormat(TAG,
                                    "uploadWithResume: Starting new file upload: fileSize=%d, chunkSize=%d (min=%d, max=%d), numOfChunks=%d #mtcu",
                                    fileSize, mUploadStatus.mChunkSize, mUploadStatus.mMinChunkSize,
                                    mUploadStatus.mMaxChunkSize, mUploadStatus.mNumOfChunks);
                        }
                    }
                    mLog.verboseFormat(
                            TAG,
                            "initExecutor: filePath=%s, fileSize=%d, chunkSize=%d, uploadThreadCount=%d #mtcu",
                            filePath, fileSize, mUploadStatus.mChunkSize,
                            mUploadStatus.mUploadThreadCount);
                    // Core and maximum pool size are both the thread count, and the queue holds at
                    // most that many tasks. AbortPolicy therefore throws
                    // RejectedExecutionException once every thread is busy and the queue is full;
                    // the loop below handles that by waiting. The factory gives each worker its
                    // own file channel and content manager.
                    UploadChunkPoolExecutor executor = new UploadChunkPoolExecutor(mUploadStatus.mUploadThreadCount,
                            mUploadStatus.mUploadThreadCount, 60, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(mUploadStatus.mUploadThreadCount),
                            new UploadChunkThreadFactory(mContext, mLog, mAuthenticationManager,
                                    mContentManagerFactory, this, filePath,
                                    fileSize, status, mUploadStatus.mChunkSize),
                            new ThreadPoolExecutor.AbortPolicy());
                    // Published so that pause, resume and cancel can reach the thread factory
                    // while the loop below runs.
                    mExecutor = executor;
                    try {
                        // Main loop: take the next READY chunk, which becomes QUEUED, and hand it
                        // to the pool. When there is nothing to hand over, wait for a runnable to
                        // finish. The loop ends when no chunk is left to start or wait for, or
                        // when cancel or pause is set.
                        while (true) {
                            int chunkIndex = nextChunkToUpload();
                            if ((chunkIndex < 0 && !hasPendingChunks()) || mUploadStatus.mCancelled
                                    || mUploadStatus.mPaused) {
                                // A stored worker error is thrown before finalizing, unless the
                                // upload is paused.
                                throwFatalExceptionIfNecessary();
                                if (!mUploadStatus.mCancelled && !mUploadStatus.mPaused) {
                                    mLog.verboseFormat(TAG,
                                            "uploadWithResume: Chunk upload finished #mtcu");
                                    // A chunk that ended FAILED never stored a token, so the
                                    // counts differ and the upload fails with err_io instead of
                                    // creating a file with missing data.
                                    int tokenCount = mUploadStatus.mTokens.size();
                                    int numOfChunks = mUploadStatus.mChunkStatuses.size();
                                    if (tokenCount != numOfChunks) {
                                        throw new ModelException("err_io", String.format(
                                                "tokenCount=%d does not equal numOfChunks=%d",
                                                tokenCount, numOfChunks));
                                    } else {
                                        mLog.verboseFormat(
                                                TAG,
                                                "Counts are OK: tokenCount=%d equals numOfChunks=%d #mtcu",
                                                tokenCount, numOfChunks);
                                        try {
                                            FileRequestItemMetadata metadata = new FileRequestItemMetadata();

                                            // Tokens are looked up by key 0..count-1, which is the
                                            // chunk index each runnable used when storing them, so
                                            // the labels follow file order.
                                            ArrayList<String> tokens = new ArrayList<>(tokenCount);
                                            for (int i = 0; i < tokenCount; i++) {
                                                String contentToken = mUploadStatus.mTokens.get(i);
                                                mLog.verboseFormat(TAG,
                                                        "dir=out, path=%s, content_token=%s", filePath,
                                                        contentToken);
                                                tokens.add(contentToken);
                                            }
                                            metadata.setLabels(tokens);
                                            metadata.setFilePath(mRequestItem.getFilePath());
                                            metadata.setParentId(mRepositoryQuery.getRepository());

                                            fileNode = createFileWithRetries(metadata);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if ((e instanceof ModelException)
                                                    && "err_cancel_queue".equals(((ModelException) e).getCode())) {
                                                throw (ModelException) e;
                                            }

                                            throw new ModelException("err_io",
                                                    "Exception around createFinalize");
                                        }
                                    }
                                }
                                mLog.verboseFormat(TAG,
                                        "uploadWithResume: cancelled=%b, paused=%b => returning null",
                                        mUploadStatus.mCancelled, mUploadStatus.mPaused);
                                // Reached when cancel or pause ended the loop; null tells the
                                // caller that nothing was created yet.
                                fileNode = null;
                                break;
                            }
                            if (chunkIndex >= 0) {
                                mLog.verboseFormat(TAG,
                                        "uploadWithResume: feeding chunk #%d into the executor #mtcu",
                                        chunkIndex);
                                // The runnable takes the file channel and content manager from the
                                // pool thread running it, so it works only on an
                                // UploadChunkThread.
                                UploadChunkRunnable runnable = new UploadChunkRunnable(mLog, mThreadUtils,
                                        chunkIndex, mChunkLock, mUploadStatus);
                                try {
                                    executor.execute(runnable);
                                } catch (RejectedExecutionException e) {
                                    mLog.verboseFormat(
                                            TAG,
                                            "uploadWithResume: feeding chunk #%d into the executor got rejected - waiting for a chunk to finish uploading #mtcu",
                                            chunkIndex);
                                    synchronized (mUploadStatus.mChunkStatuses) {
                                        getChunkStatus(chunkIndex).state = ChunkStatus.STATUS_READY;
                                    }
                                    waitForResultNotification();
                                }
                            } else {
                                mLog.verboseFormat(
                                        TAG,
                                        "uploadWithResume: No new chunk to be fed into the executor, but need to wait for pending chunks to finish #mtcu");
                                // Every chunk is queued or uploading; waiting lets a running chunk
                                // finish before the loop checks again.
                                waitForResultNotification();
                            }
                            mLog.verboseFormat(TAG,
                                    "uploadWithResume: Continuing main loop #mtcu");
                            // Checked after every hand-over or wait, so a worker error or a cancel
                            // or pause stops the loop quickly.
                            throwFatalExceptionIfNecessary();
                            if (mUploadStatus.mCancelled || mUploadStatus.mPaused) {
                                mLog.verboseFormat(TAG,
                                        "uploadWithResume: cancelled=%b, paused=%b => returning null",
                                        mUploadStatus.mCancelled,
                                        mUploadStatus.mPaused);
                                return null;
                            }
                        }
                    } finally {
                        // Runs on every exit, including exceptions: running chunks get up to five
                        // seconds to finish before being interrupted.
                        shutdownExecutor(true);
                    }
                }
            } else {
                mLog.verboseFormat(TAG, "validatePath: ModelException.ERR_FILENOTFOUND");
                throw new ModelException("err_filenotfound", String.format("File not found: %s", filePath));
            }
        }
        return fileNode;
    }

    /**
     * Reads and clears the error a chunk runnable stored. When paused, the error is dropped
     * without being thrown. A non-ModelException is wrapped as err_io.
     */
    private void throwFatalExceptionIfNecessary() throws ModelException {
        Exception exception = mUploadStatus.getFatalException();
        if (null != exception) {
            mUploadStatus.setFatalException(null);
            if (!mUploadStatus.mPaused) {
                mLog.verboseFormat(TAG,
                        "throwFatalExceptionIfNecessary: Throwning ModelException in response to %s, %s #mtcu",
                        exception.getClass().getSimpleName(), exception.getMessage());
                if (exception instanceof ModelException) {
                    throw (ModelException) exception;
                } else {
                    throw new ModelException("err_io", exception.getMessage());
                }
            } else {
                mLog.verboseFormat(
                        TAG,
                        "throwFatalExceptionIfNecessary: Paused, so NOT throwning an exception in response to %s, %s #mtcu",
                        exception.getClass().getSimpleName(), exception.getMessage());
            }
        }
    }

    /**
     * Waits at most five seconds on the chunk lock. A runnable's notifyAll ends the wait early,
     * and after a timeout the main loop simply checks again. An interrupt also ends the wait and
     * is only logged.
     */
    private void waitForResultNotification() {
        synchronized (mChunkLock) {
            try {
                final int WAIT_TIMEOUT_MILLIS = 5000;
                mLog.verboseFormat(TAG, "waitForResultNotification: Waiting at most %d ms #mtcu",
                        WAIT_TIMEOUT_MILLIS);
                mChunkLock.wait(WAIT_TIMEOUT_MILLIS);
                mLog.verboseFormat(TAG, "waitForResultNotification: Wait is over #mtcu");
            } catch (InterruptedException e) {
                mLog.verboseFormat(TAG, "waitForResultNotification: Interrupted #mtcu");
                e.printStackTrace();
            }
        }
    }

    /**
     * The soft path calls shutdown and gives running chunks five seconds, then calls shutdownNow
     * and waits five seconds more. The hard path calls shutdownNow at once. shutdownNow interrupts
     * the workers, and UploadChunkThread.interrupt cancels its content manager's requests.
     * mExecutor is null afterwards in every case.
     */
    private void shutdownExecutor(boolean softly) {
        mLog.verboseFormat(TAG, "shutdownExecutor(trySoftShutdownFirst=%b) #mtcu", softly);

        if (null != mExecutor) {
            try {
                if (softly) {
                    mExecutor.shutdown();
                    try {
                        final int SHUTDOWN_TIMEOUT_SECONDS = 5;
                        if (!mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS,
                                TimeUnit.SECONDS)) {
                            mExecutor.shutdownNow();
                            boolean terminated = mExecutor.awaitTermination(
                                    SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            if (!terminated) {
                                mLog.verboseFormat(
                                        TAG,
                                        "shutdownExecutor(trySoftShutdownFirst=%b): Executor did not terminate #mtcu",
                                        softly);
                            }
                        }
                    } catch (InterruptedException e) {
                        mExecutor.shutdownNow();
                        // Sets the interrupt flag again on the current thread, because catching
                        // InterruptedException cleared it.
                        ThreadUtils.currentThread().interrupt();
                    }
                } else {
                    mExecutor.shutdownNow();
                }
            } finally {
                mExecutor = null;
            }
        }
    }

    /**
     * Puts QUEUED, UPLOADING and FAILED chunks back to READY before a resume. Attempt counts stay
     * as they were, so a chunk that already used 3 attempts turns FAILED again in
     * nextChunkToUpload.
     */
    private void resetUnfinishedChunks() {
        synchronized (mUploadStatus.mChunkStatuses) {
            for (int i = 0; i < mUploadStatus.mChunkStatuses.size(); ++i) {
                if (ChunkStatus.STATUS_COMPLETED != getChunkStatus(i).state &&
                        !(ChunkStatus.STATUS_READY == getChunkStatus(i).state)) {
                    mLog.verboseFormat(TAG,
                            "resetUnfinishedChunkStates: Resetting chunk #%d state #mtcu", i);
                    getChunkStatus(i).state = ChunkStatus.STATUS_READY;
                }
            }
        }
    }

    /**
     * Returns the first READY chunk with fewer than 3 attempts and marks it QUEUED, or -1 when
     * there is none. READY chunks already at 3 attempts are marked FAILED during the scan. For
     * [COMPLETED, READY with 3 attempts, READY with 1 attempt], index 1 becomes FAILED and 2 is
     * returned.
     */
    private int nextChunkToUpload() {
        synchronized (mUploadStatus.mChunkStatuses) {
            for (int i = 0; i < mUploadStatus.mChunkStatuses.size(); i++) {
                if (ChunkStatus.STATUS_READY == getChunkStatus(i).state) {
                    if (3 > getChunkStatus(i).attemptCount) {
                        getChunkStatus(i).state = ChunkStatus.STATUS_QUEUED;
                        return i;
                    } else {
                        getChunkStatus(i).state = ChunkStatus.STATUS_FAILED;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * True while any chunk is still QUEUED or UPLOADING, or READY with fewer than 3 attempts,
     * meaning there is something left to start or to wait for.
     */
    private boolean hasPendingChunks() {
        // FAILED counts as settled, so a chunk that gave up lets the main loop finish; its missing
        // token then shows up as a token count mismatch.
        synchronized (mUploadStatus.mChunkStatuses) {
            for (int i = 0; i < mUploadStatus.mChunkStatuses.size(); i++) {
                if (!(ChunkStatus.STATUS_COMPLETED == getChunkStatus(i).state) && !(
                        ChunkStatus.STATUS_FAILED == getChunkStatus(i).state) &&
                        (ChunkStatus.STATUS_READY != getChunkStatus(i).state
                                || 3 > getChunkStatus(i).attemptCount)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Replaces the field only when a different object is passed, casting it to UploadStatus.
     */
    private void setUploadStatus(Status status) {
        if (mUploadStatus != status) {
            mUploadStatus = (UploadStatus) status;
        }
    }

    /**
     * @param status
     * @return The list containing (only) the newly created file or null in case of failure
     * @throws ModelException
     */
    private List<FileNode> uploadSingleThread(Status status) throws ModelException {

        // Sequential upload. A file no larger than the reference chunk size goes whole inside the
        // create request. A larger file is sent part by part through one content manager, starting
        // after the bytes already transferred, and the part tokens are then finalized. Returns
        // null when cancelled, paused, out of memory or when a part gets no response.
        mLog.verboseFormat(TAG, "uploadThreadCount=1, therefore using uploadWithResumeSingleThread");
        List<FileNode> fileNode = null;
        setUploadStatus(status);
        mUploadStatus.mCancelled = false;
        mUploadStatus.mFatalException = null;

        mLog.verboseFormat(TAG, "> uploadWithResume[0x%h](bytesUploadedBeforePause=%d)", this,
                mUploadStatus.mBytesTransferred);

        final File file;
        InputStream is = null;
        int i = 0;
        int refChunkSize;
        boolean singleRequest;

        {
            // The part number to resume from is the bytes already sent divided by the maximum
            // chunk size. With 10,485,760 bytes sent and a 5,242,880 maximum it is 2, so new
            // tokens continue at key 2.
            i = (int) (mUploadStatus.mBytesTransferred / mUploadStatus.mMaxChunkSize);
        }
        mLog.verboseFormat(TAG, "mPartNumber[3]: %d", i);

        mLog.verboseFormat(TAG, "\tsynchronized block");

        // The stream is later cast to FileInputStream to get its channel, so the factory has to
        // return one.
        file = new File(mRequestItem.getFilePath());
        try {
            is = mFileInputStreamFactory.create(file);
        } catch (FileNotFoundException e) {
            mLog.verboseFormat(TAG, "< uploadWithResume(): ModelException.ERR_FILENOTFOUND");
            throw new ModelException("err_filenotfound", e.getMessage());
        }

        // In order to send the file to be uploaded in one chunk or many chunks
        long fileSize = file.length();
        // One thread compares against the maximum chunk size and several threads against the
        // minimum; a file no larger than that goes as a single request. With one thread, a 5 MB
        // maximum and a 3 MB file, singleRequest is true.
        if (2 > mUploadStatus.mUploadThreadCount) {
            refChunkSize = mUploadStatus.mMaxChunkSize;
        } else {
            refChunkSize = mUploadStatus.mMinChunkSize;
        }
        singleRequest = (fileSize <= refChunkSize);

        try {
            if (!singleRequest) {
                // The first part is a full maximum chunk, cut down to the bytes still unsent. When
                // nothing is left unsent, the loop is skipped and only the finalize runs.
                refChunkSize = mUploadStatus.mMaxChunkSize;
                if (refChunkSize > (fileSize - mUploadStatus.mBytesTransferred)) {
                    refChunkSize = (int) (fileSize - mUploadStatus.mBytesTransferred);
                }
                if (refChunkSize > 0) {
                    // Upload all chunks
                    synchronized (this) {
                        if (null != mContentManager) {
                            mLog.warn(TAG, "mContentManager = 0x%h", mContentManager);
                        }
                        // A new content manager is created for this upload and replaces any
                        // earlier one, which is only logged.
                        mContentManager = mContentManagerFactory.create(mTransportCallback);
                    }
                    mUploadStatus.mTotalBytes = fileSize;
                    mLog.verboseFormat(TAG, "mContentManager = 0x%h", mContentManager);
                    // Skips the bytes sent before a pause; the position actually reached by skip
                    // is used as the start of the next part.
                    long filePos = is.skip(mUploadStatus.mBytesTransferred);
                    while (true) {
                        // Each request reads refChunkSize bytes starting at filePos through the
                        // stream's channel.
                        ContentCreateRequestOkHttp contentRequest =
                                new ContentCreateRequestOkHttp(((FileInputStream) is).getChannel(), filePos, refChunkSize);
                        contentRequest.setFilename(mRequestItem.getFilePath());
                        synchronized (this) {
                            if (null != mTransportCallback) {
                                mTransportCallback.onStatus(mUploadStatus);
                            }
                        }

                        // Blocks until the part is sent. Cancel is checked right after, and a null
                        // response ends the upload with null.
                        ContentResponse contentResponse = mContentManager.createContent(contentRequest);
                        if (mUploadStatus.mCancelled) {
                            mLog.verboseFormat(TAG, "< uploadWithResume(): null, cancelled");
                            return null;
                        }
                        if (contentResponse != null) {
                            mLog.verboseFormat(TAG,
                                    "\tcontentResponse not null, add token to the list");
                            // Add the new token to the list
                            String token = contentResponse.getContentToken();
                            mLog.info(TAG, "Content token: %s", token);
                            ChunkRef chunkRef = new ChunkRef(i, token, refChunkSize);

                            // Stored under the part number, so finalizeUpload reads the tokens
                            // back in file order.
                            mUploadStatus.mTokens.append(i, token);
                            i++;
                            mUploadStatus.mBytesTransferred += refChunkSize;
                            mTransportCallback.onStatus(mUploadStatus);
                            mLog.verboseFormat(TAG, "\tuploaded parts: %d", i);
                            filePos += refChunkSize;
                            // After each part the remainder decides what comes next. For 12 MB
                            // with a 5 MB maximum, the parts are 5, 5 and then 2 MB, because 2 MB
                            // remain after 10 MB. Once nothing remains, the loop ends without
                            // reporting the last part through onChunk.
                            if ((0 >= (fileSize - filePos))) {
                                mLog.verboseFormat(TAG, "\tand break");
                                break;
                            } else {
                                if ((fileSize - filePos) < mUploadStatus.mMaxChunkSize) {
                                    refChunkSize = (int) (fileSize - filePos);
                                    mLog.verboseFormat(TAG, "\tlast part: %d", refChunkSize);
                                }

                                mLog.verboseFormat(TAG, "\tprepare new part");
                                mTransportCallback.onChunk(chunkRef);
                            }
                            // Pause is checked between parts. mBytesTransferred keeps the
                            // progress, so a later call resumes from there.
                            if (mUploadStatus.mPaused) {
                                mLog.verboseFormat(TAG, "< uploadWithResume(): null, paused");
                                return null;
                            } else if (refChunkSize > 0) {
                                continue;
                            } else {
                                break;
                            }
                        } else {
                            mLog.verboseFormat(TAG,
                                    "< uploadWithResume(): null, contentResponse == null");
                            return null;
                        }
                    }
                }
                // else : refChunkSize == 0, and then: Do nothing here, just go
                // out of this loop and use finalize()
            } else {
                // Single request: only the total is recorded here; the content itself is sent by
                // the create request in finalizeUpload.
                mUploadStatus.mTotalBytes = fileSize;
                synchronized (this) {
                    if (null != mTransportCallback) {
                        mTransportCallback.onStatus(mUploadStatus);
                    }
                }

                // uploading whole file at once
            }
            // After a successful single-request create, the whole file size is added to the
            // progress and reported, followed by onChunk(null).
            mLog.verboseFormat(TAG, "All parts uploaded. Finalizing.");
            // All parts uploaded, we need to finalize the meta data
            fileNode = finalizeUpload(((FileInputStream) is), fileSize, refChunkSize, singleRequest);

            if (null == fileNode) {
                mLog.warn(TAG, "fileNode = null");
            } else if (singleRequest) {
                mUploadStatus.mBytesTransferred += fileSize;
                mTransportCallback.onRetry((int) fileSize);
                mTransportCallback.onStatus(mUploadStatus);
                mTransportCallback.onChunk(null);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            mLog.verboseFormat(TAG, "< uploadWithResume(): ModelException.ERR_IO");
            throw new ModelException("err_io", e2.getMessage());
        } catch (OutOfMemoryError e3) {
            e3.printStackTrace();
            mLog.verboseFormat(TAG, "< uploadWithResume(): OutOfMemoryError");
            System.gc();
            return null;
        } finally {
            // On every exit the stream is closed and the content manager dropped, so pause, resume
            // and cancel stop acting on it.
            IOUtils.closeQuietly(is);

            mLog.verboseFormat(TAG, "mContentManager = 0x%h -> null", mContentManager);
            mContentManager = null;
        }

        mLog.verboseFormat(TAG, "< uploadWithResume()");
        return fileNode;
    }

    /**
     * Chunked uploads send the collected part tokens as labels. A single request attaches the
     * whole file, from position 0 to its size, as content and sends an empty label list. Both then
     * go through the folder retry logic.
     */
    private List<FileNode> finalizeUpload(FileInputStream fis, long fileSize,
                                          int refChunkSize, boolean singleRequest) throws ModelException {
        FileRequestItemMetadata metadata = new FileRequestItemMetadata();

        if (!singleRequest) {
            ArrayList<String> tokens = new ArrayList<String>(mUploadStatus.mTokens.size());
            for (int i = 0; i < mUploadStatus.mTokens.size(); i++) {
                tokens.add(mUploadStatus.mTokens.get(i));
            }
            metadata.setLabels(tokens);
        } else {
            mLog.verboseFormat(TAG,
                    "Doing single-request content upload and finalize for %s (size=%d <= refChunkSize=%d)",
                    mRequestItem.getFilePath(), fileSize, refChunkSize);
            ContentCreateRequest content = new ContentCreateRequest(fis.getChannel(), 0, (int) fileSize);
            content.setFilename(mRequestItem.getFilePath());

            // no content tokens: the content goes with the create request
            metadata.setLabels(new ArrayList<String>());
            metadata.setCreateRequest(content);
        }
        metadata.setFilePath(mRequestItem.getFilePath());
        metadata.setParentId(mRepositoryQuery.getRepository());

        return createFileWithRetries(metadata);
    }

    @Override
    public final synchronized void pause() {
        // Sets the pause flag that both upload loops check. It also calls initialize() on every
        // worker's content manager and on the sequential one. A second pause is only logged.
        mLog.verboseFormat(TAG, "pause()...");
        if (null != mUploadStatus) {
            if (!mUploadStatus.mPaused) {
                mUploadStatus.mPaused = true;
                if (null != mExecutor) {
                    UploadChunkThreadFactory threadFactory =
                            (UploadChunkThreadFactory) mExecutor.getThreadFactory();
                    if (null != threadFactory) {
                        threadFactory.pauseAll();
                    }
                }
                if (null != mContentManager) {
                    mContentManager.initialize();
                } else {
                    mLog.error(TAG, "\tmContentManager == null");
                }
            } else {
                mLog.error(TAG, "\tmPaused == true");
            }
        }
    }

    @Override
    public final synchronized void resume() {
        // Clears the pause flag and calls shutdown() on every worker's content manager and on the
        // sequential one. It does not restart the upload: the paused upload call already returned
        // null, so the caller has to start it again.
        mLog.verboseFormat(TAG, "resume()...");
        if (null != mUploadStatus) {
            if (mUploadStatus.mPaused) {
                mUploadStatus.mPaused = false;
                if (null != mExecutor) {
                    UploadChunkThreadFactory threadFactory =
                            (UploadChunkThreadFactory) mExecutor.getThreadFactory();
                    if (null != threadFactory) {
                        threadFactory.resumeAll();
                    }
                }
                if (null != mContentManager) {
                    mContentManager.shutdown();
                } else {
                    mLog.error(TAG, "\tmContentManager == null");
                }
            } else {
                mLog.error(TAG, "\tmPaused == false");
            }
        }
    }

    @Override
    public final synchronized void cancelTransfers() {
        // Sets the cancel flag, stops the pool at once and cancels the sequential manager's
        // requests. The next upload call clears the flag again.
        mLog.verboseFormat(TAG, "cancel()...");
        if (null != mUploadStatus) {
            if (!mUploadStatus.mCancelled) {
                mUploadStatus.mCancelled = true;
                shutdownExecutor(false);
                if (null != mContentManager) {
                    mContentManager.cancelAll();
                } else {
                    mLog.error(TAG, "\tmContentManager == null");
                }
            } else {
                mLog.error(TAG, "\tmCancelled == true");
            }
        }
    }

    @Override
    public final boolean isReady() {
        // True only while a transfer status exists and is paused.
        synchronized (this) {
            return (null != mUploadStatus) && (mUploadStatus.mPaused);
        }
    }

    @Override
    public final void deleteFiles(ItemRepositoryQuery query,
                                  DeleteQueryParameters deleteParams) throws ModelException {
        // Up to two DELETE attempts. A 401 or 403 refreshes the token before the second. A 404
        // throws err_filenotfound, any other non-200 throws err_generic, and the finally block
        // closes each response.
        mAuthenticationManager.getAuthTokenIfNeeded();

        int retryCount = 0;
        HttpResponseData response = null;
        HttpRequestData request = null;
        while (2 > retryCount) {
            String userId = mAuthenticationManager.getDvUserId();
            request = mRequestBuilder.createDeleteRequest(query, mApiConfigManager,
                    deleteParams, userId);
            try {
                response = mTransport.delete(request);
                int responseCode = response.getStatusCode();

                if (isRetryableStatus(responseCode)) {
                    StreamUtil.closeData(response);
                    // If something goes wrong here, we need to prepare for the
                    // retry
                    {
                        mAuthenticationManager.getAuthToken();
                    }
                } else if (404 == responseCode) {
                    throw new ModelException("err_filenotfound");
                } else if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new ModelException("err_generic");
                } else {
                    break;
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                StreamUtil.closeData(response);
            }
            ++retryCount;
        }
    }

    @Override
    public final List<FileNode> queryFileList(ItemRepositoryQuery query,
                                              FileDetailQueryParameters getParams) throws ModelException {
        // Fetches file details with the user token only, since no share token is passed. A 401 or
        // 403 leads to one more try, a final non-200 throws with its status, and the body is
        // parsed as a file list and closed.
        mAuthenticationManager.getAuthTokenIfNeeded();

        int retryCount = 0;
        HttpResponseData response = null;
        HttpRequestData request = null;

        while (2 > retryCount) {
            String userId = mAuthenticationManager.getDvUserId();
            request = mRequestBuilder.createFileDetailRequest(query, getParams,
                    mApiConfigManager, null, userId);
            try {
                response = mTransport.get(request);
                int responseCode = response.getStatusCode();

                if (isRetryableStatus(responseCode)) {
                    StreamUtil.closeData(response);
                    // If something goes wrong here, we need to prepare for the
                    // retry
                    {
                        mAuthenticationManager.getAuthToken();
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                mLog.warn(TAG, "getMultiple exception=" + e.getMessage());
                StreamUtil.closeData(response);
                throw new ModelException("err_io", e.getMessage());
            }
            ++retryCount;
        }

        if (null != response) {
            int responseCode = response.getStatusCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                StreamUtil.closeData(response);
                throw new ModelException(responseCode);
            }
        }
        try {
            return mFileParserFactory.createFromStream(response.getContent()).parseFiles();
        } catch (IOException e) {
            mLog.warn(TAG, "getMultiple exception=" + e.getMessage());
            throw new ModelException("err_io", e.getMessage());
        } catch (XmlPullParserException e) {
            mLog.warn(TAG, "getMultiple exception=" + e.getMessage());
            throw new ModelException("err_xml", e.getMessage());
        } finally {
            StreamUtil.closeData(response);
        }
    }

    @Override
    public final FileNode queryFileNode(ItemRepositoryQuery query, FileDetailQueryParameters getParams)
            throws ModelException {
        // Get file metadata
        // Note: retry is only for forbidden responce codes
        // If exception happen then fail

        int retryCount = 0;
        // Share items use a token from the share state manager, requested again with the flag set
        // to true after a 401 or 403. Other items use the user token. A 404 on a share item goes
        // to the unsync handler with the headers and status text, and then throws like any other
        // non-200.
        HttpResponseData response = null;
        HttpRequestData request = null;
        String shareAccessToken = null;

        if (getParams.isShareItem()) {
            shareAccessToken =
                    mShareStateManager.getAuthToken(getParams.getShareUid(), false);
        } else {
            mAuthenticationManager.getAuthTokenIfNeeded();
        }

        while (2 > retryCount) {
            String userId = mAuthenticationManager.getDvUserId();
            request = mRequestBuilder.createFileDetailRequest(query, getParams,
                    mApiConfigManager, shareAccessToken, userId);
            try {
                response = mTransport.get(request);
                int responseCode = response.getStatusCode();

                if (isRetryableStatus(responseCode)) {
                    StreamUtil.closeData(response);
                    // If something goes wrong here, we need to prepare for the
                    // retry
                    if (getParams.isShareItem()) {
                        shareAccessToken =
                                mShareStateManager.getAuthToken(getParams.getShareUid(), true);
                    } else {
                        mAuthenticationManager.getAuthToken();
                    }
                } else if (404 == responseCode) {
                    if (getParams.isShareItem()) {
                        //shareUid is correlation Id
                        mShareUnsyncHandler.handleShareUnsyncIfRequired(getParams.getShareUid(),
                                response.getElements(), response.getStatusText());
                    }
                    break;
                } else {
                    break;
                }
            } catch (IOException e) {
                StreamUtil.closeData(response);
                throw new ModelException("err_io", e.getMessage());
            }
            ++retryCount;
        }

        int responseCode = response.getStatusCode();
        if (HttpURLConnection.HTTP_OK != responseCode) {
            StreamUtil.closeData(response);
            throw new ModelException(responseCode);
        }

        try {
            List<FileNode> nodeList = mFileParserFactory.createFromStream(response.getContent()).parseFiles();
            // Only the first parsed node is returned; an empty or null list gives null.
            return (nodeList != null && !nodeList.isEmpty()) ? nodeList.get(0) : null;
        } catch (IOException e) {
            throw new ModelException("err_io", e.getMessage());
        } catch (XmlPullParserException e) {
            throw new ModelException("err_xml", e.getMessage());
        } finally {
            StreamUtil.closeData(response);
        }
    }

    @Override
    public final FileContentInfo queryFileContentInfo(
            FileDetailQueryParameters getParams, FileCacheInfo fileCacheInfo, long startPos)
            throws ModelException {
        // Starts a download and returns the open content stream with name, type and size taken
        // from the headers, or null for 304 Not Modified or when no branch is given.
        FileContentInfo fileContentInfo = null;
        mAuthenticationManager.getAuthTokenIfNeeded();

        int listSize = getParams.getListOfBranches().size();
        String shareAccessToken = null;

        // A share token is used for share items, except playlist items the user shared; those fall
        // back to the user token.
        if (getParams.isShareItem() && !getParams.isPlaylistItemShareByMe()) {
            shareAccessToken =
                    mShareStateManager.getAuthToken(getParams.getShareUid(), false);
        }

        mLog.verboseFormat(TAG, "> getContent(file=%s)", getParams);

        // No branches means nothing to download: no request is made and null is returned.
        if (getParams.getListOfBranches() == null || listSize <= 0) {
            // Nothing to download

        } else {
            int retryCount = 0;
            HttpResponseData response = null;
            HttpRequestData request;
            while (2 > retryCount) {
                // The request gets the cache info and the start position, so it can ask for a
                // conditional or ranged download.
                request = mRequestBuilder.createDownloadRequest(getParams, mApiConfigManager, shareAccessToken, fileCacheInfo, startPos);
                try {
                    response = mTransport.get(request);
                    int responseCode = response.getStatusCode();

                    if (isRetryableStatus(responseCode)) {
                        StreamUtil.closeData(response);
                        // If something goes wrong here, we need to prepare for
                        // the
                        // retry
                        if (getParams.isShareItem() && !getParams.isPlaylistItemShareByMe()) {
                            shareAccessToken =
                                    mShareStateManager.getAuthToken(getParams.getShareUid(),
                                            true);
                        } else {
                            mAuthenticationManager.getAuthToken();
                        }
                    } else if (404 == responseCode) {
                        if (getParams.isShareItem()) {
                            //shareUid is correlation Id
                            mShareUnsyncHandler.handleShareUnsyncIfRequired(getParams.getShareUid(),
                                    response.getElements(), response.getStatusText());
                        }
                        break;
                    } else {
                        break;
                    }
                } catch (IOException | RuntimeException e) {
                    StreamUtil.closeData(response);
                    // Runtime exceptions from the transport are also wrapped as err_io, with the
                    // cause kept.
                    throw new ModelException("err_io", e.getMessage(), e);
                }
                ++retryCount;
            }

            int responseCode = response.getStatusCode();

            // 200, 206 Partial Content and 304 Not Modified are accepted; any other status throws
            // with its code after closing the response.
            if (HttpURLConnection.HTTP_OK == responseCode ||
                    HttpURLConnection.HTTP_NOT_MODIFIED == responseCode ||
                    206 == responseCode) {
                // 304 means the cached copy is still valid, so no content info is built.
                if (HttpURLConnection.HTTP_NOT_MODIFIED == response.getStatusCode()) {
                    fileContentInfo = null;
                } else {
                    List<HttpElement> headerList = response.getElements();

                    String fileName = "";
                    String fileEtag = "";

                    String contentType = "";
                    String filename = "";
                    long fileSize = 0;

                    boolean isChunked = false;
                    mEtag = "";
                    mLastModified = "";

                    for (int index = 0; index < headerList.size(); index++) {

                        HttpElement httpHeader = headerList.get(index);

                        if (null != httpHeader) {

                            String headerName = httpHeader.getName();
                            String headerValue = httpHeader.getValue();

                            if ("etag".equalsIgnoreCase(headerName)) {
                                // mEtag and mLastModified are cleared before this loop, so a
                                // response without these headers stores empty values.
                                mEtag = headerValue;
                            } else if ("last-modified".equalsIgnoreCase(headerName)) {
                                mLastModified = headerValue;
                            } else if (headerName
                                    .equalsIgnoreCase(mApiConfigManager.getFilenameParam())) {
                                filename = headerValue;
                            } else if (headerName.equalsIgnoreCase(mApiConfigManager
                                    .getEtagHeader())) {

                                fileEtag = headerValue;
                            } else if (headerName.equalsIgnoreCase(mApiConfigManager
                                    .getContentTypeHeader())) {
                                contentType = headerValue;
                            } else if (headerName.equalsIgnoreCase(mApiConfigManager
                                    .getContentLengthHeader())) {
                                if (headerValue != null) {
                                    // The size is the Content-Length plus the start position. A
                                    // 206 answering a request from byte 1000 with a length of 4000
                                    // gives 5000 as the whole file size.
                                    fileSize =
                                            Long.valueOf(headerValue) + startPos;
                                }
                            } else if (headerName.equalsIgnoreCase(mApiConfigManager
                                    .getTransferEncodingHeader())) {
                                if (headerValue != null) {
                                    // Chunked only when the transfer encoding equals "chunked",
                                    // ignoring case.
                                    isChunked = "chunked".equals(headerValue.toLowerCase());
                                }
                            }
                        }
                    }

                    fileName = filename;

                    ContentType fileContentType = new ContentType(contentType, fileSize);
                    fileContentType.setChunked(isChunked);

                    // just create the fileName with the original name
                    fileContentInfo = new FileContentInfo(fileName, fileContentType);
                    // The response stays open here: its content stream goes to the caller inside
                    // FileContentInfo.
                    fileContentInfo.setContentName(fileEtag);
                    fileContentInfo.setInputStream(response.getContent());
                    fileContentInfo.setRequest(response.getRequest());
                    // The cache entry gets the new validators, the first branch's path and the
                    // computed size for the next conditional request.
                    fileCacheInfo.setEtag(mEtag);
                    fileCacheInfo.setLastModified(mLastModified);

                    fileCacheInfo.setFileName(getParams.getListOfBranches().get(0).getFilePath());
                    fileCacheInfo.setFileSize(fileSize);
                }
            } else {
                // Unexpected status code
                StreamUtil.closeData(response);
                mLog.verboseFormat(TAG, "ModelException will be thrown, becuase getResponseCode: %d", responseCode);
                throw new ModelException(responseCode);
            }

        }

        mLog.verboseFormat(TAG, "< getContent(): ok");

        return fileContentInfo;
    }

    @Override
    public final boolean isTransferring(long dataUsage) {
        // True while usage is below the threshold in bytes. With a threshold of 500 KB, that is
        // 512,000 bytes, so a usage of 400,000 gives true.
        return 0L > dataUsage - mApiConfigManager.getTransferThresholdKb() * 1024L;
    }

    @Override
    public final Boolean updateFileFlag(
            long fileSizeInBytes, boolean isitFreshUsageData, Long userDeviceId) throws ModelException {
        // Null when no usage is available. Otherwise true when the remaining quota covers the
        // file: limit 1000 and used 900 allow 100 bytes but not 101.
        Boolean isFileAllowed = null;

        Usage usage =
                mUsageManagerProvider.get().getUsage(isitFreshUsageData, userDeviceId);

        if (usage != null) {
            long limit = usage.getLimit();
            long used = usage.getUsed();
            long remaining = limit - used;
            isFileAllowed = remaining >= fileSizeInBytes;
        }
        return isFileAllowed;
    }

    /**
     * Callers hold the chunk status list's lock, except when a rejected chunk is reset, which
     * takes that lock itself.
     */
    private ChunkStatus getChunkStatus(int chunkIndex) {
        return mUploadStatus.mChunkStatuses.get(chunkIndex);
    }

    @Override
    public final void onStatus(Status status) {
        // Workers report through this object; synchronizing on the outer callback keeps them from
        // calling it at the same time.
        if (null != mTransportCallback) {
            synchronized (mTransportCallback) {
                mTransportCallback.onStatus(status);
            }
        }
    }

    @Override
    public final void onChunk(ChunkRef chunkRef) {
        if (null != mTransportCallback) {
            synchronized (mTransportCallback) {
                mTransportCallback.onChunk(chunkRef);
            }
        }
    }

    @Override
    public final void onHttpRequestAbort() {
        if (null != mTransportCallback) {
            synchronized (mTransportCallback) {
                mTransportCallback.onHttpRequestAbort();
            }
        }
    }

    @Override
    public final void onRetry(int len) {
        // A negative length comes from a finished chunk runnable and is passed on as a positive
        // count. Chunk 2,500,000 gives onRetry(-2,500,000), which becomes onRetry(2,500,000). A
        // positive length is added to the bytes transferred and reported as a status instead.
        if (null != mTransportCallback) {
            synchronized (mTransportCallback) {
                if (len < 0) {
                    mTransportCallback.onRetry(-len);
                } else {
                    mUploadStatus.mBytesTransferred += len;
                    mTransportCallback.onStatus(mUploadStatus);
                }
            }
        }
    }

    /**
     * Manages the chunk size and total bytes upload status
     */
    public static class UploadStatus implements Status, Serializable {

        /**
         * Upload state that can be serialized. Cancel, pause, the stored error, the tokens and the
         * chunk statuses are transient. After deserialization the statuses are null, so
         * getFilesByStatus starts a new chunked upload, while mBytesTransferred still lets the
         * sequential path resume.
         */
        private static final long serialVersionUID = -1255214591828125446L;
        private final int mMinChunkSize;
        private final int mMaxChunkSize;
        private final int mUploadThreadCount;
        /**
         * Starts true for a new object but false after deserialization; each upload call sets it
         * to false before starting.
         */
        private transient boolean mCancelled = true; // cancelled  != pause
        private transient Exception mFatalException;
        /**
         * Content tokens keyed by chunk or part index; workers and the main loop synchronize on
         * this array.
         */
        private transient SparseArray<String> mTokens;
        private long mBytesTransferred;
        private transient boolean mPaused;

        private int mChunkSize;
        //the total number of blocks
        private int mNumOfChunks;
        private long mTotalBytes;
        /**
         * Only read and written through its accessors in this class.
         */
        private long mQueueMobileUploadCounter;

        private transient ArrayList<ChunkStatus> mChunkStatuses;

        public UploadStatus(int min, int max, int uploadThreadCount) {
            mMinChunkSize = min;
            mMaxChunkSize = max;
            mUploadThreadCount = uploadThreadCount;
            mTokens = new SparseArray<String>(20);
        }

        private void readObject(ObjectInputStream in) throws IOException,
                ClassNotFoundException {
            in.defaultReadObject();
            // Tokens are transient, so a deserialized status needs a new, empty array before use.
            mTokens = new SparseArray<String>(20);
        }

        @Override
        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        @Override
        public long getTotalBytes() {
            return mTotalBytes;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void setCancelled(boolean mCancelled) {
            this.mCancelled = mCancelled;
        }

        public void setPaused(boolean mPaused) {
            this.mPaused = mPaused;
        }

        public SparseArray<String> getTokens() {
            return mTokens;
        }

        ArrayList<ChunkStatus> getChunksStatuses() {
            return mChunkStatuses;
        }

        public int getNumOfChunks() {
            return mNumOfChunks;
        }

        public void setChunkStatus(ArrayList<ChunkStatus> chunkStatuses) {
            this.mChunkStatuses = chunkStatuses;
        }

        Exception getFatalException() {
            return mFatalException;
        }

        void setFatalException(Exception mFatalException) {
            this.mFatalException = mFatalException;
        }

        public long getQueueMobileUploadCounter() {
            return mQueueMobileUploadCounter;
        }

        public void setQueueMobileUploadCounter(long queueMobileUploadCounter) {
            this.mQueueMobileUploadCounter = queueMobileUploadCounter;
        }
    }

    /**
     * Chunk life cycle: READY, QUEUED when handed to the pool, UPLOADING when a runnable starts
     * (one more attempt), then COMPLETED, or READY again for a retry, or FAILED. A READY chunk
     * with 3 attempts becomes FAILED.
     */
    public static class ChunkStatus {
        public static final int STATUS_READY = 0;
        public static final int STATUS_QUEUED = 1;
        public static final int STATUS_UPLOADING = 2;
        public static final int STATUS_COMPLETED = 3;
        public static final int STATUS_FAILED = 4;

        /**
         * Both fields are read and written under the lock of the chunk status list.
         */
        public int state;
        public int attemptCount;

        public ChunkStatus() {
            state = STATUS_READY;
        }
    }

    /**
     * Uploads one chunk on an UploadChunkThread using that thread's file channel and content
     * manager, stores the chunk's token, then sets the chunk's final state and wakes the main
     * loop.
     */
    public static class UploadChunkRunnable implements Runnable {
        private final Log mLog;
        private final ThreadUtils mThreadUtils;
        private final int mChunkIndex;
        private final Object mLock;
        private final UploadStatus mUploadStatus;

        public UploadChunkRunnable(Log log, ThreadUtils threadUtils, int chunkIndex, Object lock,
                                   UploadStatus uploadStatus) {
            mLog = log;
            mThreadUtils = threadUtils;
            mChunkIndex = chunkIndex;
            mLock = lock;
            mUploadStatus = uploadStatus;
        }

        @Override
        public void run() {
            int resultChunkState = ChunkStatus.STATUS_READY;
            // The cast needs the pool to run this on a thread from UploadChunkThreadFactory.
            UploadChunkThread currentThread =
                    (UploadChunkThread) ThreadUtils.currentThread();
            TransportCallback currentCallback = currentThread.getCallback();
            try {
                // A null channel means the thread could not open the file. The chunk stays READY
                // without an attempt being counted, and the stored error stops the main loop.
                if (null == currentThread.getFileChannel()) {
                    mLog.verboseFormat(TAG,
                            "UploadChunkRunnable.run(): file channel is null for chunk #%d #mtcu",
                            mChunkIndex);
                    mUploadStatus.setFatalException(new ModelException("err_io",
                            "File channel is null for chunk"));
                } else {
                    mLog.verboseFormat(TAG,
                            "UploadChunkRunnable.run(): Setting chunk #%d state to UPLOADING #mtcu",
                            mChunkIndex, resultChunkState);
                    setChunkState(ChunkStatus.STATUS_UPLOADING);
                    long fileSize = currentThread.getFileSize();
                    long chunkSize = currentThread.getChunkSize();
                    // The chunk starts at index times chunk size, and the last chunk is cut to
                    // what remains. With 10,000,000 bytes, 3,000,000-byte chunks and index 3, the
                    // start is 9,000,000 and the length is 1,000,000.
                    long filePos = mChunkIndex * chunkSize;
                    if ((filePos + chunkSize - 1) >= fileSize) {
                        chunkSize = fileSize - filePos;
                    }
                    ContentManager contentManager = currentThread.getContentManager();
                    SparseArray<String> tokens = mUploadStatus.getTokens();

                    ContentCreateRequestOkHttp contentCreateRequest =
                            new ContentCreateRequestOkHttp(currentThread.getFileChannel(), filePos, (int) chunkSize);
                    contentCreateRequest.setFilename(currentThread.getFilePath());
                    if (null != currentCallback) {
                        currentCallback.onStatus(mUploadStatus);
                    }
                    ContentResponse contentResponse =
                            contentManager.createContent(contentCreateRequest);
                    // A cancel during the send discards the token and leaves the chunk READY.
                    if (mUploadStatus.isCancelled()) {
                        mLog.verboseFormat(TAG,
                                "UploadChunkRunnable.run(): cancelled in chunk #%d #mtcu",
                                mChunkIndex);
                        resultChunkState = ChunkStatus.STATUS_READY;
                    } else if (null != contentResponse) {
                        mLog.verboseFormat(
                                TAG,
                                "UploadChunkRunnable.run(): contentResponse not null for chunk #%d, add token to the list #mtcu",
                                mChunkIndex);
                        // Add the new token to the list
                        String token = contentResponse.getContentToken();
                        mLog.info(TAG, "Content token: %s", token);
                        synchronized (tokens) {
                            tokens.put(mChunkIndex, token);
                        }
                        if (null != currentCallback) {
                            // The negative length makes the manager's onRetry forward the byte
                            // count to the outer callback instead of adding it to the status.
                            currentCallback.onRetry(-(int) chunkSize);
                            currentCallback.onChunk(new ChunkRef(
                                    mChunkIndex, token, (int) chunkSize));
                        }
                        resultChunkState = ChunkStatus.STATUS_COMPLETED;
                    } else {
                        mLog.verboseFormat(
                                TAG,
                                "UploadChunkRunnable.run(): contentResponse is null for chunk #%d #mtcu",
                                mChunkIndex);
                        resultChunkState = ChunkStatus.STATUS_READY;
                    }
                }
            } catch (OutOfMemoryError e) {
                mLog.verboseFormat(TAG,
                        "UploadChunkRunnable.run(): OutOfMemoryError for chunk #%d: %s #mtcu",
                        mChunkIndex, e.getMessage());
                e.printStackTrace();
                System.gc();
                resultChunkState = ChunkStatus.STATUS_READY;
            } catch (Exception e) {
                // A ModelException with code "404" or "200" makes the chunk FAILED; any other
                // exception leaves it READY. Every exception is also stored as the fatal error,
                // which the main loop throws at its next check unless the upload is paused.
                if ((e instanceof ModelException)
                        && ("404".equals(((ModelException) e).getCode()) || "200".equals(((ModelException) e)
                        .getCode()))) {
                    resultChunkState = ChunkStatus.STATUS_FAILED;
                } else {
                    resultChunkState = ChunkStatus.STATUS_READY;
                }
                mLog.verboseFormat(TAG,
                        "UploadChunkRunnable.run(): %s for chunk #%d: %s #mtcu", e.getClass()
                                .getSimpleName(), mChunkIndex, e.getMessage());
                mUploadStatus.setFatalException(new ModelException("err_io", e.getMessage()));
                e.printStackTrace();
            } finally {
                mLog.verboseFormat(TAG,
                        "UploadChunkRunnable.run(): Setting chunk #%d state to %d #mtcu",
                        mChunkIndex, resultChunkState);
                // Always runs: the final state is written before notifyAll, so the woken main loop
                // sees it.
                setChunkState(resultChunkState);
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }

        }

        /**
         * Sets the state of this runnable's chunk; entering the uploading state counts as an attempt
         *
         * @param state the new chunk state
         */
        private void setChunkState(int state) {
            // Entering UPLOADING is what counts an attempt, so queued chunks that were rejected or
            // reset do not use up their three tries.
            synchronized (mUploadStatus.getChunksStatuses()) {
                if (ChunkStatus.STATUS_UPLOADING == state) {
                    mUploadStatus.getChunksStatuses().get(mChunkIndex).attemptCount++;
                }
                mUploadStatus.getChunksStatuses().get(mChunkIndex).state = state;
            }
        }
    }

    /**
     * Makes worker threads that each open their own channel and content manager for one file. It
     * keeps weak references to them so pause and resume can reach their managers without keeping
     * finished threads alive.
     */
    static class UploadChunkThreadFactory implements ThreadFactory {
        private static final AtomicInteger sPoolCounter = new AtomicInteger(1);
        private final AtomicInteger mThreadCounter = new AtomicInteger(1);
        private final ArrayList<WeakReference<Thread>> mThreads =
                new ArrayList<WeakReference<Thread>>();
        private final String mNamePrefix;
        private final Context mContext;
        private final Log mLog;
        private final AuthenticationManager mAuthenticationManager;
        private final ContentManagerFactory mContentManagerFactory;
        private final TransportCallback mCallback;
        private final String mUploadKey;
        private final long mFileSize;
        private final Status mStatus;
        private final int mChunkSize;

        UploadChunkThreadFactory(Context context,
                                 Log log,
                                 AuthenticationManager authenticationManager,
                                 ContentManagerFactory contentManagerFactory,
                                 TransportCallback callback, String uploadKey, long fileSize,
                                 Status status, int chunkSize) {
            // A pool counter shared by all factories makes thread names unique across uploads.
            mNamePrefix = "chunk-upload-pool-" + sPoolCounter.getAndIncrement() + "-thread-";
            mContext = context;
            mLog = log;
            mAuthenticationManager = authenticationManager;
            mContentManagerFactory = contentManagerFactory;
            mCallback = callback;
            mUploadKey = uploadKey;
            mFileSize = fileSize;
            mStatus = status;
            mChunkSize = chunkSize;
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            synchronized (mThreads) {
                Thread returnValue =
                        new UploadChunkThread(runnable, mNamePrefix
                                + mThreadCounter.getAndIncrement(), mContext, mLog,
                                mAuthenticationManager, mContentManagerFactory, mCallback,
                                mUploadKey, mFileSize, mStatus, mChunkSize);
                // Workers are always non-daemon and normal priority, whatever the new thread
                // inherited from its creator.
                if (returnValue.isDaemon()) {
                    returnValue.setDaemon(false);
                }
                if (Thread.NORM_PRIORITY != returnValue.getPriority()) {
                    returnValue.setPriority(Thread.NORM_PRIORITY);
                }
                mThreads.add(new WeakReference<Thread>(returnValue));
                return returnValue;
            }
        }

        /**
         * Walks backwards so that removing cleared references does not shift entries not yet
         * visited.
         */
        private void applyToContentManagers(boolean pausing) {
            synchronized (mThreads) {
                for (int i = mThreads.size() - 1; 0 <= i; --i) {
                    Thread thread = mThreads.get(i).get();
                    if (null == thread) {
                        mThreads.remove(i);
                    } else {
                        ContentManager contentManager =
                                ((UploadChunkThread) thread).getContentManager();
                        if (null != contentManager) {
                            if (pausing) {
                                contentManager.initialize();
                            } else {
                                contentManager.shutdown();
                            }
                        }
                    }
                }
            }
        }

        public final void pauseAll() {
            applyToContentManagers(true);
        }

        public final void resumeAll() {
            applyToContentManagers(false);
        }
    }

    /**
     * Pool worker that owns a file stream, its channel and a content manager for its whole life
     * and closes the stream and channel after the pool loop ends. If the file cannot be opened,
     * the channel and the content manager both stay null, because the manager is created after the
     * stream.
     */
    public static class UploadChunkThread extends Thread {
        private final Context mContext;
        private final Log mLog;
        private final AuthenticationManager mAuthenticationManager;

        private final String mFilePath;
        private final long mFileSize;
        private final Status mStatus;
        private final int mChunkSize;
        private final TransportCallback mCallback;
        private FileInputStream mFileInputStream;
        private FileChannel mFileChannel;
        private ContentManager mContentManager;

        public UploadChunkThread(Runnable runnable, String threadName, Context context,
                                 Log log, AuthenticationManager authenticationManager,
                                 ContentManagerFactory contentManagerFactory,
                                 TransportCallback callback, String filePath,
                                 long fileSize, Status status, int chunkSize) {
            super(runnable, threadName);
            mContext = context;
            mLog = log;
            mAuthenticationManager = authenticationManager;
            mCallback = callback;

            mFilePath = filePath;
            mFileSize = fileSize;
            mStatus = status;
            mChunkSize = chunkSize;

            try {
                mFileInputStream = new FileInputStream(filePath);
                mFileChannel = mFileInputStream.getChannel();
                mContentManager = contentManagerFactory.create(mCallback);
            } catch (FileNotFoundException e) {
                mLog.verboseFormat(TAG,
                        "UploadChunkThread constructor: %s could not found file %s #mtcu",
                        this.getName(), filePath);
                e.printStackTrace();
            }
        }

        /**
         * Cancels the content manager's requests before the usual interrupt, so shutdownNow also
         * stops a chunk that is blocked on the network.
         */
        @Override
        public void interrupt() {
            if (null != mContentManager) {
                mContentManager.cancelAll();
            }
            super.interrupt();
        }

        @Override
        public void run() {
            mLog.verboseFormat(TAG, "UploadChunkThread.run(): %s before main loop #mtcu", this.getName());
            // super.run() runs the pool's worker loop, which returns only when the pool shuts down
            // or the thread idles out.
            super.run();
            mLog.verboseFormat(TAG, "UploadChunkThread.run(): %s after main loop #mtcu", this.getName());

            if (null != mFileInputStream) {
                try {
                    mFileInputStream.close();
                    mLog.verboseFormat(TAG,
                            "UploadChunkThread.run(): %s: mFileInputStream closed #mtcu", this.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != mFileChannel) {
                try {
                    mFileChannel.close();
                    mLog.verboseFormat(TAG,
                            "UploadChunkThread.run(): %s: mFileChannel closed #mtcu", this.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public final TransportCallback getCallback() {
            return mCallback;
        }

        public final String getFilePath() {
            return mFilePath;
        }

        public final long getFileSize() {
            return mFileSize;
        }

        public final FileChannel getFileChannel() {
            return mFileChannel;
        }

        public final ContentManager getContentManager() {
            return mContentManager;
        }

        public final int getChunkSize() {
            return mChunkSize;
        }
    }

    /**
     * Keep-alive is the class constant in the given unit; getFilesByStatus uses equal core and
     * maximum sizes, so the bounded queue and the abort policy limit how many chunks are in
     * flight.
     */
    public static class UploadChunkPoolExecutor extends ThreadPoolExecutor {
        private static final int CHUNK_UPLOAD_POOL_THREAD_TIMEOUT = 60;

        public UploadChunkPoolExecutor(int corePoolSize,
                                       int maximumPoolSize,
                                       long keepAliveTime, TimeUnit unit,
                                       BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                       RejectedExecutionHandler rejectedExecutionHandler) {
            super(corePoolSize, maximumPoolSize, CHUNK_UPLOAD_POOL_THREAD_TIMEOUT,
                    unit, workQueue, threadFactory, rejectedExecutionHandler);
        }
    }
}
