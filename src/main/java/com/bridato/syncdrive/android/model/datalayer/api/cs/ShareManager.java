/*
 * Wraps the share server's operations for the app. Most public methods build an LCC operation from
 * operationFactory with a fresh CsOperationResult, run it through doRequest, and on success either
 * update the local share database through the DAO or turn the response into description DTOs.
 * doRequest puts the user uid and a token on the shared factory before each run, using either the
 * account's short-lived token or a per-share token from ShareStateManager. It retries once on some
 * failures and turns the others into ModelException. loadShares serves pages of share lists from
 * the database and calls fetchSharesFromServer when the cache is dirty, empty or short.
 * fetchSharesFromServer remembers CRC32 keys of requests that came back empty, so they are not
 * sent again until a full reload clears them.
 */
package com.bridato.syncdrive.android.model.datalayer.api.cs;

import android.text.TextUtils;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Count;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.Shares;
import com.bridato.rest.RESTException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.CsOperationResult;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.gui.sendview.SendDataType;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.minonia.android.util.Log;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Singleton, so issuedRequestKeys and the factory whose token doRequest sets are shared by all
 * callers, and the synchronized methods all lock this one instance.
 */
@Singleton
public class ShareManager {
    private static final String LOG_TAG = "datalayer.api.cs.ShareManager";

    /**
     * Outcome of fetchSharesFromServer, used by loadShares to decide whether to re-read the
     * database, throw, or keep its current result. UNDER_PROCESSING means the same request key was
     * already answered with no shares in this session. loadShares treats it like success with
     * content.
     */
    private enum GetShareResult {
        GET_SHARE_FAILED,
        GET_SHARE_UNDER_PROCESSING,
        GET_SHARE_SUCCEED_WITH_CONTENT,
        GET_SHARE_SUCCEED_WITHOUT_CONTENT,
    }

    /**
     * Shared by every request made here; doRequest sets its user uid and token again on each pass
     * before running the operation.
     */
    private final CSOperationFactory operationFactory;

    private final AuthenticationManager authenticationManager;

    private final Log log;

    private final Converter converter;

    private final HttpRequestHelper httpRequestHelper;

    private final CsDtoBuilder dtoBuilder;

    /**
     * Field-injected, so it is set only after the constructor has returned.
     */
    @Inject CsOperationResultFactory mCsOperationResultFactory;

    private final CsDaoOperation daoOperation;

    /**
     * Gets the share uid and the exception when the server answers with a resource-not-found error
     * code (see doRequest).
     */
    private final ShareUnsyncHandler unsyncHandler;

    @Inject
    ApiConfigManager mApiConfigManager;

    /**
     * CRC32 values of share-list request keys (direction, since, until, count) whose response held
     * no shares. A matching key makes fetchSharesFromServer return without a request. Only the
     * MARK_ALL_DIRTY load clears it, so otherwise it lasts as long as the singleton.
     */
    private final List<Long> issuedRequestKeys = new ArrayList<Long>();

    /**
     * Reused for every key checksum and only touched inside the synchronized
     * fetchSharesFromServer, so two key computations never interleave.
     */
    private final CRC32 checksum = new CRC32();

    /**
     * Scratch buffer for the request key, emptied both before and after each use.
     */
    private final StringBuilder keyBuilder = new StringBuilder();

    /**
     * Resolved through the Provider on each doRequest call, so the ShareStateManager is obtained
     * at request time rather than at construction.
     */
    @Inject Provider<ShareStateManager> shareStateManagerProvider;

    @Inject
    public ShareManager(AuthenticationManager authenticationManager, Log log, Converter converter,
            HttpRequestHelper httpRequestHelper, CsDtoBuilder dtoBuilder, CsDaoOperation daoOperation,
            ShareUnsyncHandler unsyncHandler, CSOperationFactory operationFactory) {
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.converter = converter;
        this.httpRequestHelper = httpRequestHelper;
        this.dtoBuilder = dtoBuilder;
        this.daoOperation = daoOperation;
        this.unsyncHandler = unsyncHandler;
        this.operationFactory = operationFactory;
    }

