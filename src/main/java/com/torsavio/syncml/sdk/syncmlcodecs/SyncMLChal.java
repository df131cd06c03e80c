package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A challenge of a Status: the authentication type and format the server asks for and its next
 * nonce, which is the challenge's data.
 */
public class SyncMLChal extends SyncMLCommand {

    private String type;

    private String format;

    private String data;

    @Override
    public String getCommandName() {
        return "Chal";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final void setNextNonce(String nextNonce) {
        this.data = nextNonce;
    }
}
