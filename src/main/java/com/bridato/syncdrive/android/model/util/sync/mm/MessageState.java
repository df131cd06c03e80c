package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Ties a message on the handset (its client id) to its copy on the server (its server id); either
 * may be null while the other side is not known yet.
 */
public class MessageState {

    private final String clientId;

    private final String serverId;

    public MessageState(String clientId, String serverId) {
        this.clientId = clientId;
        this.serverId = serverId;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getServerId() {
        return serverId;
    }
}