    /**
     * Creates a private share with expiration 3600, titled print_shop_ followed by the current
     * epoch milliseconds, holding the given resources, using the account token. doRequest returns
     * false only after both passes fail with 401 or 403, which becomes err_generic here; other
     * failures already throw from doRequest. The response object is cast to Share without a type
     * check.
     */
    public final Share createPrintShare(List<Resource> printedResources, int members)
            throws ModelException {
        Share printShare = new Share();
        printShare.setType("private");
        printShare.setExpiration(3600);
        printShare.setTitle("print_shop_" + System.currentTimeMillis());
        printShare.getResources().addAll(printedResources);
        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation putSharesOperation = operationFactory.putShare(printShare, null, operationResult);
        if (!doRequest(operationFactory, operationResult, putSharesOperation, false, null)) {
            throw new ModelException("err_generic");
        }
        return (Share)operationResult.getResponse().getObject();
    }

    /**
     * Creates a private share with expiration 0 from the picked members and items. It returns
     * doRequest's result, so false means both passes failed with 401 or 403; any other failure
     * throws.
     */
    public final boolean createShare(String name, List<Object> members,
            List<DescriptionItem> items) throws ModelException {

        log.verboseFormat(LOG_TAG, "> createShare()");
        Share mNewShare = new Share();
        mNewShare.setType("private");
        mNewShare.setName(name);
        mNewShare.setExpiration(0);
        mNewShare.getMembers().addAll(buildMembers(members));
        mNewShare.getResources().addAll(buildResources(items));

        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation putSharesOperation = operationFactory.putShare(mNewShare, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, putSharesOperation, false, null);
        log.verboseFormat(LOG_TAG, "<<<<< createShare(): %b ", isSuccess);
        return isSuccess;
    }

    /**
     * Creates a public share with only resources, no members. It returns null when both passes
     * fail with 401 or 403, or when the response object is not a Share.
     */
    public final ShareDescriptionItem createPublicShare(List<DescriptionItem> items)
            throws ModelException {
        log.verboseFormat(LOG_TAG, "> createPublicShare()");
        ShareDescriptionItem shareDto = null;
        Share mNewShare = new Share();
        mNewShare.setType("public");
        mNewShare.setExpiration(0);
        mNewShare.getResources().addAll(buildResources(items));

        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation putSharesOperation = operationFactory.putShare(mNewShare, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, putSharesOperation, false, null);
        log.verboseFormat(LOG_TAG, " createPublicShare(): %b ", isSuccess);
        if (isSuccess) {
            LCCObject object = operationResult.getResponse().getObject();
            if (object instanceof Share) {
                shareDto = dtoBuilder.buildShareItem((Share) object);
            }
        }
        return shareDto;
    }

    /**
     * Turns picked contacts and groups into Members in input order. Objects of any other type are
     * skipped, and an empty input gives an empty list. A ContactData yields one member carrying
     * the phone number when its send type is NUMBER, and the email otherwise.
     */
    private static List<Member> buildMembers(List<Object> sendingData) {
        List<Member> members = new ArrayList<Member>();
        for (Object data : sendingData) {
            if (data instanceof ContactData) {
                Member member = new Member();
                member.setName(((ContactData)data).getDisplayName());
                member.setContactId(((ContactData)data).getContactId());
                if (SendDataType.NUMBER == ((ContactData)data).getSendDataType()) {
                    member.setPhoneNumber(((ContactData)data).getPhoneNumber());
                } else {
                    member.setEmail(((ContactData)data).getEmail());
                }
                members.add(member);
            } else if (data instanceof GroupData) {
                // A GroupData yields one member per contact in the group. Each member is named
                // with the group name and carries the contact's display name, email and phone
                // number, plus the group guid; an empty group adds nobody.
                List<ContactData> dtoList = ((GroupData)data).getContactDataList();
                for (ContactData dataDto : dtoList) {
                    Member member = new Member();
                    member.setName(((GroupData)data).getGroupName());
                    member.setDisplayName(dataDto.getDisplayName());
                    member.setEmail(dataDto.getEmail());
                    member.setPhoneNumber(dataDto.getPhoneNumber());
                    member.setGroupId(((GroupData)data).getGroupGuid());
                    members.add(member);
                }
            }
        }
        return members;
    }

