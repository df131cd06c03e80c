/*
 * Mutable holder for the last user action on the terms header, saved and reloaded by StateDao.
 */
package com.bridato.syncdrive.android.model.analytics.termsandconditions.header;

class State {
    private String userAction;

    public final String getUserAction() {
        return userAction;
    }

    public final void setUserAction(String userAction) {
        this.userAction = userAction;
    }
}
