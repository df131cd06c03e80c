/*
 * Turns share out-of-sync events into delayed notifications for registered listeners on the main
 * thread. handleShareUnsyncIfRequired turns a transient x-error-code header or a Not Found reason
 * phrase into an err_share_not_found ModelException; it and ShareTokenManager call scheduleUnsync,
 * which reposts UnsyncRunnable a second later, so a burst of calls yields one run carrying the
 * latest share uid. The runnable stores a timestamp preference and calls notifyListeners, which
 * works out the unViewed flag from listener levels and queries and then dispatches to live
 * listeners, skipping any whose own share uid matches.
 */
package com.bridato.syncdrive.android.model.share;

import android.os.Handler;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareUnsyncHandler {

    /**
     * Each scheduleUnsync restarts this wait. Example: calls at t=0 and t=600 ms give a single run
     * at about 1600 ms with the second call's uid.
     */
    private static final int DELAY_MSECS = 1000;
    private static final String TAG = "ShareUnsyncHandler";
	
	public interface ShareUnsyncListener {

		public enum ListenerLevel {
			ROOT, 
            OFFSPRING}

		/**
		 * @param shareUid
		 *            uid of share with inconsistent data
		 * @param data
		 *            extra data about current state of share status
		 */
        boolean onUnsync(String shareUid, ListenerStructData data);
		
		/**
		 * Called by ShareUnsyncHandler
		 * 
		 * @return current listener level
		 */
        ListenerLevel getLevel();

		/**
		 * Called by ShareUnsyncHandler
		 * 
		 * @return current share uid of the listener; a notification for
		 *         this same share is not dispatched to it
		 */
        String getShareUid();

		/**
		 * Called by ShareUnsyncHandler
		 * 
		 * @return current query name for filtering
		 */
        String getQueryName();
	}
	
	/**
	 * One shared instance is passed to every listener; its only state, unViewed, is rewritten on
	 * each notifyListeners, and toString prints false for the other four flags.
	 */
	public static class ListenerStructData {

		private boolean unViewed;

		public final boolean isUnViewed () {
			return unViewed;
		}
		
		@Override
		public String toString () {
			return String.format("ShareByMe {R: %b, O: %b}, " +
					"ShareByOthers {R: %b, O: %b}, unViewed: %b", false, false,
					false, false, unViewed);
		}
	}
	
	private final ListenerStructData listenerData = new ListenerStructData();
	private	final PreferencesEndPoint preferencesEndPoint;
	/**
	 * True from scheduleUnsync until the runnable consumes it; compareAndSet in run makes a run
	 * with nothing pending do nothing.
	 */
	private final AtomicBoolean scheduled = new AtomicBoolean(false);
	private final Handler handler;
	private final UnsyncRunnable unsyncRunnable = new UnsyncRunnable();
    /**
     * Set by scheduleUnsync and cleared at the end of notifyListeners.
     */
    private volatile Exception pendingException;
    private final Log log;
	/**
	 * Guarded by its own monitor. Weak references let a listener that was never removed be
	 * collected; cleared references are skipped during dispatch, not removed.
	 */
	private final List<WeakReference<ShareUnsyncListener>> listeners = 
			new ArrayList<WeakReference<ShareUnsyncListener>>();

    @Inject
    public ShareUnsyncHandler(Log log, PreferencesEndPoint preferencesEndPoint,
                         LooperUtils looperUtils) {
        this.log = log;
        this.preferencesEndPoint = preferencesEndPoint;
        // Posts to the main looper, so the runnable and every listener callback run on the main
        // thread.
        this.handler = new Handler(LooperUtils.getMainLooper());
    }
	
	/**
	 * A single instance is reused for every post, which lets removeCallbacks in scheduleUnsync
	 * cancel the earlier pending post.
	 */
	private class UnsyncRunnable implements Runnable {
        volatile String shareUid;

		@Override
		public void run() {
			// Synchronizes on itself, the same monitor scheduleUnsync holds, so a run never sees
			// shareUid and scheduled from different calls.
			synchronized (this) {
				if (scheduled.compareAndSet(true, false)) {
					// set last sync timestamp for hadler type SHARE
					preferencesEndPoint.setLong("data_change_type_share_timestamp", System.currentTimeMillis());
					notifyListeners(shareUid, pendingException);
					shareUid = null;
				}
			}
		}	
	}
	
	/**
	 * Matches by identity and removes only the first match; returns false for null or an
	 * unregistered listener.
	 */
	public final boolean removeListener(ShareUnsyncListener listener) {
		boolean result = false;
		if (listener != null) {
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); ++i) {
					if (listeners.get(i).get() == listener) {
						listeners.remove(i);
						result = true;
						break;
					}				
				}
			}
		}
		return result;
	}
	
	/**
	 * Ignores null and listeners already registered (by identity), so each listener is notified at
	 * most once per dispatch.
	 */
	public final void addListener(ShareUnsyncListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				for (WeakReference<ShareUnsyncListener> ref : listeners) {
					ShareUnsyncListener ln = ref.get();
					if (ln == listener) {
						return;
					}
				}
				listeners.add(new WeakReference<ShareUnsyncListener>(
						listener));
			}
		}
	}

	/**
	 * The last call before the delay expires wins: its uid and exception replace any earlier
	 * pending ones.
	 */
	public final void scheduleUnsync(String shareUid, Exception exception) {
		synchronized (unsyncRunnable) {
			scheduled.set(true);
			unsyncRunnable.shareUid = shareUid;
			pendingException = exception;
			// Cancels any pending post before reposting, so at most one run is queued.
			handler.removeCallbacks(unsyncRunnable);
			handler.postDelayed(unsyncRunnable,
					ShareUnsyncHandler.DELAY_MSECS);
		}
	}

    /**
     * Only the first x-error-code header, matched case-insensitively, is examined; a non-numeric
     * value leaves errorCode at -1 and ShareErrorCode.isTransientError decides from that. A
     * transient code, or a Not Found reason phrase in any letter case, schedules an unsync and
     * throws err_share_not_found; otherwise the method returns normally. headers must not be null.
     */
    public final void handleShareUnsyncIfRequired(String shareUid,
                                                    List<HttpElement> headers,
                                                    String reasonPhrase)
                                                            throws ModelException {
        log.verboseFormat(TAG , "handleShareUnsyncIfRequired." +
                "called, shareUid: %s, reasonPhrase: %s", shareUid,
                reasonPhrase);

        final String tagName = "x-error-code";
        int errorCode = -1;
        for (HttpElement header : headers) {
            if (tagName.equalsIgnoreCase(header.getName())) {
                try {
                    errorCode = Integer.parseInt(header.getValue());
                } catch (Exception e) {
                    // do nothing, handle below
                }
                if (ShareErrorCode.isTransientError(errorCode)) {
                    final String reason =
                            "share data out of sync, errorCode: " + errorCode;
                    ModelException exception =
                            new ModelException("err_share_not_found",
                                    reason);
                    scheduleUnsync(shareUid, exception);
                    throw exception;
                }
                // Stops after the first matching header even when its code is not transient, so
                // the reason phrase check still runs.
                break;
            }
        }

        if ("Not Found".equalsIgnoreCase(reasonPhrase)) {
            final String reason = "share data out of sync, reasonPhrase: "
                    + reasonPhrase;
            ModelException exception =
                    new ModelException("err_share_not_found", reason);
            scheduleUnsync(shareUid, exception);
            throw exception;
        }
    }
	
	/*
	 * Called by the unsync runnable
	 */
    private void notifyListeners(String shareUid, Exception exception) {
        log.verboseFormat(TAG, "notifyListeners." +
                "called");
        synchronized (listeners) {
            // compute the unviewed flag from the queries of the
            // offspring listeners
            listenerData.unViewed = false;
            for (WeakReference<ShareUnsyncListener> ref : listeners) {
                ShareUnsyncListener listener = ref.get();
                if (listener != null) {
                    final String queryName = listener.getQueryName();
                    ShareUnsyncListener.ListenerLevel level =
                            listener.getLevel();
                    if (ShareUnsyncListener.ListenerLevel.ROOT != level) {
                        if (ShareUnsyncListener.ListenerLevel.OFFSPRING ==
                                level) {
                            if ("SHARE_BY_ME".equals(queryName) ||
                                    !QueryDto.isShareByMeRelatedQuery(queryName)) {
                                if (!"SHRE_WITH_ME".equals(queryName) &&
                                        QueryDto.isShareWithMeRelatedQuery(queryName)) {
                                    listenerData.unViewed = true;
                                } else {
                                    log.error(TAG,
                                            "Offspring level, with not offspring query, %s",
                                            queryName);
                                }
                            }
                        }
                    }
                }
            }

            // then dispatch the notification to corresponding listeners
            for (WeakReference<ShareUnsyncListener> ref : listeners) {
                if (ref.get() != null) {
                    ShareUnsyncListener listener = ref.get();
                    // A null uid goes to every live listener; otherwise a listener whose
                    // getShareUid equals the uid is skipped and only logged.
                    if (shareUid != null) {
                        boolean acceptRepeat = !shareUid.equals(listener.getShareUid());
                        if (acceptRepeat) {
                            listener.onUnsync(shareUid, listenerData);
                        } else {
                            log.verboseFormat (
                                    TAG,
                                    "dispatchNotificationIfPossible, acceptRepeat: %b, shareUid: %s, prevShareUid: %s",
                                    acceptRepeat, shareUid, listener.getShareUid());
                        }
                    } else {
                        listener.onUnsync(shareUid, listenerData);
                    }
                }
            }
        }
        // Cleared after dispatch, outside the listeners lock.
        pendingException = null;
    }

}
