/*
 * Tracks whether the user has accepted the terms of service and whether an updated version is
 * pending, reading account attributes and preferences through NabUtil. Accepting marks the
 * attributes locally, then downloads a page whose address comes from the config manager. When that
 * download succeeds, version and date text are scraped from the page and sent in a service call.
 * Registered listeners hear when the pending-update flag flips, through an account-properties
 * observable that is subscribed only while at least one listener exists.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.support.annotation.NonNull;

import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Attributes;
import com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.AccountPropertiesChangedListener;
import com.bridato.syncdrive.android.model.nab.utils.AccountPropertiesObservable;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.URLDownloaderTask;
import com.bridato.syncdrive.android.ui.nab.EmptyNabResultHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TermsOfServicesManager implements URLDownloaderTask.OnDownloadCompleteListener, com.minonia.android.tos.TermsOfServicesManager {

	private static final String LOG_TAG = "TOSAcceptManager";

    NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory;
	ApiConfigManager apiConfigManager;
    LooperUtils looperUtils;
    NabUtil nabUtil;
    Log log;
    TermsAndServicesHeaderAnalytics analytics;
    /**
     * Created once in the constructor; accountPropertiesObserver is attached to it only while the
     * listener set is non-empty.
     */
    AccountPropertiesObservable accountPropertiesObservable;

    @Inject
    public TermsOfServicesManager(NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory, ApiConfigManager apiConfigManager, NabUtil nabUtil, LooperUtils looperUtils, Log log,
            TermsAndServicesHeaderAnalytics analytics) {
        this.nabSyncServiceHandlerFactory = nabSyncServiceHandlerFactory;
        this.apiConfigManager = apiConfigManager;
        this.looperUtils = looperUtils;
        this.nabUtil = nabUtil;
        this.log = log;
        this.analytics = analytics;
        accountPropertiesObservable = nabUtil.newAccountPropertiesObservable();
    }

	/**
	 * Does nothing unless an update is flagged; otherwise it records the analytics event, accepts,
	 * and clears the banner-viewed preference so isTosBannerViewed returns false again.
	 */
	@Override
	public void acceptTOSUpdate() {
		if (hasTOSUpdate()) {
		    analytics.recordIgnored();
			mandatoryAcceptTOS();
			resetTosBannerViewedState();
		}
	}

	/**
	 * The local acceptance is saved before the download starts, so it stays even if the download
	 * fails and onFailure only logs a warning.
	 */
	@Override
	public void mandatoryAcceptTOS() {
		saveTOSAccepted();
		getUrlDownloaderTask().execute();
	}

	private void resetTosBannerViewedState() {
		nabUtil.getNabPreferences().edit().putBoolean("passive_tos_update_viewed", false).apply();
	}

    /**
     * Does nothing when there are no account properties or they have no attributes; otherwise sets
     * the mode to the string "true" and saves the whole properties object.
     */
    public void saveTOSAccepted() {
        AccountProperties userProps = nabUtil.getAccountProperties();
        if (userProps != null) {
            Attributes attributes = userProps.getAttributes();
            if (attributes != null) {
                attributes.setMode("true");
                nabUtil.saveAccountProperties(userProps);
            }
        }
    }

    /**
     * A new task is built on each call with this manager as its listener, so the outcome returns
     * to onSuccess or onFailure.
     */
    @NonNull
    protected URLDownloaderTask getUrlDownloaderTask() {
        return new URLDownloaderTask(log, looperUtils, apiConfigManager.getConfigStringK(), this);
    }

    /**
     * The type and accepted entries are always present; version and date are added only when both
     * words occur past index 0. Each value runs from the word up to the next '<', so "<b>Version
     * 2</b><i>Updated X</i>" yields "Version 2" and "Updated X". A word with no '<' after it makes
     * indexOf return -1 and substring throw.
     */
    protected Map<String, Object> extractTOSUpdateParamsFromWebPage(String s) {
	    Map<String, Object> params = new HashMap<>(4);
        params.put("type", "termsandconditions");
        params.put("termsandconditionsaccepted", true);
		int idx0 = s.indexOf("Version");
		int idx1 = s.indexOf("Updated");

		if (idx0 > 0 && idx1 > 0) {
			int idx2 = s.indexOf('<', idx0);
			int idx3 = s.indexOf('<', idx1);
            params.put("termsandconditionsversion", s.substring(idx0, idx2));
            params.put("termsandconditionsdate", s.substring(idx1, idx3));
		}
		return params;
	}

	/**
	 * Returns null unless both date and version are stored; the version is read only once a date
	 * is found, and the result then carries the same four keys as the page scraper's.
	 */
	public Map<String, Object> getTOSUpdateParamsFromNabPreferences() {
        Map<String, Object> result = null;
        Map<String, Object> params = new HashMap<>(4);
        params.put("type", "termsandconditions");
        params.put("termsandconditionsaccepted", true);

        String date = nabUtil.getNabPreferences().getString("termsandconditionsdate", null);
        if (date != null) {
            params.put("termsandconditionsdate", date);
            String version = nabUtil.getNabPreferences().getString("termsandconditionsversion", null);
            if (version != null) {
                params.put("termsandconditionsversion", version);
                result = params;
            }
        }

        return result;
	}

    /**
     * A service call is made whatever the page holds; if no version and date were found it carries
     * only the type and accepted entries.
     */
    @Override
    public void onSuccess(String url, String result) {       
        Map<String, Object> requestParams = extractTOSUpdateParamsFromWebPage(result);
        makeTOSUpdateServiceCall(requestParams);
    }

    private void makeTOSUpdateServiceCall(Map<String, Object> requestParams) {
        nabSyncServiceHandlerFactory.create(new EmptyNabResultHandler()).makeServiceCall(22, requestParams);
    }

    @Override
    public void onFailure(String url, Exception e) {
        log.warn(LOG_TAG, "URLDownloaderTask.onFailure: failed to download URL (%s) -- %s", url, e.getMessage());
    }

    @Override
    public void tosBannerDisplayed() {
        nabUtil.getNabPreferences().edit().putBoolean("passive_tos_update_viewed", true).apply();
    }

    /**
     * Missing attributes count as accepted, whereas hasTOSUpdate treats them as no update.
     */
    @Override
    public boolean isTOSAccepted() {
        Attributes attributes = nabUtil.getAttributes();
        return attributes == null || attributes.isAccepted( );
    }

    @Override
    public boolean hasTOSUpdate() {
        Attributes attributes = nabUtil.getAttributes();
        return attributes != null && attributes.isShowUpdatedTc();
    }

    /**
     * Returns the label text after its first space, e.g. "Updated X" gives "X"; null when there
     * are no attributes, no label or no space.
     */
    public String getTOSUpdateDate() {        
        Attributes attributes = nabUtil.getAttributes();
        String result = null;
        if (attributes != null && attributes.label != null){
            final int idx0 = attributes.label.indexOf(' ');
            if (-1 != idx0) {
                result = attributes.label.substring(idx0 + 1);
            }
        }       
        return result;
    }

    @Override
	public boolean isTosBannerViewed() {
		return nabUtil.getNabPreferences().getBoolean("passive_tos_update_viewed", false);
    }

    /**
     * Entries compare by listener alone, so each listener appears at most once and a freshly built
     * entry finds the stored one whatever its flag.
     */
    Set<TosUpdateListenerEntry> termsOfServicesUpdateListeners = new HashSet<>();

    @Override
    public void addTermsOfServicesUpdateListener(TermsOfServicesUpdateListener termsOfServicesUpdateListener) {
        // The observer is subscribed only when this add grows the set from empty to one; re-adding
        // a present listener keeps the old entry and its flag.
        if (termsOfServicesUpdateListeners.add(newTosUpdateListenerEntry(termsOfServicesUpdateListener)) && (1 == termsOfServicesUpdateListeners.size())) {
            accountPropertiesObservable.addListener(accountPropertiesObserver);
        }
    }

    @Override
    public void removeTermsOfServicesUpdateListener(TermsOfServicesUpdateListener termsOfServicesUpdateListener) {
        // The observer is unsubscribed only when this removal empties the set; removing an unknown
        // listener changes nothing.
        if (termsOfServicesUpdateListeners.remove(newTosUpdateListenerEntry(termsOfServicesUpdateListener)) && termsOfServicesUpdateListeners.isEmpty()) {
            accountPropertiesObservable.removeListener(accountPropertiesObserver);
        }
    }

    private TosUpdateListenerEntry newTosUpdateListenerEntry(TermsOfServicesUpdateListener termsOfServicesUpdateListener) {
        // Snapshots the current update state, so the listener is first called only after that
        // state changes.
        return new TosUpdateListenerEntry(termsOfServicesUpdateListener, hasTOSUpdate());
    }

    /**
     * Compares each entry's stored flag with the current hasTOSUpdate, stores the new value and
     * calls the listener only when they differ.
     */
    AccountPropertiesChangedListener accountPropertiesObserver = new AccountPropertiesChangedListener() {
        @Override
        public void onAccountPropertiesChanged() {
            boolean hadTosUpdate;
            boolean hasTosUpdate = hasTOSUpdate();
            for (TosUpdateListenerEntry entry : termsOfServicesUpdateListeners) {
                hadTosUpdate = entry.hasTosUpdate;
                if (hadTosUpdate != hasTosUpdate) {
                    entry.hasTosUpdate = hasTosUpdate;
                    entry.listener.onTermsOfServicesUpdate();
                }
            }
        }
    };

    private static class TosUpdateListenerEntry {

        private final TermsOfServicesUpdateListener listener;
        boolean hasTosUpdate;

        public TosUpdateListenerEntry(TermsOfServicesUpdateListener termsOfServicesUpdateListener, boolean hasTosUpdate) {
            listener = termsOfServicesUpdateListener;
            this.hasTosUpdate = hasTosUpdate;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o == null) {
                result = false;
            } else {
                // Matches another entry through its listener, or a bare
                // TermsOfServicesUpdateListener directly; any other object is compared as null.
                TermsOfServicesUpdateListener other = (getClass() == o.getClass()) ? ((TosUpdateListenerEntry) o).listener : o instanceof TermsOfServicesUpdateListener ? (TermsOfServicesUpdateListener) o
                        : null;
                result = listener.equals(other);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    };

}
