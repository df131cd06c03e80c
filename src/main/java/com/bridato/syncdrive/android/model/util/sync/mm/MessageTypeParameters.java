package com.bridato.syncdrive.android.model.util.sync.mm;

import javax.inject.Provider;

/**
 * What the message manager needs per message type: the handset's store, the store of the
 * client/server id pairs, and the page size of the server's import calls (the module hands a delete
 * page size too; no call pages its deletes).
 */
public class MessageTypeParameters {

    private final ClientMessageStore clientMessageStore;

    private final MessageStateStore messageStateStore;

    private final Provider<Integer> importPageSize;

    public MessageTypeParameters(ClientMessageStore clientMessageStore, MessageStateStore messageStateStore,
            Provider<Integer> deletePageSize, Provider<Integer> importPageSize) {
        this.clientMessageStore = clientMessageStore;
        this.messageStateStore = messageStateStore;
        this.importPageSize = importPageSize;
    }

    public final ClientMessageStore getClientMessageStore() {
        return clientMessageStore;
    }

    public final MessageStateStore getMessageStateStore() {
        return messageStateStore;
    }

    public final int getImportPageSize() {
        return importPageSize.get();
    }
}
