package com.torsavio.syncml.sdk.core;

import android.content.Context;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.transport.NabRequest;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.SyncMLUtil;
import com.minonia.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The SyncML 1.2 client session. beginSync opens the session's databases and the codec; performSync
 * sends the initialization (the databases' Alerts, with the device information when asked for),
 * takes the server's Alerts, sends the device's changes in one Sync a database, stores the
 * server's changes and answers them with Status and Map, until the server's final message leaves
 * nothing to answer; finishSync commits the anchors and snapshots.
 * <p>
 * Result codes: 0 done, 1 cancelled, a SynchronizationException's own code (2 authentication,
 * 8 busy, 17 unauthorized ...), 3 transport, 19 server unavailable (503), 5 configuration,
 * 7 database, 6 any other failure.
 */
public class ClientCoreImpl implements ClientCore {

    private static final String LOG_TAG = "ClientCoreImpl";

    /**
     * At most this many messages go out in one session (initialization retries included).
     */
    private static final int MAX_MESSAGES = 50;

    /**
     * A step of the session that runs to its end or throws.
     */
    abstract static class AsynchronousCallback {

        AsynchronousCallback(byte kind) {
        }

        public abstract void execute() throws Exception;
    }

    private final Configuration configuration;
    private final SyncSettings settings;
    private final Log log;
    private final boolean tablet;
    private final Context context;

    private ProgressListener listener;
    private SyncResult syncResult;
    private SessionState sessionState;
    private ProtocolCodec codec;
    private NabTransport transport;
    private DeviceInformation deviceInfo;
    private String sessionId;
    private String accountName;
    private int messages;

    /** Status and Map commands that answer the server's last message. */
    private final List<SyncMLCommand> pending = new ArrayList<>();
    /** Map items a database owes the server (server id to local id of what it added). */
    private final Hashtable<String, SyncMLMap> maps = new Hashtable<>();