    /**
     * Builds one Resource per item, in order. Contact and group items carry only type, name and
     * getUri(null). Every other item also carries content token, mime type, path, size and a
     * content uri resolved through converter.
     */
    private List<Resource> buildResources(List<DescriptionItem> items) {
        List<Resource> resources = new ArrayList<Resource>();
        for (DescriptionItem item : items) {
            Resource resource = new Resource();
            resource.setType(CsDtoBuilder.getResourceType(item));
            if (item instanceof ContactsDescriptionItem) {
                resource.setName(((ContactsDescriptionItem)item).getName());
                resource.setUri(item.getUri(null));
            } else if (item instanceof GroupsDescriptionItem) {
                resource.setName(((GroupsDescriptionItem)item).getGroupName());
                resource.setUri(item.getUri(null));
            } else {
                // Movies whose title is exactly "Unknown Title" are named by file name, other
                // items by title. An empty or null title then overrides either choice with the
                // collection name.
                if ((item instanceof MovieDescriptionItem)
                        && "Unknown Title"
                        .equals(item.getTitle())){
                    resource.setName(item.getFileName());
                } else {
                    resource.setName(item.getTitle());
                }
                if (TextUtils.isEmpty(item.getTitle())) {
                    resource.setName(item.getCollectionName());
                }
                resource.setContentToken(item.getContentToken());
                resource.setMimeType(item.getMimeType());
                resource.setPath(CsDtoBuilder.getResourcePath(item));
                resource.setSize(item.getFileSize());
                resource.setContentUri(item.getUri(converter));
            }
            resources.add(resource);
        }
        return resources;
    }

