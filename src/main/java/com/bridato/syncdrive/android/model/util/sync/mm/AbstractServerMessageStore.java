/*
 * Runs message-sync operations against a remote message service: importing messages, purging by
 * id, paging through stored messages, and fetching counts and stats. Each public method builds an
 * LCCOperation from the factory with a MessageLCCCallback, then hands both to executeWithRetry.
 * That method checks credentials, pause state, battery and network, runs the operation, and
 * retries retryable HTTP failures after a doubling delay or the server's Retry-After. Before every
 * attempt credentialsUpdater copies the current user id and short-lived token into the shared
 * factory, so the factory's credentials are set here and not by callers. An optional guid becomes
 * an x-tx-id request parameter through buildTxParams.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.ImportResult;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Link;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.atp.AtpAdditionalHttpParams;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestorePauseHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Subclasses supply the collaborators through the constructor. The one messageOperationFactory is
 * shared by every operation on an instance and has its credentials overwritten before each
 * attempt.
 */
public abstract class AbstractServerMessageStore implements ServerMessageStore {
    protected final AuthenticationManager authenticationManager;

    private final com.minonia.mockable.java.lang.ThreadUtils threadUtils;
    private final Network network;
    private final BatteryState batteryState;
    protected final Log log;

    private final ApiConfigManager apiConfigManager;
    private final MMOperationFactory messageOperationFactory;
    private final HttpRequestHelper httpRequestHelper;
    private final TextUtils textUtils;

    protected AbstractServerMessageStore(AuthenticationManager authenticationManager,
            com.minonia.mockable.java.lang.ThreadUtils threadUtils, Network network, BatteryState batteryState, Log log,
            MMOperationFactory messageOperationFactory, ApiConfigManager apiConfigManager, HttpRequestHelper httpRequestHelper,
            TextUtils textUtils) {
        this.authenticationManager = authenticationManager;
        this.threadUtils = threadUtils;
        this.network = network;
        this.batteryState = batteryState;
        this.log = log;
        this.messageOperationFactory = messageOperationFactory;
        this.apiConfigManager = apiConfigManager;
        this.httpRequestHelper = httpRequestHelper;
        this.textUtils = textUtils;
    }

    /**
     * Imports all messages in one request and returns server ids aligned by position with
     * messageList: entry i is the id for message i, or null when the server reported an error for
     * it or gave neither an id nor an error. An empty list returns null, not an empty array. A
     * result that is not ImportResults, or whose list size differs from the input size, ends in a
     * bare MessageException.
     */
    @Override
    public String[] uploadAttachments(List<Message> messageList, ServerMessageStore.PauseListener pauseListener, boolean test,
            String guid) throws MessageException {
        String[] serverIds = null;
        int mPages = messageList.size();
        if (mPages > 0) {
            serverIds = new String[mPages];
        } else {
            return serverIds;
        }
        // Create the messages object:
        Messages messages = new Messages();
        // Get the vector from the messages object:
        Vector<Message> messageVector = messages.getMessageList();
        for (Message message : messageList) {
            messageVector.add(message);
        }
        // Use the factory to create the operation:
        MessageLCCCallback callback = new MessageLCCCallback();
        LCCOperation operation = messageOperationFactory
                .importMessages(messages, buildTxParams(guid), callback);
        // Run the operation:
        try {
            // test goes into the parameter that skips the network-allowed check when true, and the
            // true flag goes into the one that turns on the battery check. pauseListener is told
            // before each retry wait.
            CredentialsUpdater executeWithRetryCredentialsUpdater = credentialsUpdater;
            boolean executeWithRetryIgnoreNetwork = true;
            LCCResponse executeWithRetryResponse = executeWithRetry(callback, operation,
                    executeWithRetryCredentialsUpdater, pauseListener, null, test,
                    executeWithRetryIgnoreNetwork, null);
            // A response of any other type falls through to the bare MessageException at the end.
            if ((executeWithRetryResponse.getResult()) instanceof ImportResults) {
                ImportResults results = (ImportResults) executeWithRetryResponse.getResult();
                if ((results.getImportResultList() != null)
                        && (results.getImportResultList().size() == mPages)) {
                    int index;
                    for (index = 0; index < mPages; ++index) {
                        // Check it is an ImportResult:
                        if (!(results.getImportResultList().get(index) instanceof ImportResult)) {
                            throw new MessageException("Unexpected type: " + results.getImportResultList().get(index).getClass());
                        }
                        ImportResult result = (ImportResult) results.getImportResultList().get(index);
                        // Check for an id or an error:
                        if (result.getId() != null) {
                            serverIds[index] = result.getId();
                        } else if (result.getError() != null) {
                            log.warn("AbstractServerMessageStore", "Received error (%s, %s)"
                                            + " importing message with client id: %s",
                                    result.getError().getCode(), result.getError().getMessage(),
                                    messageList.get(index).getId());
                            serverIds[index] = null;
                        } else {
                            log.warn("AbstractServerMessageStore",
                                    "No id or error in import result for message with client id: %s",
                                    messageList.get(index).getId());
                            serverIds[index] = null;
                        }
                    }
                    return serverIds;
                }
            }
        } catch (MessageException e) {
            throw e;
        } catch (Throwable e) {
            throw new MessageException(e);
        }
        throw new MessageException();
    }

