/*
 * Mutable holder for an account's configuration strings and flags. debug and verbose are
 * primitives, so they default to false. enabled is a Boolean, so it stays null until set, which
 * keeps "not set" apart from false. getSupportedAccountTypes is a second reader of serverUrl, so
 * the two getters always return the same value.
 */
package com.torsavio.android.wsgModel.accountProperties;

public class Config {

    private String domain;

    private String region;

    private String version;

    private String locale;

    /**
     * setServerUrl also changes what getSupportedAccountTypes returns.
     */
    private String serverUrl;

    /**
     * getEnabled returns null until setEnabled is called. Unboxing that null into a boolean throws
     * NullPointerException.
     */
    private Boolean enabled;

    private boolean debug;

    private boolean verbose;

    public final String getVersion() {
        return version;
    }

    public final void setVersion(final String version) {
        this.version = version;
    }

    public final String getServerUrl() {
        return serverUrl;
    }

    public final void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public final Boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public final String getDomain() {
        return domain;
    }

    public final void setDomain(final String domain) {
        this.domain = domain;
    }

    public final String getRegion() {
        return region;
    }

    public final void setRegion(final String region) {
        this.region = region;
    }

    public final String getLocale() {
        return locale;
    }

    public final void setLocale(final String locale) {
        this.locale = locale;
    }

    public final boolean getDebug() {
        return debug;
    }

    public final void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public final boolean getVerbose() {
        return verbose;
    }

    public final void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }


    /**
     * The account types whose contacts are synced ("single.addressbook.source.types"), which the
     * parser stores as the server URL.
     */
    public final String getSupportedAccountTypes() {
        return serverUrl;
    }
}