    public ClientCoreImpl(Configuration configuration, SyncSettings settings, Log log, boolean tablet, Context context) {
        this.configuration = configuration;
        this.settings = settings;
        this.log = log;
        this.tablet = tablet;
        this.context = context;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public SyncResult sync(String accountName) {
        this.accountName = accountName;
        syncResult = new SyncResult();
        try {
            new SyncStepsCallback(this).execute();
            syncResult.setStatusAndException(0, null);
        } catch (OperationCancelledException e) {
            syncResult.setStatusAndException(1, e);
        } catch (SynchronizationException e) {
            syncResult.setStatusAndException(e.getErrorCode(), e);
        } catch (HttpException e) {
            syncResult.setStatusAndException(503 == e.getStatusCode() ? 19 : 3, e);
        } catch (TransportException e) {
            syncResult.setStatusAndException(3, e);
        } catch (ConfigurationException e) {
            syncResult.setStatusAndException(5, e);
        } catch (DatabaseException e) {
            syncResult.setStatusAndException(7, e);
        } catch (F1Exception e) {
            syncResult.setStatusAndException(6, e);
        } catch (Exception e) {
            syncResult.setStatusAndException(6, new F1Exception(e.toString(), e));
        } finally {
            if (sessionState != null) {
                sessionState.closeDatabases();
            }
            syncResult.setDone(true);
        }
        if (0 != syncResult.getStatus()) {
            log.warn(LOG_TAG, "sync of %s failed with %d: %s", accountName, syncResult.getStatus(),
                    syncResult.getException());
        }
        return syncResult;
    }

    /**
     * Opens the session: its state and databases, the codec of the configured encoding and the
     * transport.
     */
    final void beginSync() throws Exception {
        messages = 0;
        pending.clear();
        maps.clear();
        sessionId = SessionState.generateId();
        // The session's databases are opened for the account being synchronized.
        sessionState = new SessionState(settings, configuration, log, accountName, context, syncResult);
        deviceInfo = configuration.getDeviceInfo();
        transport = configuration.getTransport();
        codec = configuration.getProtocolCodecFactory().createCodec(settings.getContentType(), settings.getVersion());
        if (codec == null || transport == null) {
            throw new ConfigurationException("no codec or transport for " + settings.getContentType());
        }
        sessionState.prepareDatabases();
        NabRequest request = sessionState.getNabRequest();
        request.setContentType(settings.getContentType());
        progress(5);
    }

    /**
     * The message exchange: initialization, the device's changes, then answers until the server
     * has nothing more to say.
     */
    final void performSync() throws Exception {
        SyncMLDocument response = initialize();
        progress(20);

        SyncMLDocument message = newMessage(response);
        addLocalChanges(message.getBody());
        message.getBody().setFinal(true);
        response = exchange(message);
        progress(60);

        // Answer the server until its final message needs no answer.
        while (!(response.getBody().isFinal() && pending.isEmpty() && maps.isEmpty())) {
            message = newMessage(response);
            for (SyncMLMap map : maps.values()) {
                map.setCommandId(sessionState.nextCommandNumber());
                message.getBody().addCommand(map);
            }
            maps.clear();
            message.getBody().setFinal(true);
            response = exchange(message);
        }
        progress(90);
    }

    /**
     * Ends the session: the databases' anchors and snapshots are kept for the next (fast) sync.
     */
    final void finishSync() throws OperationCancelledException {
        sessionState.requestFlush();
        sessionState.markFinished();
        progress(100);
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Sends the databases' Alerts until the server accepts the credentials; a challenge of another
     * authentication type is answered once more with those credentials.
     */
    private SyncMLDocument initialize() throws Exception {
        for (int attempt = 0; ; attempt++) {
            SyncMLDocument message = newMessage(null);
            SyncMLBody body = message.getBody();
            Enumeration databases = sessionState.getDatabases();
            while (databases.hasMoreElements()) {
                SyncDatabase db = (SyncDatabase) databases.nextElement();
                SyncMLAlert alert = new SyncMLAlert();
                alert.setCommandId(sessionState.nextCommandNumber());
                alert.setData(Integer.toString(db.getSyncMode()));
                alert.setTargetUri(db.getRemoteUri());
                alert.setSourceUri(db.getUri());
                alert.setLastAnchor(db.getAnchor());
                alert.setNextAnchor(db.getNextAnchor());
                body.addCommand(alert);
            }
            if (settings.isDevInfoForced()) {
                body.addCommand(SyncMLUtil.createResult(null, sessionState, deviceInfo, null));
            }
            body.setFinal(true);
            SyncMLDocument response = exchange(message);
            if (sessionState.isServerAccepted()) {
                return response;
            }
            if (attempt > 0) {
                throw new SynchronizationException("credentials not accepted", 2);
            }
            // The next message carries the credentials the challenge asked for.
            pending.clear();
        }
    }

    /**
     * A message with the header for this session and, for an answer, the Status of the server's
     * header and the commands that answer the server's last message.
     */
    private SyncMLDocument newMessage(SyncMLDocument answered) {
        SyncMLDocument message = new SyncMLDocument();
        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId(sessionId);
        header.setMsgId(sessionState.nextMessageNumber());
        header.setTargetUri(sessionState.getNabRequest().getServerUrl());
        header.setSourceUri(deviceInfo.getDeviceId());
        header.setSourceName(settings.getUsername());
        header.setMetaVersion(Integer.toString(deviceInfo.getMaxMsgSize()));
        if (!sessionState.isServerAccepted()) {
            sessionState.addAuthentication(header);
        }
        message.setHeader(header);
        SyncMLBody body = new SyncMLBody();
        if (answered != null) {
            SyncMLHeader serverHeader = answered.getHeader();
            SyncMLStatus headerStatus = new SyncMLStatus();
            headerStatus.setCommandId(sessionState.nextCommandNumber());
            headerStatus.setMsgRef(Integer.parseInt(serverHeader.getMsgId()));
            headerStatus.setCommandRef(0);
            headerStatus.setCommand("SyncHdr");
            headerStatus.setTargetRef(serverHeader.getTargetUri());
            headerStatus.setSourceRef(serverHeader.getSourceUri());
            headerStatus.setData("200");
            body.addCommand(headerStatus);
            for (SyncMLCommand command : pending) {
                command.setCommandId(sessionState.nextCommandNumber());
                body.addCommand(command);
            }
            pending.clear();
        }
        message.setBody(body);
        return message;
    }

    /**
     * One Sync a database with the records it has to send (all of them in a slow sync, the
     * changed ones otherwise).
     */
    private void addLocalChanges(SyncMLBody body) throws Exception {
        Enumeration databases = sessionState.getDatabases();
        while (databases.hasMoreElements()) {
            SyncDatabase db = (SyncDatabase) databases.nextElement();
            SyncMLSync sync = new SyncMLSync();
            sync.setCommandId(sessionState.nextCommandNumber());
            sync.setTargetUri(db.getRemoteUri());
            sync.setSourceUri(db.getUri());
            int sent = 0;
            while (db.hasNextRecord()) {
                AggregatedDBItem record = db.nextRecord();
                int type = record != null ? record.modification() : 0;
                if (type < 1 || type > 3) {
                    continue;
                }
                SyncMLModificationCommand command = SyncMLUtil.createModificationCommand(sessionState, type);
                command.addItem(SyncMLUtil.createItem(type, record));
                sync.addCommand(command);
                sent++;
                if (listener != null) {
                    listener.onItemProgress(db.getName(), sent, 0, 0, 0, 0);
                }
            }
            body.addCommand(sync);
        }
    }

    /**
     * Sends a message and takes in the answer: the header status, the statuses of what was sent,
     * and the server's Alerts, Gets and Syncs, whose answers wait in pending for the next message.
     */
    private SyncMLDocument exchange(SyncMLDocument message) throws Exception {
        if (++messages > MAX_MESSAGES) {
            throw new SynchronizationException("too many messages in one session", 6);
        }
        progress(-1);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        codec.encode(message, buffer, false);
        NabRequest request = sessionState.getNabRequest();
        InputStream in = transport.syncPost(request, buffer);
        SyncMLDocument response = codec.decode(in);
        SyncMLHeader header = response.getHeader();
        SyncMLStatus headerStatus = response.getBody().getStatus();
        if (headerStatus == null) {
            throw new SynchronizationException("no status for the header", 6);
        }
        sessionState.checkHeaderStatus(header, headerStatus);
        if (header.getRespUri() != null && !header.getRespUri().isEmpty()) {
            request.setUrl(header.getRespUri());
            syncResult.setSyncBoxUrl(header.getRespUri());
        }
        if (!sessionState.isServerAccepted()) {
            return response;
        }
        int serverMsgId = Integer.parseInt(header.getMsgId());
        for (SyncMLCommand command : response.getBody().getCommands()) {
            if (command instanceof SyncMLStatus) {
                takeStatus((SyncMLStatus) command);
            } else if (command instanceof SyncMLAlert) {
                takeAlert((SyncMLAlert) command, serverMsgId);
            } else if (command instanceof SyncMLGet) {
                pending.add(status(command, serverMsgId, "200", null, null));
                SyncMLCommand result = SyncMLUtil.createResult(command, sessionState, deviceInfo, response);
                pending.add(result);
            } else if (command instanceof SyncMLSync) {
                takeSync((SyncMLSync) command, serverMsgId);
            }
        }
        return response;
    }

    private void takeStatus(SyncMLStatus status) throws DatabaseException {
        String cmd = status.getCmd();
        if ("Alert".equals(cmd)) {
            sessionState.processAlertStatus(status);
        } else if ("Add".equals(cmd) || "Replace".equals(cmd) || "Delete".equals(cmd)) {
            SyncDatabase db = sessionState.getIteratedDatabase() != null
                    ? sessionState.getIteratedDatabase() : sessionState.getActiveDatabase();
            if (db != null) {
                db.saveStatusResult(status);
                if (tablet) {
                    // only a tablet's own contacts are its cloud contacts (the traverser's updateSnapshotForTablet)
                    db.updateStatusResult(status);
                }
            }
        }
    }

    /**
     * The server's Alert sets the database's sync mode; a refresh from the server first empties
     * the database.
     */
    private void takeAlert(SyncMLAlert alert, int serverMsgId) throws DatabaseException {
        sessionState.setActiveDatabase(alert.getTargetUri());
        SyncDatabase db = sessionState.getActiveDatabase();
        String code = "404";
        if (db != null && alert.getData() != null) {
            int mode = Integer.parseInt(alert.getData().trim());
            if (mode >= 200 && mode <= 205) {
                db.setSyncMode(mode);
                if (205 == mode) {
                    db.reset();
                }
                code = "200";
            }
        }
        SyncMLStatus answer = SyncMLUtil.createStatusAlert(alert, serverMsgId, 0);
        answer.setData(code);
        pending.add(answer);
    }

    /**
     * Stores the server's changes to a database and answers each with its Status; what the server
     * added gets a Map item from its id to the new local id.
     */
    private void takeSync(SyncMLSync sync, int serverMsgId) throws OperationCancelledException {
        sessionState.setActiveDatabase(sync.getTargetUri());
        SyncDatabase db = sessionState.getActiveDatabase();
        if (db == null) {
            pending.add(status(sync, serverMsgId, "404", sync.getTargetUri(), sync.getSourceUri()));
            return;
        }
        pending.add(status(sync, serverMsgId, "200", sync.getTargetUri(), sync.getSourceUri()));
        for (SyncMLCommand child : sync.getChildren()) {
            if (!(child instanceof SyncMLModificationCommand)) {
                continue;
            }
            List<SyncMLItem> items = new ArrayList<>();
            for (SyncMLCommand item : child.getChildren()) {
                items.add((SyncMLItem) item);
            }
            List<ModificationResult> results;
            if (child instanceof SyncMLAdd) {
                results = sessionState.processItemAdds(items);
            } else if (child instanceof SyncMLReplace) {
                results = sessionState.processItemReplaces(items);
            } else if (child instanceof SyncMLDelete) {
                results = sessionState.processItemDeletes(items);
            } else {
                results = new ArrayList<>();
            }
            for (int i = 0; i < items.size(); i++) {
                SyncMLItem item = items.get(i);
                ModificationResult result = i < results.size() ? results.get(i) : null;
                String code = result != null ? Integer.toString(result.getStatusCode()) : "510";
                pending.add(status(child, serverMsgId, code, item.getTargetUri(), item.getSourceUri()));
                if (child instanceof SyncMLAdd && result != null && result.isSuccess() && result.getRemoteId() != null) {
                    SyncMLMap map = maps.get(db.getUri());
                    if (map == null) {
                        map = new SyncMLMap();
                        map.setTarget(sync.getSourceUri());
                        map.setSource(sync.getTargetUri());
                        maps.put(db.getUri(), map);
                    }
                    SyncMLMapItem mapItem = new SyncMLMapItem();
                    mapItem.setTarget(item.getSourceUri());
                    mapItem.setSource(result.getRemoteId());
                    map.addItem(mapItem);
                }
            }
            if (listener != null) {
                listener.onItemProgress(db.getName(), 0, items.size(), 0, 0, 0);
            }
        }
    }

    private static SyncMLStatus status(SyncMLCommand command, int serverMsgId, String code, String targetRef,
            String sourceRef) {
        SyncMLStatus status = new SyncMLStatus();
        status.setMsgRef(serverMsgId);
        status.setCommandRef(command.getCommandId());
        status.setCommand(command.getCommandName());
        if (targetRef != null) {
            status.setTargetRef(targetRef);
        }
        if (sourceRef != null) {
            status.setSourceRef(sourceRef);
        }
        status.setData(code);
        return status;
    }

    /**
     * Tells the listener how far the session is (a negative value: a message goes out); the
     * listener cancels by throwing.
     */
    private void progress(int percent) throws OperationCancelledException {
        if (listener != null) {
            listener.onProgress(percent < 0 ? Math.min(95, 20 + messages * 10) : percent);
        }
    }
}
