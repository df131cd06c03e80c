/*
 * Extends the base server message store with attachment transfer through a storage operation
 * factory and a cancel check during iteration. An upload first totals the sizes of local
 * attachment files and compares the sum with free space from the usage manager. It then uploads
 * each file, swaps the attachment's local path for the returned content token, deletes the local
 * file, and passes the rewritten messages to the base upload. A download fetches each content
 * token into a uniquely named file under the server folder and points the attachment at that path.
 * Both transfers run through executeWithRetry with a shared credentials updater.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.osg.DownloadOperation;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.osg.UploadOperation;
import com.bridato.lcc.osg.model.Content;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestorePauseHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServerMessageStoreImpl extends AbstractServerMessageStore {

    private final String serverPath;

    private final UsageManager usageManager;

    private final OSGOperationFactory osgOperationFactory;

    /**
     * Handed to every executeWithRetry call. update() copies the dv user id into the factory's
     * device uid and the short-lived token into its user uid.
     */
    private CredentialsUpdater credentialsUpdater = new CredentialsUpdater() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void update() {
            osgOperationFactory.setDeviceUid(authenticationManager.getDvUserId());
            osgOperationFactory.setUserUid(authenticationManager.getShortLivedToken());
        }
    };

    @Inject
    public ServerMessageStoreImpl(AuthenticationManager authenticationManager,
                                 ThreadUtils threadUtils, Network network,
                                 BatteryState batteryState, Log log,
                                 MMOperationFactory messageOperationFactory,
                                 OSGOperationFactory storageOperationFactory,
                                 DataStorage dataStorage, ApiConfigManager configManager,
                                 UsageManager usageManager, HttpRequestHelper httpHelper,
                                 TextUtils textUtils) {
        super(authenticationManager, threadUtils, network, batteryState, log,
                messageOperationFactory, configManager, httpHelper, textUtils);

        osgOperationFactory = storageOperationFactory;
        serverPath = dataStorage.getBasePath() + "/mms/server";
        this.usageManager = usageManager;
        // The folder is created at construction because download targets are built directly under
        // it. The result of mkdirs is ignored.
        new File(serverPath).mkdirs();
    }

    @Override
    public final String[] uploadAttachments(final List<Message> messages, final PauseListener pauseListener, final boolean test, final String guid)
            throws MessageException {

        // Only attachments whose content token names an existing local file count toward the
        // total. For example, files of 300 and 700 bytes need 1000 bytes.
        long requiredSpace = 0L;
        for (Message m : messages) {
            for (Attachment attach : (Vector<Attachment>) m.getAttachments()) {
                String path = attach.getContentToken();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        requiredSpace += file.length();
                    }
                }
            }
        }

        // The usage lookup is skipped when no local file exists. With limit 5000 and used 4500,
        // 500 bytes are free, so 1000 required bytes raise NotEnoughSpaceException before any
        // upload starts.
        if (0L < requiredSpace) {
            try {
                Usage usage = usageManager.getUsage(true, null);
                if (requiredSpace > usage.getLimit() - usage.getUsed()) {
                    throw new NotEnoughSpaceException();
                }
            } catch (ModelException e) {
                throw new MessageException(e);
            }
        }

        // An explicit iterator is used so that failed messages can be removed from the list
        // mid-loop without a ConcurrentModificationException. The removal changes the caller's
        // list.
        for (Iterator<Message> itMes = messages.iterator(); itMes.hasNext();) {
            Message m = itMes.next();
            for (Attachment attach : (Vector<Attachment>) m.getAttachments()) {
                String path = attach.getContentToken();
                // Attachments with a null token are not uploaded and keep their fields.
                if (path != null) {
                    MessageLCCCallback callback = new MessageLCCCallback();
                    UploadOperation operation = osgOperationFactory.upload(path, attach.getContentType(), true, buildTxParams(guid), callback);
                    try {
                        LCCResponse response = executeWithRetry(callback, operation, credentialsUpdater, pauseListener, null, test, true, null);
                        // A null response raises MessageException, which the catch below treats as
                        // a non-fatal failure.
                        if (response == null) {
                            throw new MessageException();
                        }
                        // Token, type and size are replaced only when the result is a Content.
                        // Otherwise the local path stays as the token.
                        if (response.getResult() instanceof Content) {
                            Content content = (Content) response.getResult();
                            attach.setContentToken(content.getContentToken());
                            attach.setContentType(content.getContentType());
                            attach.setSize(content.getSize());
                        }
                    } catch (Throwable e) {
                        // Fatal conditions abort the upload; any other failure drops the message
                        if (e instanceof NotEnoughSpaceException || e instanceof NetworkNotAllowedException
                                || e instanceof BatteryException || e instanceof IllegalStateException
                                || e instanceof AuthNotReadyException) {
                            // These failure types abort the whole upload, so no later message is
                            // tried and the base upload is never reached.
                            throw new MessageException(e);
                        }
                        // Any other failure drops the message. Breaking out of its attachment loop
                        // leaves its remaining attachments untried.
                        itMes.remove();
                        break;
                    } finally {
                        // Runs on success, failure and abort alike, so the local copy of this
                        // attachment is always removed.
                        final File attachToFile = new File(path);
                        attachToFile.delete();
                    }
                }
            }
        }
        // The base class receives only the surviving messages, with their tokens rewritten.
        return super.uploadAttachments(messages, pauseListener, test, guid);
    }

    @Override
    public final boolean downloadAttachments(final Message message, final CancelHandler cancelHandler, final PauseListener pauseListener, final boolean test, final String guid, final RestorePauseHandler restorePauseHandler)
            throws MessageException {
        for (Attachment attach : (Vector<Attachment>) message.getAttachments()) {
            // Cancellation is checked before each attachment. Attachments already downloaded keep
            // their new local paths when false is returned.
            if (cancelHandler != null && cancelHandler.isCancelled()) {
                return false;
            }
            if (attach.getContentToken() != null) {
                // A random UUID gives each download its own file under the server folder, so
                // attachments never overwrite each other.
                String attachToUid = UUID.randomUUID().toString();
                String attachToFile = serverPath + "/server_" + attachToUid;
                MessageLCCCallback callback = new MessageLCCCallback();
                DownloadOperation operation = osgOperationFactory.download(attach.getContentToken(), attachToFile, buildTxParams(guid), callback);
                try {
                    // Unlike upload, no pause listener is passed. Instead the target file and the
                    // restore pause handler go to the retry loop.
                    LCCResponse response = executeWithRetry(callback, operation, credentialsUpdater, null, attachToFile, test, true, restorePauseHandler);
                    if (response == null) {
                        throw new MessageException();
                    }
                    // On success the token becomes the local file path, the reverse of the swap
                    // done on upload.
                    attach.setContentToken(attachToFile);
                } catch (Throwable e) {
                    if (e instanceof NotEnoughSpaceException || e instanceof NetworkNotAllowedException
                            || e instanceof BatteryException || e instanceof IllegalStateException
                            || e instanceof AuthNotReadyException) {
                        throw new MessageException(e);
                    }
                    // Any other failure, including a null response, becomes OSGDownloadException
                    // and stops the rest of the message.
                    throw new OSGDownloadException(e);
                }
            }
        }
        // Reached when no cancellation was seen, including for a message without attachments.
        return true;
    }

    @Override
    public final MessageIterator openIterator(PauseListener pauseListener, boolean test, Date date, List<MessageType> types, String guid, RestorePauseHandler restorePauseHandler, RestoreOrder order)
            throws MessageException {
        // Wraps the base iterator; hasNext passes straight through to it.
        final MessageIterator delegate = super.openIterator(pauseListener, test, date, types, guid, restorePauseHandler, order);
        return new MessageIterator() {
            @Override
            public final boolean hasNext() throws MessageException {
                return delegate.hasNext();
            }

            @Override
            public final Message next(final CancelHandler cancelHandler) throws MessageException {
                // A cancelled handler throws the unchecked CancellationException before the base
                // iterator fetches anything.
                if (cancelHandler != null && cancelHandler.isCancelled()) {
                    throw new CancellationException();
                }
                return delegate.next(cancelHandler);
            }
        };
    }
}