    /**
     * Runs an operation at most twice and returns true as soon as the result holds a response. It
     * returns false only when the last pass fails with an LCCException of 401 or 403. A retry
     * follows only that case, or a RESTException 503 on the first pass of a share-token request;
     * every other failure throws ModelException. With isShareTokenUsed, shareUid picks the share
     * token.
     */
    private boolean doRequest(CSOperationFactory operationFactory,
            final CsOperationResult request, LCCOperation lccOperation, boolean isShareTokenUsed, String shareUid)
            throws ModelException {

        String authToken = null;
        boolean isSuccess = false;

        ShareStateManager shareStateManager = shareStateManagerProvider.get();
        log.verboseFormat(LOG_TAG, "< doRequest(): useShareToken : %s , ShareStateManager : %s", isShareTokenUsed, shareStateManager);

        // Index 0 is the first try and index 1 the single retry; the second pass asks for a
        // refreshed share token when share tokens are used.
        for (int i = 0; i < 2; ++i) {
            // Set again on each pass, together with the token, so the retry runs with whatever
            // token was obtained for it.
            operationFactory.setUserUid(authenticationManager.getDvUserId());
            if (isShareTokenUsed) {
                // retries ask the share state manager for a fresh share token
                if (i != 0) {
                    String shareToken = shareStateManager.getAuthToken(shareUid, true);
                    operationFactory.setToken(shareToken);
                } else {
                    String shareToken = shareStateManager.getAuthToken(shareUid, false);
                    log.verboseFormat(LOG_TAG, "< doRequest(): Token : %s", shareToken == null ? null : "***");
                    operationFactory.setToken(shareToken);
                }
                // Kept null so that checkLccError below receives no account token when a share
                // token was used.
                authToken = null;
            } else {
                // getAuthTokenIfNeeded runs before the short-lived token is read. The token is
                // kept in authToken so checkLccError can see which token the failed call used.
                authenticationManager.getAuthTokenIfNeeded();
                authToken = authenticationManager.getShortLivedToken();
                operationFactory.setToken(authToken);
            }
            lccOperation.run();
            // Success is judged only by the result holding a response; the error is inspected only
            // when it doesn't.
            isSuccess = request.hasResponse();
            if (isSuccess) {
                break;
            }
            Throwable err = request.getError();
            // No response and no error is treated as an I/O failure, with no retry.
            if (err == null) {
                throw new ModelException("err_io");
            } else if (err instanceof LCCException) {
                LCCException lccErr = (LCCException) err;
                if (httpRequestHelper != null) {
                    httpRequestHelper.checkLccError(lccErr,
                            authToken, true);
                }
                // 401 and 403 only leave the switch. The loop then runs the next pass, which
                // obtains its token again; on the last pass the method falls through and returns
                // false.
                switch (lccErr.getStatusCode()) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    break;
                default: {
                    log.warn(LOG_TAG, "< doRequest(): ModelException(%d)",
                            lccErr.getStatusCode());
                    throw new ModelException(lccErr.getStatusCode());
                }
                }
            } else if (err instanceof RESTException) {
                final RESTException ce = (RESTException) err;
                final LCCObject lo = ce.getObject();
                String errorMsg = "";
                String errorDetails = "";
                int errorId = -1;
                // Only an Errors body is read. Every entry is appended to errorDetails, but
                // errorId and errorMsg keep the last entry's values: entries coded 10 then 20
                // leave errorId at 20. Without an Errors body, errorId stays -1 and errorMsg stays
                // empty.
                if (lo instanceof Errors) {
                    final Errors errors = (Errors) lo;
                    for (final Object item : errors.getErrors()) {
                        final com.bridato.lcc.cs.model.Error error = (com.bridato.lcc.cs.model.Error) item;
                        errorDetails += String.format("\nError code: %d, Error message: %s", error
                                .getCode(), error.getMessage());
                        errorId = error.getCode();
                        errorMsg = error.getMessage();
                    }
                }
                // A 503 is retried only on the first pass of a share-token request. Any other
                // RESTException, or a 503 on the second pass, is logged and thrown below.
                if (i == 0 && isShareTokenUsed
                        && HttpURLConnection.HTTP_UNAVAILABLE == ce.getStatusCode()) {
                    log.verboseFormat(LOG_TAG,
                            "RESTException %s, use shareToken, retry once again", new Object[]{ce});
                } else {
                    (ce).printStackTrace();
                    log.warn(LOG_TAG, "< doRequest(): RESTException: %d %s" + "\n%s", ce
                            .getStatusCode(), ce.getMessage(), errorDetails);
                    // For a resource-not-found code, an unsync of shareUid is scheduled with the
                    // same exception before it is thrown. For account-token calls, shareUid is the
                    // null passed in.
                    if (ShareErrorCode.isResourceNotFoundError(errorId)){
                        ModelException ie =  new ModelException("err_share_not_found",
                                errorMsg, ce);
                        unsyncHandler.scheduleUnsync(shareUid, ie);
                        throw  ie;
                    } else {
                        // Other REST failures use the server's error code as the message key,
                        // which is "-1" when there was no Errors body.
                        throw new ModelException(String.valueOf(errorId), errorMsg, ce);
                    }
                }
            } else if (err instanceof Exception) {
                // Any other Exception becomes err_io carrying its message. A Throwable that is not
                // an Exception falls to the plain err_io below.
                final Exception e2 = (Exception) err;
                log.warn(LOG_TAG, "< doRequest(): Exception: %s", e2.getMessage());
                e2.printStackTrace();
                throw new ModelException("err_io", e2.getMessage(), e2);
            } else {
                throw new ModelException("err_io");
            }
        }
        return isSuccess;
    }

    /**
     * Fetches one page of share metadata with the account token and stores it in the database.
     * With shouldCheckCache, the key direction$since$until$count (e.g. inbound$5000$1000$20) is
     * CRC32-hashed. If that key is already in issuedRequestKeys, the method returns
     * UNDER_PROCESSING without a request. An empty list records the key and returns
     * WITHOUT_CONTENT, a non-empty one is inserted and returns WITH_CONTENT, and a false doRequest
     * gives FAILED.
     */
    private synchronized GetShareResult fetchSharesFromServer(String direction, Date since,
                                                              Date until, Integer count, boolean shouldCheckCache) throws ModelException {
        long checksumValue = 0L;
        if (shouldCheckCache) {
            // count, since and until are all dereferenced here, so they must be non-null whenever
            // shouldCheckCache is true.
            int intCount = count.intValue();
            keyBuilder.setLength(0);
            keyBuilder.append(direction);
            keyBuilder.append('$');
            keyBuilder.append(since.getTime());
            keyBuilder.append('$');
            keyBuilder.append(until.getTime());
            keyBuilder.append('$');
            keyBuilder.append(intCount);

            checksum.reset();
            checksum.update(keyBuilder.toString().getBytes());
            checksumValue = checksum.getValue();
            // the shared StringBuilder is not thread safe, so this method is synchronized
            keyBuilder.setLength(0);
            if (issuedRequestKeys.contains(checksumValue)) {
                // don't send the same request again in this session
                log.verboseFormat(LOG_TAG,
                        "same request already issued in this session, return true");
                return GetShareResult.GET_SHARE_UNDER_PROCESSING;
            }
        }

        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation getSharesOperation = operationFactory.getShares(null, direction, since, until,
                count, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, getSharesOperation, false, null);
        log.verboseFormat(LOG_TAG, "< getShares() isSuccess: %b for %s", isSuccess, direction);

        if (isSuccess && operationResult.getResponse() != null) {
            Shares shares = (Shares) operationResult.getResponse().getObject();
            Vector<Object> shareList = shares.getShares();
            if (shareList == null || shareList.isEmpty()) {
                // A checksum of 0 is treated as no key and never stored, and nothing is recorded
                // for fetches made without the key check.
                if (shouldCheckCache && 0L != checksumValue) {
                    // cache the request key so the same request isn't sent again
                    if (!issuedRequestKeys.contains(checksumValue)) {
                        issuedRequestKeys.add(checksumValue);
                    }
                }
                log.verboseFormat(LOG_TAG, "getShares, empty for %s", direction);
                return GetShareResult.GET_SHARE_SUCCEED_WITHOUT_CONTENT;
            } else {
                // Only Share entries are stored, under the requested direction. The method still
                // reports WITH_CONTENT even if no entry was a Share.
                for (Object obj : shareList) {
                    if (obj instanceof Share) {
                        daoOperation.insertShare(direction, (Share)obj);
                    }
                }
            }
        }

        return isSuccess ? GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT : GetShareResult.GET_SHARE_FAILED;
    }

    /**
     * Fetches one share by id with the account token and builds its DTO. The result is null when
     * both passes fail with 401 or 403; the response object is cast to Share unchecked.
     */
    public final ShareDescriptionItem getShare(String shareId) throws ModelException {
        log.verboseFormat(LOG_TAG, "> getShare()");
        ShareDescriptionItem shareDto = null;

        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation getCSOperation = operationFactory.getShareUid(
                shareId, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, getCSOperation, false, null);

        log.verboseFormat(LOG_TAG, "< getShare() isSuccess: %b ", isSuccess);
        if (isSuccess && operationResult.getResponse() != null) {
            Share share = (Share) operationResult.getResponse().getObject();
            shareDto = dtoBuilder.buildShareItem(share);
        }

        return shareDto;
    }

    /**
     * Sends the built members through updateMembers with the account token. The local database is
     * not changed here, unlike in removeMembersFromShare.
     */
    public final boolean addMembersToShare(String shareId, List<Object> members)
            throws ModelException {
        boolean success = false;
        Members memberGroup = new Members();
        memberGroup.getMembers().addAll(buildMembers(members));

        final CsOperationResult response = CsOperationResultFactory.createOperationResult();
        LCCOperation addMembersOperation = operationFactory.updateMembers(shareId,
                memberGroup, null, response);
        success = doRequest(operationFactory, response, addMembersOperation, false, null);

        log.verboseFormat(LOG_TAG, "< addMembersToShare() isSuccess: %b ", success);
        return success;
    }

    /**
     * Runs the operation built by getMembers for these member ids. On success, the same ids are
     * removed from the local share's members, under the same lock as loadShares.
     */
    public final synchronized boolean removeMembersFromShare(String shareId, String[] memberIds)
            throws ModelException {
        boolean success = false;

        final CsOperationResult response = CsOperationResultFactory.createOperationResult();
        LCCOperation deleteMembers = operationFactory.getMembers(shareId, memberIds, null, response);
        success = doRequest(operationFactory, response, deleteMembers, false, null);

        log.verboseFormat(LOG_TAG, "<<< removeMembersFromShare() isSuccess: %b ", success);
        if (success) {
            daoOperation.deleteShareMembers(shareId, memberIds);
        }
        return success;
    }

    /**
     * Adds the built resources through updateResources. The local database is not changed here.
     */
    public final boolean addResourcesToShare(String shareId, List<DescriptionItem> items)
            throws ModelException {
        Resources resources = new Resources();
        resources.getResources().addAll(buildResources(items));
        final CsOperationResult response = CsOperationResultFactory.createOperationResult();
        LCCOperation updateResourcesOperation = operationFactory.updateResources(shareId, resources, null,
                response);
        boolean success = doRequest(operationFactory, response, updateResourcesOperation, false, null);
        log.verboseFormat(LOG_TAG, "< addResourcesToShare() isSuccess: %b ", success);
        return success;
    }

    /**
     * On success, deletes the same resource ids locally, but only under the "outbound" direction.
     */
    public final boolean removeResourcesFromShare(String shareId, List<String> resourceIds)
            throws ModelException {
        String[] ids = resourceIds.toArray(new String[resourceIds.size()]);
        final CsOperationResult response = CsOperationResultFactory.createOperationResult();
        LCCOperation deleteResourcesOperation = operationFactory.deleteResources(shareId, ids, null,
                response);
        boolean success = doRequest(operationFactory, response, deleteResourcesOperation, false, null);
        log.verboseFormat(LOG_TAG, "< removeResourcesFromShare() isSuccess: %b ", success);

        if (success) {
            daoOperation.deleteShareResources(shareId, "outbound", ids);
        }

        return success;
    }

    /**
     * Fetches one page of a share's resources and appends each buildable DTO to the caller's items
     * list. It returns {nextCursor, previousCursor}, or null when there is no response; an entry
     * is null when its link is missing or lacks "cursor=". Empty order is sent as null, and count
     * is sent as text.
     */
    public final String[] getResourcesOfShare(String shareId, String cursor, String filterMimeType,
            String order, int count, List<ShareResourceDescriptionItem> items, boolean useShareToken)
            throws ModelException {
        log.verboseFormat(LOG_TAG, "> getResourcesOfShare()");
        String[] nextPrevLinks = null;

        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();

        LCCOperation getResourcesOperation = operationFactory.getResources(shareId, cursor, filterMimeType,
                TextUtils.isEmpty(order) ? null : order, String.valueOf(count), null, operationResult);
        // Callers pass whether the user owns the share (ShareResourcesQueryDto.isOwner), so only a
        // recipient's request is made with the share token.
        boolean isSuccess = doRequest(operationFactory, operationResult, getResourcesOperation,
                !useShareToken, shareId);

        log.verboseFormat(LOG_TAG, "< getResourcesOfShare() isSuccess: %b ", isSuccess);
        if (operationResult.getResponse() != null) {
            Resources resource = (Resources) operationResult.getResponse().getObject();
            Vector<Object> resourceList = resource.getResources();
            Vector<Object> links = resource.getLinks();
            nextPrevLinks = new String[2];
            for (Object obj : links) {
                if (obj instanceof Link) {
                    if ("next".equalsIgnoreCase(((Link) obj).getRel())) {
                        String tmp = ((Link) obj).getHref();
                        if (!TextUtils.isEmpty(tmp)) {
                            // The cursor is everything after the 7 characters of "cursor=" up to
                            // the end of the href, e.g. .../resources?cursor=abc gives abc.
                            int idx = tmp.indexOf("cursor=");
                            if (-1 != idx) {
                                idx += 7;
                                nextPrevLinks[0] = tmp.substring(idx);
                            }
                        }
                    } else if ("previous".equalsIgnoreCase(((Link) obj).getRel())) {
                        String tmp = ((Link) obj).getHref();
                        if (!TextUtils.isEmpty(tmp)) {
                            int idx = tmp.indexOf("cursor=");
                            if (-1 != idx) {
                                idx += 7;
                                nextPrevLinks[1] = tmp.substring(idx);
                            }
                        }
                    }
                }
            }

            log.verboseFormat(LOG_TAG,
                    "%s succeeded, count: %d, cursor: %s, nextPrevLinks: %s",
                    shareId, resourceList.size(), cursor, new ObjectArray(nextPrevLinks));

            // Entries that are not Resources, and resources the builder can't convert, are
            // skipped. items may therefore grow by fewer entries than the server returned.
            for (Object obj : resourceList) {
                if (obj instanceof Resource) {
                    ShareResourceDescriptionItem dto = null;
                    dto = dtoBuilder.buildShareResourceItem((Resource)obj);

                    if (dto == null) {
                        log.verboseFormat(LOG_TAG, "can't build share dto: %s", obj);
                    } else {
                        items.add(dto);
                    }
                }
            }
        }

        return nextPrevLinks;
    }

    /**
     * Runs the operation built by getUserShare with the account token. On success, removes the
     * share's local metadata under the "outbound" direction.
     */
    public final boolean deleteShare(String shareId) throws ModelException {
        log.verboseFormat(LOG_TAG, ">>> deleteShare()");
        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation deleteShareOperation = operationFactory.getUserShare(shareId, null,
                operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, deleteShareOperation, false, null);
        log.verboseFormat(LOG_TAG, "< deleteShare() isSuccess: %b ", isSuccess);

        if (isSuccess) {
            daoOperation.deleteShareMeta(shareId, "outbound");
        }

        return isSuccess;
    }

    /**
     * Leaves the share using its share token. On success, removes the local metadata under the
     * "inbound" direction.
     */
    public final boolean leaveShare(String shareId) throws ModelException {
        log.verboseFormat(LOG_TAG, "> leaveShare()");
        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation leaveShareOperation = operationFactory.leaveShare(shareId, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, leaveShareOperation, true, shareId);
        log.verboseFormat(LOG_TAG, "< leaveShare() isSuccess: %b ", isSuccess);

        if (isSuccess) {
            daoOperation.deleteShareMeta(shareId, "inbound");
        }

        return isSuccess;
    }

    /**
     * The field flag chooses between viewShares (true) and viewShare (false); both run with the
     * share token. On success, the share is marked viewed in the local database.
     */
    public final synchronized boolean setShareViewed(String shareId, boolean field)
            throws ModelException {
        log.verboseFormat(LOG_TAG, "> setShareViewed()");
        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation setShareViewedOperation = null;
        if (field) {
            setShareViewedOperation = operationFactory.viewShares(shareId, null, operationResult);
        } else {
            setShareViewedOperation = operationFactory.viewShare(shareId, null, operationResult);
        }
        boolean isSuccess = doRequest(operationFactory, operationResult, setShareViewedOperation, true, shareId);
        log.verboseFormat(LOG_TAG, "< setShareViewed() isSuccess: %b ", isSuccess);
        if (isSuccess){
            daoOperation.markShareAsViewed(shareId);
        }
        return isSuccess;
    }

    /**
     * Sends no request and returns false when msisdn is null or empty. Otherwise every entry is
     * added as a recipient in order, and the call uses the account token.
     */
    public final boolean sendNotification(String shareId, String[] msisdn, String message)
            throws ModelException {
        boolean isSuccess = false;
        if (msisdn != null && msisdn.length > 0) {
            Notification notification = new Notification();
            notification.setMessage(message);
            for (String msisdnString : msisdn) {
                notification.getRecipients().addElement(msisdnString);
            }

            final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
            LCCOperation sendNoteOperation = operationFactory.updateNotifications(shareId,
                    notification, null, operationResult);
            isSuccess = doRequest(operationFactory, operationResult, sendNoteOperation, false, null);
        }

        return isSuccess;
    }

    /**
     * Returns a page of share metadata from the database, filling it from the server according to
     * the loading type. The result is null for null parameters, and for MARK_ALL_DIRTY when the
     * server returns no shares. It throws err_generic when a fetch fails on 401 or 403, or when
     * the loading type is not handled.
     */
    public final synchronized List<ShareDescriptionItem> loadShares(ShareDefinitionParameters parameters)
            throws ModelException {
        List<ShareDescriptionItem> dtos = null;

        if (parameters == null) {
            return dtos;
        }

        String direction = parameters.getDirection();
        Integer count = parameters.getCount();

        Date until, since;
        // Example: since 1000 and until 5000 become until 1000 and since 5000; values that are
        // equal or already ordered are copied unchanged. Copying into new Dates keeps the later
        // since.setTime from touching the caller's parameters.
        if (parameters.getUntil().getTime() > parameters.getSince().getTime()) {
            // the later date is used as "since" and the earlier one as "until" in db/server queries
            until = new Date(parameters.getSince().getTime());
            since = new Date(parameters.getUntil().getTime());
        } else {
            until = new Date(parameters.getUntil().getTime());
            since = new Date(parameters.getSince().getTime());
        }

        log.verboseFormat(LOG_TAG, ">until: %s[%d], since: %s[%d], count: %d, direction: %s, Loading type: %s", since, since
                .getTime(), until, until.getTime(), parameters.getCount(), direction, parameters.getLoadingType());

        switch (parameters.getLoadingType()) {
            // Marks every cached share of this direction dirty and clears issuedRequestKeys so
            // empty ranges can be queried again. It then fetches without the key check and reads
            // the page back from the database; an empty server answer leaves dtos null.
            case MARK_ALL_DIRTY:
                daoOperation.markAllDirty(direction);
                issuedRequestKeys.clear();

                GetShareResult getShareResultMarkAllDirty = fetchSharesFromServer(direction, since, until, count, false);
                if (GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT == getShareResultMarkAllDirty
                        || GetShareResult.GET_SHARE_UNDER_PROCESSING == getShareResultMarkAllDirty) {
                    // it's under sync, so do the same as get share with content
                    dtos = daoOperation.getShareMeta(direction, since, until, count,
                            parameters.isMovingTowardsTop(), parameters.getPrevUid(),
                            parameters.getFilterUid());
                } else if (GetShareResult.GET_SHARE_FAILED == getShareResultMarkAllDirty) {
                    throw new ModelException("err_generic");
                }
                break;
            // Database only, no request.
            case CACHE_ONLY:
                dtos = daoOperation.getShareMeta(direction, since, until, count,
                        parameters.isMovingTowardsTop(), parameters.getPrevUid(),
                        parameters.getFilterUid());
                break;
            // Reads the database first. An empty page is fetched with the key check, so a range
            // already known to be empty returns UNDER_PROCESSING and the database is simply
            // re-read.
            case RELOAD_CURRENT_PAGE_IF_REQUIRED:
                dtos = daoOperation.getShareMeta(direction, since, until, count,
                        parameters.isMovingTowardsTop(), parameters.getPrevUid(),
                        parameters.getFilterUid());
                if (dtos == null || dtos.isEmpty()) {
                    log.verboseFormat(LOG_TAG,
                            "shareDescriptionItems: %s", dtos);
                    GetShareResult getShareResultRangeEvent = fetchSharesFromServer(direction,
                            since, until, count, true);

                    if (GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT == getShareResultRangeEvent
                            || GetShareResult.GET_SHARE_UNDER_PROCESSING == getShareResultRangeEvent) {
                        // after loading shares from server, get the shares from db
                        dtos = daoOperation.getShareMeta(direction, since, until, count,
                                parameters.isMovingTowardsTop(), parameters.getPrevUid(),
                                parameters.getFilterUid());
                    } else if (GetShareResult.GET_SHARE_FAILED == getShareResultRangeEvent) {
                        throw new ModelException("err_generic");
                    }
                } else if (dtos.size() < count.intValue()) {
                    log.verboseFormat(LOG_TAG, "getShare, some of the items get deleted locally, existing size: %d", dtos.size());
                    since.setTime(dtos.get(dtos.size() - 1).getLastModifiedDate().getTime());
                    Integer extraCount = count - dtos.size();
                    String prevUid = dtos.get(dtos.size() - 1).getContentToken();
                    GetShareResult getShareStatus = fetchSharesFromServer(direction, since, until, extraCount, false);
                    if (GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT == getShareStatus
                            || GetShareResult.GET_SHARE_UNDER_PROCESSING == getShareStatus) {
                        List<ShareDescriptionItem> dtosList =
                                daoOperation.getShareMeta(direction, since, until, extraCount,
                                        parameters.isMovingTowardsTop(), prevUid,
                                        parameters.getFilterUid());
                        log.verboseFormat(LOG_TAG, "getShare, extra size: %d", dtosList.size());
                        dtos.addAll(dtosList);
                    } else if (GetShareResult.GET_SHARE_FAILED == getShareStatus) {
                        throw new ModelException("err_generic");
                    }
                }
                break;
            // Any loading type not handled above throws.
            default:
                throw new ModelException("err_generic");
        }

        return dtos;
    }

    /**
     * Asks for the share's count with no direction or dates, using the account token. It returns
     * -1 when both passes fail with 401 or 403, when there is no response, or when the Count or
     * its value is null.
     */
    public final int getShareCount(String shareId) throws ModelException {
        log.verboseFormat(LOG_TAG, "> getShareCount(%s)", shareId);
        final CsOperationResult operationResult = CsOperationResultFactory.createOperationResult();
        LCCOperation shareCountOperation = operationFactory.getShareCount((String) null, shareId,
                (java.util.Date) null, (java.util.Date) null, null, operationResult);
        boolean isSuccess = doRequest(operationFactory, operationResult, shareCountOperation, false, null);
        log.verboseFormat(LOG_TAG, "< getShareCount(%s) isSuccess: %b ", shareId, isSuccess);

        int shareCount = -1;
        if (isSuccess && operationResult.getResponse() != null) {
            Count shareCountResponse = (Count) operationResult.getResponse().getObject();
            if ((shareCountResponse != null) && (shareCountResponse.getCount() != null)) {
                shareCount = shareCountResponse.getCount();
            }
        }
        log.verboseFormat(LOG_TAG, "getShareCount(%s) returns %d", shareId, shareCount);

        return shareCount;
    }


}