    /**
     * Hands the factory null when there is no transaction id, otherwise a params object holding
     * the single x-tx-id entry with txId as its value.
     */
    protected static AtpAdditionalHttpParams buildTxParams(String txId) {
        AtpAdditionalHttpParams txParams = null;
        if (txId != null) {
            txParams = new AtpAdditionalHttpParams();
            txParams.addParam("x-tx-id", txId);
        }
        return txParams;
    }

    @Override
    public final void deleteMessages(List<String> messageIds, ServerMessageStore.PauseListener pauseListener, boolean test, String guid)
            throws MessageException {
        // A purge without ids drops all the user's messages, so an empty list sends nothing.
        if (messageIds.isEmpty()) {
            return;
        }
        // Pack the ids:
        String[] array = new String[messageIds.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = messageIds.get(i);
        }
        // Create the callback:
        MessageLCCCallback callback = new MessageLCCCallback();
        // Use the factory to create the operation:
        LCCOperation operation = messageOperationFactory
                .purgeMessages(array, buildTxParams(guid), callback);
        // Run the operation:
        LCCResponse response;
        try {
            CredentialsUpdater executeWithRetryCredentialsUpdater = credentialsUpdater;
            boolean executeWithRetryIgnoreNetwork = true;
            // No pause listener is passed, so retries sleep without notifying anyone. test skips
            // the network-allowed check when true, and the battery check is on.
            response = executeWithRetry(callback, operation, executeWithRetryCredentialsUpdater, null,
                    null, test, executeWithRetryIgnoreNetwork, null);
        } catch (Throwable e) {
            throw new MessageException(e);
        }
        // Return result:
        if (response == null) {
            throw new MessageException();
        }
        return;
    }

