/*
 * Builds request descriptions for single-file operations against the remote storage API: file
 * detail lookup, delete, content download, multipart upload finalize and job status. Most public
 * methods build a URL from ApiConfigManager parts: server host, user path prefix, a user or
 * transaction id, an optional repository segment and a path suffix. They then attach an Accept
 * header plus optional headers and query parameters. Four methods return HttpRequestData;
 * createFinalizeRequest instead returns a finished OkHttp Request that carries its own
 * authorization, timezone and client headers. No method writes to a field, so calls can come in
 * any order.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.MetadataResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.util.MetaDataXMLGenerator;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RemoteFileRequestBuilder {
    private static final String TAG = "RemoteFileReqBuilder";

    private final Converter converter;

    private final Log log;

    private final MetaDataXMLGenerator metaDataXMLGenerator;

    private final Client client;

    private AuthenticationStorage authenticationStorage;

    HttpRequestDataFactory requestDataFactory;

    private TextUtils textUtils;

    @Inject
    public RemoteFileRequestBuilder(MetaDataXMLGenerator metaDataXMLGenerator, Converter converter, Log log,
                                    Client client, AuthenticationStorage authenticationStorage, TextUtils textUtils,
                                    HttpRequestDataFactory requestDataFactory) {
        this.metaDataXMLGenerator = metaDataXMLGenerator;
        this.log = log;
        this.converter = converter;
        this.client = client;
        this.textUtils = textUtils;
        this.authenticationStorage = authenticationStorage;
        this.requestDataFactory = requestDataFactory;
    }

    /**
     * Throws ModelException with code err_filenotfound when the path is missing on disk.
     * createFinalizeRequest, its only caller here, runs it on both the original file and the
     * metadata result file before any request body is built.
     */
    private void ensureFileExists(File file) throws ModelException {
        if (!file.exists()) {
            log.verboseFormat(TAG, "< createFinalize(): ModelException.ERR_FILENOTFOUND");
            throw new ModelException("err_filenotfound", "File not found: " + file.getAbsolutePath());
        }
    }

    /**
     * Picks one of three URLs. For a shared item it is the sharing server plus the file suffix,
     * and transId is not used. Otherwise it is host+prefix+transId+suffix, with the repository
     * base path and name inserted only for a non-empty repository. For example, repository "r1"
     * gives host+prefix+transId+basePath+"r1"+suffix. Every branch path becomes a repeated path
     * parameter, named with the share-specific parameter for shared items.
     */
    public final HttpRequestData createFileDetailRequest(ItemRepositoryQuery params,
            FileDetailQueryParameters fileDetailParams, ApiConfigManager apiManager, String userUniqueId,
            String transId) {

        String uriString;
        if (fileDetailParams.isShareItem()) {
            // shared items are addressed relative to the sharing server
            uriString = fileDetailParams.getServer() + apiManager.getFilePathSuffix();
        } else if (params == null || params.getRepository() == null || params.getRepository().isEmpty()) {
            uriString = apiManager.getServerHost() + apiManager.getUserPathPrefix() + transId
                    + apiManager.getFilePathSuffix();
        } else {
            uriString = apiManager.getServerHost() + apiManager.getUserPathPrefix() + transId
                    + apiManager.getRepositoryBasePath() + params.getRepository() + apiManager.getFilePathSuffix();
        }

        HttpRequestData reqDta = requestDataFactory.create(uriString);
        if (fileDetailParams.isShareItem()) {
            // The share URL has no user segment, so for shared items the user id is attached with
            // setPayload instead.
            reqDta.setPayload(userUniqueId);
        }
        reqDta.addElement("X-Exclude-Metadata", "alternates");
        reqDta.addElement(apiManager.getAcceptHeader(), apiManager.getContentTypeV111());
        // The transformation header is sent only when the value is non-null and non-empty.
        if (fileDetailParams.getHeaderXTrans() != null && !fileDetailParams.getHeaderXTrans().isEmpty()) {
            reqDta.addElement("X-Vault-Response-Transformation", fileDetailParams.getHeaderXTrans());
        }
        if (fileDetailParams.getListOfBranches() != null && !fileDetailParams.getListOfBranches().isEmpty()) {
            for (Path itemPath : fileDetailParams.getListOfBranches()) {
                reqDta.addParam(fileDetailParams.isShareItem() ? apiManager.getSharePathParam()
                        : apiManager.getPathParam(), itemPath.getPath());
            }
        }
        return reqDta;
    }

    /**
     * Unlike the detail request, the user segment here is userUniqueId, and the object is built
     * directly with the converter rather than through the factory. Each branch adds its
     * getFilePath value (not getPath) as a repeated path parameter. The purge flag is added even
     * when the branch list is null or empty.
     */
    public final HttpRequestData createDeleteRequest(ItemRepositoryQuery params, ApiConfigManager apiManager,
            DeleteQueryParameters deleteParam, String userUniqueId) {

        String uriString;
        if (params == null || params.getRepository() == null || params.getRepository().isEmpty()) {
            uriString = apiManager.getServerHost() + apiManager.getUserPathPrefix() + userUniqueId
                    + apiManager.getFilePathSuffix();
        } else {
            uriString = apiManager.getServerHost() + apiManager.getUserPathPrefix() + userUniqueId
                    + apiManager.getRepositoryBasePath() + params.getRepository() + apiManager.getFilePathSuffix();
        }

        HttpRequestData reqDta = new HttpRequestData(converter, uriString);
        String acceptheader = apiManager.getAcceptHeader();
        reqDta.addElement(acceptheader, apiManager.getContentTypeV111());

        List<Path> bulkPath = deleteParam.getListOfBranches();
        String fileUuid;
        if (bulkPath != null && !bulkPath.isEmpty()) {
            for (Path itemPath : bulkPath) {
                fileUuid = itemPath.getFilePath();
                reqDta.addParam(apiManager.getPathParam(), fileUuid);
            }
        }
        reqDta.addBooleanParam(apiManager.getPurgeParam(), deleteParam.isPurge());
        return reqDta;
    }

    /**
     * Chooses the content URL first. Outside preview mode, and for preview of an original-link
     * picture, it is the first branch's content path, so the branch list must hold at least one
     * entry. In preview mode, PICTURE and MOVIE items need a non-empty content token, or
     * err_filenotfound is thrown. After the URL, the method adds payload, Accept, thumbnail or
     * cache headers, and Range.
     */
    public final HttpRequestData createDownloadRequest(FileDetailQueryParameters downloadParams,
            ApiConfigManager apiManager, String userUniqueId, FileCacheInfo cachedFileIfo, long offset)
            throws ModelException {
        String urlContentStr = null;
        if (downloadParams.isOnlyPreview()) {
            if (downloadParams.getTypeOfItem().contains("PICTURE")) {
                if (!downloadParams.isOriginalLink()) {
                    String token = downloadParams.getContentToken();
                    if (token != null && !token.isEmpty()) {
                        if (downloadParams.isShareItem()) {
                            // A slash is inserted only when the share server lacks a trailing one:
                            // "srv" and "srv/" both give "srv/thumbnail/tok".
                            urlContentStr = downloadParams.getServer().endsWith("/")
                                    ? downloadParams.getServer() + "thumbnail/" + token
                                    : downloadParams.getServer() + "/thumbnail/" + token;
                        } else {
                            // A non-shared thumbnail URL starts from the configured API version
                            // string instead of a server host.
                            urlContentStr = apiManager.getApiVersion() + "thumbnail/" + token;
                        }
                    } else {
                        throw new ModelException("err_filenotfound");
                    }
                } else {
                    String urlStr = downloadParams.getListOfBranches().get(0).getContentPath();
                    urlContentStr = urlStr;
                }
            } else if (downloadParams.getTypeOfItem().contains("MOVIE")) {
                String token = downloadParams.getContentToken();
                if (token != null && !token.isEmpty()) {

                    if (downloadParams.isShareItem()) {
                        // Same trailing-slash handling as thumbnails: "srv" gives
                        // "srv/alternate/tok/" followed by the remote base URL.
                        urlContentStr = downloadParams.getServer().endsWith("/")
                                ? downloadParams.getServer() + "alternate/" + token + "/" + apiManager.getRemoteBaseUrl()
                                : downloadParams.getServer() + "/alternate/" + token + "/"
                                        + apiManager.getRemoteBaseUrl();
                    } else {
                        urlContentStr = apiManager.getApiVersion() + "alternate/" + token + "/"
                                + apiManager.getRemoteBaseUrl();
                    }
                } else {
                    throw new ModelException("err_filenotfound");
                }
            } else if (downloadParams.getTypeOfItem().contains("SONG")) {
                // SONG prefers the second branch's path when a second branch exists and its path
                // is non-empty; otherwise it falls back to the first branch's content path.
                if (downloadParams.getListOfBranches().size() > 1 && !downloadParams.getListOfBranches().get(1).getPath().isEmpty()) {
                    urlContentStr = downloadParams.getListOfBranches().get(1).getPath();
                } else {
                    String urlStr = downloadParams.getListOfBranches().get(0).getContentPath();
                    urlContentStr = urlStr;

                }

            }
        } else {
            String urlStr = downloadParams.getListOfBranches().get(0).getContentPath();
            urlContentStr = urlStr;

        }
        log.verboseFormat(TAG, "\turlRequest = %s", urlContentStr);

        HttpRequestData reqDataObj = new HttpRequestData(converter, urlContentStr);

        // The user id payload is set for shared items, except playlist items the user shared.
        if (downloadParams.isShareItem() && !downloadParams.isPlaylistItemShareByMe()) {
            reqDataObj.setPayload(userUniqueId);
        }
        String acceptheader = null;
        // URLs containing the playlist content query get the playlist content type as their Accept
        // value; all others get the v1.1 type.
        if (urlContentStr.contains("/playlist/content?uri=")) {
            acceptheader = apiManager.getPlaylistContentType();
        } else {
            acceptheader = apiManager.getContentTypeV111();
        }

        reqDataObj.addElement(apiManager.getAcceptHeader(), acceptheader);

        int thumbnailWidth = downloadParams.getTw();
        int thumbnailHeight = downloadParams.getTh();

        String token = downloadParams.getContentToken();

        // With a content token, thumbnail width and height are added only when both are positive.
        // Conditional cache headers are sent only when there is no token. The cached ETag and
        // last-modified values must then be non-null, because isEmpty is called on them.
        if (token != null && !token.isEmpty()) {
            if (thumbnailWidth > 0 && thumbnailHeight > 0) {
                reqDataObj.addIntParam(apiManager.getThumbnailWidthParam(), thumbnailWidth);
                reqDataObj.addIntParam(apiManager.getThumbnailHeightParam(), thumbnailHeight);
            }
        } else {
            if (cachedFileIfo != null) {
                String _etag = cachedFileIfo.getEtag();
                if (!_etag.isEmpty()) {
                    // The ETag goes out as If-None-Match only when offset is 0, while
                    // If-Modified-Since is sent whatever the offset.
                    if (offset == 0) {
                        reqDataObj.addElement(apiManager.getIfNoneMatchHeader(), _etag);
                    }
                }
                String lastModified = cachedFileIfo.getLastModified();
                if (!lastModified.isEmpty()) {
                    reqDataObj.addElement(apiManager.getIfModifiedSinceHeader(), lastModified);
                }
            }
        }
        log.verboseFormat(TAG, "offset: %d", offset);
        // Any cached entry with a non-zero size gets an open-ended Range. Offset 1024 gives
        // "bytes=1024-", and offset 0 still sends "bytes=0-".
        if (cachedFileIfo != null && 0 != cachedFileIfo.getFileSize()) {
            String rangeString = "bytes=" + offset + "-";
            reqDataObj.addElement("Range", rangeString);
        }
        reqDataObj.markPrepared(true);
        return reqDataObj;
    }

    /**
     * Builds a multipart POST. A metadata part is always present, and a part with the original
     * file is added when a create request exists. The target is host+prefix+user+repository base
     * path+parent id+file suffix.
     */
    public final Request createFinalizeRequest(FileRequestItemMetadata fileIterator, ApiConfigManager apiManager,
            String userUniqueId, MetadataResult metaResult) throws ModelException {
        Request.Builder builder = new Request.Builder();
        MultipartBody.Builder multipartRequestBodyBuilder = new MultipartBody.Builder();

        String originalFilePath = fileIterator.getFilePath();
        int index = originalFilePath.lastIndexOf('.');
        String extension = "";
        // An extension is taken only when the last dot is not the first character and at least two
        // characters follow it. "a.js" gives "js", while "a.c" and ".xml" give "".
        if (index > 0 && index < (originalFilePath.length() - 2)) {
            extension = originalFilePath.substring(index + 1);
        }
        File originalFile = new File(originalFilePath);
        ensureFileExists(originalFile);

        String metaResultPath = metaResult.getFilePath();
        index = metaResultPath.lastIndexOf('.');
        // A qualifying extension on the metadata result path replaces the one from the original
        // path.
        if (index > 0 && index < (metaResultPath.length() - 2)) {
            extension = metaResultPath.substring(index + 1);
        }
        File metaResultFile = new File(metaResultPath);
        ensureFileExists(metaResultFile);
        String contentType = "application/vnd.bridato.dv-1.0+xml";
        String fieldName = apiManager.getFilesPathSegment();
        // For an "xml" extension the fixed XML content type and the files path segment are used as
        // the field name. Any other extension, including "", takes its MIME type from the config
        // and its field name from metaResult.
        if (!extension.contentEquals("xml")) {
            contentType = apiManager.getMimeTypeForFile(extension, metaResultFile);
            fieldName = metaResult.getFieldName();
        }
        RequestBody metaBody = RequestBody.create(MediaType.parse(contentType), metaResultFile);
        multipartRequestBodyBuilder.addFormDataPart(fieldName, metaResultPath, metaBody);

        // The original-file part reuses the metadata part's content type and metaResult's field
        // name.
        if (fileIterator.getCreateRequest() != null) {
            String originalPath = fileIterator.getFilePath();
            File fileToBeUploaded = new File(originalPath);
            RequestBody resultBody = RequestBody.create(MediaType.parse(contentType), fileToBeUploaded);
            multipartRequestBodyBuilder.addFormDataPart(metaResult.getFieldName(), originalPath, resultBody);
        }
        RequestBody requestBody = multipartRequestBodyBuilder.build();
        StringBuilder sb = new StringBuilder();
        sb.append(apiManager.getServerHost());
        sb.append(apiManager.getUserPathPrefix());
        sb.append(userUniqueId);
        sb.append(apiManager.getRepositoryBasePath());
        sb.append(fileIterator.getParentId());
        sb.append(apiManager.getFilePathSuffix());
        // Fixed query flags ask the server to resolve name conflicts by copying and allow
        // asynchronous handling.
        sb.append("?conflictSolve=copy&asyncSupported=true");

        String urlRequest = sb.toString();
        log.verboseFormat(TAG, "createFinalize urlRequest: %s", urlRequest);

        builder.url(urlRequest);
        builder.post(requestBody);
        // The default timezone offset at this instant, so DST is included, is cut to whole hours
        // by integer division toward zero. +5:30 is 19,800,000 ms, giving 5 and "GMT+5"; -3:30
        // gives -3 and "GMT-3"; UTC gives "GMT+0".
        int milliSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int hrs = milliSeconds / (1000 * 60 * 60);
        log.verboseFormat(TAG, "milliseconds: %d, hrs: %d", milliSeconds, hrs);

        String clientTimezoneStr;

        if (hrs >= 0) {
            clientTimezoneStr = "GMT".concat("+").concat(String.valueOf(hrs));
        } else {
            clientTimezoneStr = "GMT".concat(String.valueOf(hrs));
        }

        builder.header("X-Vault-Client-Timezone", clientTimezoneStr);
        builder.header(apiManager.getAcceptHeader(), apiManager.getContentTypeV111());
        // The Authorization header carries the short-lived token read from authentication storage
        // on each call.
        String authValue = String.format("NWB token=\"%s\" authVersion=\"1.0\"",
                authenticationStorage.getShortLivedToken());
        builder.header("Authorization", authValue);
        // Device type fills X-Client-Platform, user agent fills X-Client-Identifier and session id
        // fills User-Agent. The first two are skipped when empty, while User-Agent is always set.
        String sessionId = client.getDeviceType();
        String sessionName = client.getUserAgent();

        if (!textUtils.isEmpty(sessionId))
            builder.header("X-Client-Platform", sessionId);

        if (!textUtils.isEmpty(sessionName))
            builder.header("X-Client-Identifier", sessionName);

        builder.header("User-Agent", client.getSessionId());
        return builder.build();
    }

    /**
     * URL is host+prefix+user+"/job". The uid parameter is added only for a non-null, non-empty
     * job id, so otherwise the request carries no job filter.
     */
    public final HttpRequestData createJobRequest(ApiConfigManager apiManager, String userUniqueId, String jobId) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiManager.getServerHost());
        sb.append(apiManager.getUserPathPrefix());
        sb.append(userUniqueId);
        sb.append("/").append("job");
        String urlFinal = sb.toString();
        HttpRequestData reqData = new HttpRequestData(converter, urlFinal);
        String acceptheader = apiManager.getAcceptHeader();
        reqData.addElement(acceptheader, apiManager.getContentTypeV111());
        if (jobId != null && !jobId.isEmpty()) {
            reqData.addParam("uid", jobId);
        }
        return reqData;
    }
}
