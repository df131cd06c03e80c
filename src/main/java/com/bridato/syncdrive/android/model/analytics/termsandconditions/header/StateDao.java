/*
 * Persists a State's user action as one string in the injected analytics SharedPreferences, and
 * rebuilds a new State from that string on each load.
 */
package com.bridato.syncdrive.android.model.analytics.termsandconditions.header;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Named;

class StateDao {

    private final SharedPreferences preferences;

    @Inject
    public StateDao(@Named("analytics") SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public final State loadState() {
        State state = new State();
        // A missing key yields a null action, which TermsAndServicesHeaderAnalytics treats as
        // nothing recorded.
        state.setUserAction(preferences.getString("tos_header_user_action", null));
        return state;
    }

    public final void saveState(State state) {
        preferences.edit()
                .putString("tos_header_user_action", state.getUserAction())
                .apply();
    }

}
