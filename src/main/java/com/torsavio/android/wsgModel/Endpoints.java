/*
 * Bundles four string-to-string maps with a Status. Each setter stores the caller's HashMap itself
 * rather than a copy, so changes the caller makes later show through the getters. Every map getter
 * returns null until its setter is called.
 */
package com.torsavio.android.wsgModel;

import java.util.HashMap;

public class Endpoints {

    private Status status;

    /**
     * The four maps are independent and can each be null or empty on its own.
     */
    private HashMap<String, String> authEndpoints;

    private HashMap<String, String> syncEndpoints;

    private HashMap<String, String> calendarEndpoints;

    private HashMap<String, String> noteEndpoints;

    public final HashMap<String, String> getAuthEndpoints() {
        return authEndpoints;
    }

    public final void setAuthEndpoints(final HashMap<String, String> map) {
        authEndpoints = map;
    }

    public final HashMap<String, String> getCalendarEndpoints() {
        return calendarEndpoints;
    }

    public final void setCalendarEndpoints(final HashMap<String, String> calendarEndpoints) {
        this.calendarEndpoints = calendarEndpoints;
    }

    public final HashMap<String, String> getNoteEndpoints() {
        return noteEndpoints;
    }

    public final void setNoteEndpoints(final HashMap<String, String> noteEndpoints) {
        this.noteEndpoints = noteEndpoints;
    }

    public final void setStatus(final Status status) {
        this.status = status;
    }

    public final HashMap<String, String> getSyncEndpoints() {
        return syncEndpoints;
    }

    public final void setSyncEndpoints(final HashMap<String, String> syncMap) {
        syncEndpoints = syncMap;
    }
}
