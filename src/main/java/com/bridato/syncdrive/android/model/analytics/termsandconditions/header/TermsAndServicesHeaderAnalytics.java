/*
 * Records how the user responded to the terms header. Clicking the link or dismissing only stores
 * the action through StateDao. recordIgnored reports the stored action as an analytics event and
 * then overwrites it with Ignored.
 */
package com.bridato.syncdrive.android.model.analytics.termsandconditions.header;

import android.text.TextUtils;

import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class TermsAndServicesHeaderAnalytics {

    private final Analytics analytics;
    private final StateDao stateDao;

    @Inject
    public TermsAndServicesHeaderAnalytics(Analytics analytics,
                                           StateDao stateDao) {
        this.analytics = analytics;
        this.stateDao = stateDao;
    }

    public final void recordLinkClicked() {
        stateDao.saveState(createState("Link Clicked"));
    }

    public final void recordDismissed() {
        stateDao.saveState(createState("Dismissed"));
    }

    public final void recordIgnored() {
        // The event reports the action stored before this call: a prior link click yields User
        // Action Link Clicked, and with nothing stored (null or empty) it reports Ignored.
        String previousAction = stateDao.loadState().getUserAction();
        if (TextUtils.isEmpty(previousAction)) previousAction = "Ignored";
        stateDao.saveState(createState("Ignored"));

        Map<String, String> properties = new HashMap<>();
        properties.put("User Action", previousAction);
        analytics.trackEventWithParams("Terms and Conditions Update", properties);
    }

    private static State createState(String userAction) {
        State state = new State();
        state.setUserAction(userAction);
        return state;
    }

}
