package com.altarel.IMP.realtimes;

/**
 * A story composition failed in one of its engines: which component reported it, and the
 * error's what/extra codes as the media framework gave them.
 */
public class CompositionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String component;
    private final int what;
    private final long extra;

    public CompositionException(String component, int what, long extra) {
        super(component + " failed (what " + what + ", extra " + extra + ")");
        this.component = component;
        this.what = what;
        this.extra = extra;
    }

    public String getComponent() {
        return component;
    }

    public int getWhat() {
        return what;
    }

    public long getExtra() {
        return extra;
    }
}
