package com.torsavio.syncml.sdk.database;

/**
 * A content type a database syncs: its media type ("text/x-vcard"), its version and whether it
 * takes part in synchronization. Equal by type and version, so it can key a table.
 */
public class ContentType {

    private final String type;

    private final String version;

    private final boolean syncSupported;

    public ContentType(String type, String version, boolean syncSupported) {
        this.type = type;
        this.version = version;
        this.syncSupported = syncSupported;
    }

    public final String getType() {
        return type;
    }

    public final String getMediaType() {
        return type;
    }

    public final String getVersion() {
        return version;
    }

    public final boolean isSyncSupported() {
        return syncSupported;
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + (version == null ? 0 : version.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentType)) {
            return false;
        }
        ContentType other = (ContentType) obj;
        return (type == null ? other.type == null : type.equals(other.type))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public String toString() {
        return type + "/" + version;
    }

    public final String getMimeType() {
        return type;
    }
}
