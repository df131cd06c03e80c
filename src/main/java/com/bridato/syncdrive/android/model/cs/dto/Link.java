package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

/**
 * A link the share service gives with a share or a resource: its relation and address.
 */
public class Link implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String rel;
    private final String href;

    public Link(String rel, String href) {
        this.rel = rel;
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }
}