    @Override
    public ServerMessageStore.MessageIterator openIterator(
            final ServerMessageStore.PauseListener listener, final boolean test, final Date date,
            final List<MessageType> messageTypes, final String guid, final RestorePauseHandler restorePauseHandler,
            final RestoreOrder order) throws MessageException {
        // Pages through messages lazily. buffer holds the current page and index the next position
        // in it. Once the page is consumed buffer becomes null, so the next hasNext or next
        // fetches another page. nextUrl holds the server's next link, and null there after the
        // first request means there are no more pages.
        return new ServerMessageStore.MessageIterator() {
            // False until the first request has succeeded:
            private boolean requested;
            private ArrayList<Message> buffer;
            private int index;
            private String nextUrl;

            // Fills buffer with a page and returns true if the page holds messages. The first call
            // sends the typed, dated, ordered request; later calls follow nextUrl and return false
            // when there is none. An empty page returns false, and a response that is not Messages
            // throws MessageException.
            private boolean loadNextPage() throws MessageException {
                if (!requested) {
                    // Pack the types:
                    String[] types = null;
                    // Create the first operation:
                    MessageLCCCallback callback = new MessageLCCCallback();
                    int listPageSize = apiConfigManager.getMessageListPageSize();
                    LCCOperation operation;
                    if ((messageTypes != null) && (!messageTypes.isEmpty())) {
                        log.verboseFormat("AbstractServerMessageStore",
                                "getMessageIterator request with types, date since: %s",
                                date);
                        types = new String[messageTypes.size()];
                        for (int i = 0; i < messageTypes.size(); ++i) {
                            types[i] = messageTypes.get(i).toString();
                        }
                    } else {
                        log.verboseFormat("AbstractServerMessageStore",
                                "getMessageIterator request without types, date since: %s",
                                date);
                    }
                    // Use the factory to create the operation:
                    operation = messageOperationFactory.getMessages(listPageSize, types,
                            null, date, order.getOrderString(),
                            buildTxParams(guid), callback);
                    try {
                        // Run the operation:
                        LCCResponse response = executeWithRetry(callback, operation,
                                credentialsUpdater, listener, null, test, true,
                                restorePauseHandler);
                        // Handle the response:
                        if ((response != null)
                                && (response.getResult() instanceof Messages)) {
                            // This is set before the empty check, so an empty first page also ends
                            // iteration: requested is true and nextUrl stays null.
                            requested = true;
                            Messages messages = (Messages) response.getResult();
                            Vector<Message> messageVector = messages.getMessageList();
                            int messageVectorSize = messageVector.size();
                            log.verboseFormat("AbstractServerMessageStore",
                                    "messageVectorSize: %d; listPageSize: %d", messageVectorSize,
                                    listPageSize);
                            if (messageVector.size() > 0) {
                                buffer = new ArrayList<Message>();
                                for (Message message : messageVector) {
                                    buffer.add(message);
                                }
                            } else {
                                return false;
                            }
                            // Reset next URL:
                            nextUrl = null;
                            // If page was full, check next link:
                            if (messageVector.size() == listPageSize) {
                                for (Link link : (Vector<Link>) messages.getLinks()) {
                                    if ("next".equals(link.getRel())) {
                                        nextUrl = link.getHref();
                                        break;
                                    }
                                }
                                log.verboseFormat("AbstractServerMessageStore", "mNextUrl: %s", nextUrl);
                            }
                            index = 0;
                            return true;
                        }
                    } catch (Throwable e) {
                        throw new MessageException(e);
                    }
                    throw new MessageException();
                }
                if (nextUrl != null) {
                    MessageLCCCallback callback = new MessageLCCCallback();
                    LCCOperation operation = messageOperationFactory
                            .getMessagesFromUri(nextUrl, buildTxParams(guid), callback);
                    try {
                        LCCResponse response = executeWithRetry(callback, operation,
                                credentialsUpdater, listener, null, test, true,
                                restorePauseHandler);
                        if ((response != null)
                                && ((response.getResult()) instanceof Messages)) {
                            requested = true;
                            Messages messages = (Messages) response.getResult();
                            log.verboseFormat("AbstractServerMessageStore",
                                    "messages.getMessageList().size(): %d", messages.getMessageList().size());
                            if (!messages.getMessageList().isEmpty()) {
                                buffer = new ArrayList<Message>();
                                Vector<Message> messageVector = messages.getMessageList();
                                log.verboseFormat("AbstractServerMessageStore", "messageVectorSize: %d", messageVector.size());
                                for (Message message : messageVector) {
                                    buffer.add(message);
                                }
                            } else {
                                return false;
                            }
                            // Reset next URL:
                            nextUrl = null;
                            // Unlike the first page, any next link here is followed whatever the
                            // page size.
                            for (Link link : (Vector<Link>) messages.getLinks()) {
                                if ("next".equals(link.getRel())) {
                                    nextUrl = link.getHref();
                                    break;
                                }
                            }
                            log.verboseFormat("AbstractServerMessageStore", "mNextUrl(2): %s", nextUrl);
                            index = 0;
                            return true;
                        }
                    } catch (Throwable e) {
                        throw new MessageException(e);
                    }
                    throw new MessageException();
                }
                return false;
            }

            @Override
            public final boolean hasNext() throws MessageException {
                // A non-null buffer always has at least one unread message, because next() drops
                // it on reaching the end and loadNextPage only keeps non-empty pages.
                return buffer != null || loadNextPage();
            }

            @Override
            public final Message next(CancelHandler cancelHandler) throws MessageException {
                if (buffer != null || loadNextPage()) {
                    // Get current message:
                    Message message = buffer.get(index++);
                    // Check for end of buffer:
                    if (index == buffer.size()) {
                        buffer = null;
                        index = 0;
                    }
                    return message;
                }
                // Reached only when no page could be loaded; a MessageException raised while
                // loading propagates instead.
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Passes true in the parameter that skips the network-allowed check and false for the battery
     * check, so counts are fetched without either check. No pause listener, transaction id or
     * restore handler is used.
     */
    @Override
    public final MessagesCounts getMessagesCounts() throws MessageException {
        // Create the callback:
        MessageLCCCallback callback = new MessageLCCCallback();
        // Use the factory to create the operation:
        LCCOperation operation = messageOperationFactory.getMessageCounts(null, callback);
        // Run the operation:
        LCCResponse response = null;
        try {
            CredentialsUpdater executeWithRetryCredentialsUpdater = credentialsUpdater;
            response = executeWithRetry(callback, operation,
                    executeWithRetryCredentialsUpdater, null, null, true, false, null);
            // Return result:
            if ((response != null)
                    && ((response.getResult()) instanceof MessagesCounts)) {
                return ((MessagesCounts) (response.getResult()));
            }
        } catch (Throwable e) {
            throw new MessageException(e);
        }
        throw new MessageException();
    }

    /**
     * Requests stats for the given ids with the fixed "day" argument, under the same checks as
     * getMessagesCounts.
     */
    @Override
    public final MessagesStats getMessagesStats(String[] ids) throws MessageException {
        // Create the callback:
        MessageLCCCallback callback = new MessageLCCCallback();
        // Use the factory to create the operation:
        LCCOperation operation = messageOperationFactory
                .getMessagesStats("day", ids, null, callback);
        // Run the operation:
        LCCResponse response = null;
        try {
            CredentialsUpdater executeWithRetryCredentialsUpdater = credentialsUpdater;
            response = executeWithRetry(callback, operation,
                    executeWithRetryCredentialsUpdater, null, null, true, false, null);
            // Return result:
            if ((response != null)
                    && ((response.getResult()) instanceof MessagesStats)) {
                return ((MessagesStats) (response.getResult()));
            }
        } catch (Throwable e) {
            throw new MessageException(e);
        }
        throw new MessageException();
    }

    /**
     * Runs operation up to getMessageMaxAttempts times and returns the first response delivered to
     * callback. Before each attempt it waits out a restore pause, refreshes credentials and
     * deletes fileName if present; it may throw BatteryException or NetworkNotAllowedException.
     * Retried errors are 401; 5xx; 408; 400 whose first error code is 2950; and non-LCC errors
     * other than InterruptedException and IllegalArgumentException. Other errors are thrown as
     * they are. IllegalStateException follows if no attempt runs, if the callback got neither
     * outcome, or if a wait is interrupted.
     */
    final LCCResponse executeWithRetry(MessageLCCCallback callback,
            LCCOperation operation,
            CredentialsUpdater updateCredentials,
            ServerMessageStore.PauseListener pause,
            String fileName,
            boolean deleteTempFile,
            boolean checkBattery,
            RestorePauseHandler restorePauseHandler)
            throws Throwable {
        // Determine retry strategy:
        int retryAfter = this.apiConfigManager.getMessageRetryDelay();
        log.info("AbstractServerMessageStore", "retryAfter = %d", retryAfter);
        int maxAttempts = this.apiConfigManager.getMessageMaxAttempts();
        log.info("AbstractServerMessageStore", "maxAttempts = %d", maxAttempts);
        // Ensure we are authenticated.
        if (isCredentialsMissing()) {
            ensureAuthenticated();
        }

        // Declare the wait time variable:
        int waitTime;

        // Start an attempt loop:
        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            log.info("AbstractServerMessageStore", "Attempt #%d...", attempt + 1);

            /* Search if restore is in pause */
            if (restorePauseHandler != null) {
                // Waits on the pause-state monitor for as long as the handler reports paused,
                // calling pause() before each wait. An interrupt leaves the wait loop and the
                // attempt goes on.
                synchronized (restorePauseHandler.getPauseState()) {
                    while (restorePauseHandler.isPaused()) {
                        try {
                            log.verboseFormat("AbstractServerMessageStore", "Restore paused");
                            restorePauseHandler.pause();
                            restorePauseHandler.getPauseState().wait();
                            log.verboseFormat("AbstractServerMessageStore", "Restore unlocked after pause");
                        } catch (InterruptedException e) {
                            log.verboseFormat("AbstractServerMessageStore", "Restore interrupted");
                            break;
                        }
                    }
                }
            }

            // Update credentials:
            updateCredentials.update();

            // Cleanup temp file:
            if (fileName != null) {
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }

            // Check if battery power is sufficient:
            if (checkBattery && !this.batteryState.isSufficientBattery()
                    && (restorePauseHandler == null || !restorePauseHandler.isPaused())) {
                throw new BatteryException("Battery not OK");
            }

            // Check if we can access the network:
            if (!deleteTempFile && !this.network.isNetworkAllowed()
                    && (restorePauseHandler == null)) {
                throw new NetworkNotAllowedException("Network not allowed");
            }

            // Make sure we have a short lived token:
            String token = authenticationManager.getShortLivedToken();

            // Run the operation:
            operation.run();

            // Handle the response or error:
            if (callback.response != null) {
                return callback.response;
            } else if (callback.error != null) {
                // Decide if we need to retry...
                waitTime = 0;
                if (callback.error instanceof LCCException) {
                    LCCException lccException = (LCCException) callback.error;
                    log.info("AbstractServerMessageStore", "Status code = %d", lccException.getStatusCode());
                    // Try to turn LCC exception into model exception:
                    if (httpRequestHelper != null) {
                        httpRequestHelper.checkLccError(lccException, token, false);
                    }
                    // Handle authorization errors:
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == lccException.getStatusCode()) {
                        // After the refresh, control falls through to the retry wait. An
                        // AuthNotReadyException from here ends the call.
                        ensureAuthenticated();
                        // Handle 403/2903 errors:
                    } else
                        if (HttpURLConnection.HTTP_FORBIDDEN == lccException.getStatusCode()
                                && lccException.getObject() != null && lccException.getObject() instanceof Errors
                                && ((Errors) lccException.getObject()).getErrorList() != null
                                && !((Errors) lccException.getObject()).getErrorList().isEmpty()
                                && ((Errors) lccException.getObject()).getErrorList().get(0) instanceof com.bridato.lcc.mm.model.Error
                                && ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject()).getErrorList().get(0)).getCode() != null
                                && 2903 == ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject()).getErrorList()
                                .get(0)).getCode().intValue()) {
                        log.warn("AbstractServerMessageStore", "Received 403/2903");
                        throw new NotEnoughSpaceException(
                                ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject()).getErrorList()
                                        .get(0)).getMessage());
                        // Check for retry status:
                    } else if (5 == lccException.getStatusCode() / 100
                            || 408 == lccException.getStatusCode()
                            || (400 == lccException.getStatusCode()
                            && lccException.getObject() != null
                            && lccException.getObject() instanceof Errors
                            && ((Errors) lccException.getObject()).getErrorList() != null
                            && !((Errors) lccException.getObject()).getErrorList().isEmpty()
                            && ((Errors) lccException.getObject()).getErrorList().get(0) instanceof com.bridato.lcc.mm.model.Error
                            && ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject()).getErrorList().get(0)).getCode() != null
                            && 2950 == ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject()).getErrorList().get(0)).getCode().intValue())) {
                        // Retry-After is read as whole seconds. A non-numeric value, such as an
                        // HTTP date, is ignored and the backoff delay is used. With several such
                        // headers, the last parsable one wins.
                        for (KeyValuePair headerLine : lccException.getHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(headerLine.getKey())) {
                                log.info("AbstractServerMessageStore", "Retry-After = %s",
                                        headerLine.getValue());
                                // Try to convert the value to integer:
                                try {
                                    waitTime = Integer.parseInt(headerLine.getValue());
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        // Accept all other response as a failure to be reported back:
                    } else {
                        log.warn("AbstractServerMessageStore",
                                "Not retrying request (Not a 5xx or 408 or 400/2950 response)");
                        throw callback.error;
                    }
                } else {
                    log.verboseWithThrowable("AbstractServerMessageStore",
                            "Got a non LCC exception",
                            callback.error);
                    // Non-LCC errors other than the two kinds below fall through and are retried.
                    if (callback.error instanceof InterruptedException) {
                        log.warn("AbstractServerMessageStore", "InterruptedException received, stopping");
                        throw callback.error;
                    }
                    if (callback.error instanceof IllegalArgumentException) {
                        log.verboseWithThrowable("AbstractServerMessageStore",
                                "IllegalArgumentException received, stopping",
                                callback.error);
                        throw callback.error;
                    }
                }
                if (attempt == maxAttempts - 1) {
                    // We reached max number of attempts. Throwing the last exception.
                    log.warn("AbstractServerMessageStore", "Not retrying request (Reached max number of attempts)");
                    throw callback.error;
                }
                // Stop retrying if the wait is interrupted.
                try {
                    // Call pause before retrying:
                    if (pause != null) {
                        // The listener runs before every retry wait, never before the first
                        // attempt.
                        pause.onPause();
                    }
                    // Wait:
                    if (waitTime != 0) {
                        log.info("AbstractServerMessageStore", "Retrying in %d seconds...", waitTime);
                        // waitTime holds seconds from Retry-After, converted here to milliseconds;
                        // 30 gives a 30000 ms sleep.
                        com.minonia.mockable.java.lang.ThreadUtils.sleep(waitTime * 1000);
                    } else {
                        log.info("AbstractServerMessageStore", "Retrying in %d milliseconds...", retryAfter);
                        com.minonia.mockable.java.lang.ThreadUtils.sleep(retryAfter);
                    }
                    retryAfter *= 2;
                } catch (InterruptedException e) {
                    log.warn("AbstractServerMessageStore", "InterruptedException received, stopping");
                    // An interrupted wait abandons the remaining attempts and ends in the
                    // IllegalStateException below.
                    break;
                }
            } else {
                // Neither a response nor an error:
                break;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Copies the current user id and short-lived token into the shared factory; executeWithRetry
     * calls it before each attempt. As a field initializer it is set before the constructor body
     * runs.
     */
    private CredentialsUpdater credentialsUpdater = new CredentialsUpdater() {
        @Override
        public final void update() {
            // Update user id:
            messageOperationFactory.setUserUid(authenticationManager.getDvUserId());
            // Update token:
            messageOperationFactory.setAuthToken(authenticationManager.getShortLivedToken());
        }
    };

    protected interface CredentialsUpdater {
        void update();
    }

    /**
     * Records the outcome of an operation run. executeWithRetry checks response before error, so a
     * run that set both counts as a success. One instance is reused across all attempts of a call,
     * and its fields are not cleared between them.
     */
    public static class MessageLCCCallback
            implements LCCCallback {
        public Throwable error;
        public LCCResponse response;

        @Override
        public final void onError(Throwable throwable) {
            error = throwable;
        }

        @Override
        public final void onResponse(LCCResponse lccResponse) {
            response = lccResponse;
        }
    }

    /**
     * Requests an auth token and throws AuthNotReadyException unless a token comes back and both
     * the user id and the short-lived token are then present. A ModelException from the request is
     * printed and treated as no token.
     */
    private void ensureAuthenticated() throws AuthNotReadyException {
        SnsAuthToken token = null;
        try {
            token = authenticationManager.getAuthToken();
        } catch (ModelException e) {
            e.printStackTrace();
        }
        if (token != null && !isCredentialsMissing()) return;
        throw new AuthNotReadyException(
                "Authentication is not ready. Possibly " + "showing login UI.");
    }

    /**
     * True when either the user id or the short-lived token is empty by TextUtils.isEmpty.
     */
    private boolean isCredentialsMissing() {
        String dvUserId = authenticationManager.getDvUserId();
        String token = authenticationManager.getShortLivedToken();
        boolean blankDvUserId = TextUtils.isEmpty(dvUserId);
        boolean blankToken = TextUtils.isEmpty(token);
        return blankDvUserId || blankToken;
    }
}
