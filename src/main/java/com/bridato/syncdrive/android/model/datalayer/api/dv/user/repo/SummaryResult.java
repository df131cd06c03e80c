/*
 * Mutable result holder with a name, count, token, cursor and marker, plus a single link and a
 * list of links. Every field except the list starts null or 0 and is filled through its setter.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.util.ArrayList;
import java.util.List;

public class SummaryResult {
    private int count;
    private String cursor;
    private Link link;
    /**
     * Starts as an empty list and has no setter, so getLinks never returns null. Callers fill it
     * through the returned reference, which is this same list.
     */
    private List<Link> links = new ArrayList<>();
    private String marker;
    private String name;
    private String token;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name2) {
        this.name = name2;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count2) {
        this.count = count2;
    }

    public final Link getLink() {
        return this.link;
    }

    public final List<Link> getLinks() {
        return this.links;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token2) {
        this.token = token2;
    }

    public final String getCursor() {
        return this.cursor;
    }

    public final void setCursor(String cursor2) {
        this.cursor = cursor2;
    }

    public final String getMarker() {
        return this.marker;
    }

    public final void setMarker(String marker2) {
        this.marker = marker2;
    }
}
