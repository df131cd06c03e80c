/*
 * Splash screen that authenticates the user before opening the main menu, shown either with a
 * visible progress bar or as a transparent screen. onCreate first checks storage. It then hands
 * intents whose action the intent manager recognises straight to that manager, builds
 * authCallback, and schedules authRunnable either at once or after a delay, depending on
 * connectivity. A service-state receiver can start authentication earlier once mobile data
 * connects. A successful result leads to launchNextActivity, and errors go through
 * handleAuthError, which may show a WarningActivity. The flag authDialogPending, set by
 * AuthDialogEventReceiver, makes the next restartRunnable skip one re-authentication. onDestroy
 * removes the posted runnables, the receivers and any authentication still running.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import javax.inject.Inject;

/**
 * Splash screen shown while the user is authenticated. Shows a warning when the
 * storage check or the authentication fails.
 **/
public class SplashConnectingActivity extends MainActivity implements Constants {
	/**
	 * Filled by SplashConnectingActivity$$InjectAdapter.injectMembers; onDestroy still checks
	 * mUserEndPoint for null before using it.
	 */
	@Inject
	UserEndPoint mUserEndPoint;

    @Inject
    TelephonyManager mTelephonyManager;

    @Inject
    IntentActivityManager mIntentActivityManager;

    @Inject
    Storage mStorage;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    Resources mResources;

    @Inject
    ConnectivityManager mConnectivityManager;

    /**
     * Assigned in onCreate before authRunnable is posted or the telephony receiver is registered.
     * Both authenticateUser and restartRunnable pass it to authenticate.
     */
    private GuiCallback<SnsAuthToken> authCallback;

    /**
     * Both runnables are created once, so handler.removeCallbacks can match the exact instances
     * that were posted.
     */
    private final Runnable restartRunnable;
    private final Runnable authRunnable;

    private final Handler handler;

    /**
     * Set by AuthDialogEventReceiver and cleared by restartRunnable; while it is true, one restart
     * skips re-authentication.
     */
    private boolean authDialogPending;

    private boolean tabletUi;

    private final String tag = "SplashConnectingActivity";

    /**
     * Tracks whether telephonyStateListener is registered so it is unregistered at most once.
     */
    private boolean telephonyReceiverRegistered;
    private final BroadcastReceiver telephonyStateListener;

    /**
     * Becomes true only in handleAuthError when the exception is null, and is reset to false
     * before each authenticate call. onResume relaunches only while it is true.
     */
    private boolean authSucceeded;
    private boolean isGetContentIntent;
    private boolean handledByIntentManager;

    private AuthDialogEventReceiver authDialogReceiver;

    private ProgressBar progressBar;
    private boolean isTransparent;
    /**
     * Kept only when the current activity is a SplashLogoActivity, so launchNextActivity can
     * finish that splash as well.
     */
    private Activity previousActivity;

    public SplashConnectingActivity() {
        telephonyStateListener = new TelephonyStateListener();
        // Handler() binds to the looper of the constructing thread, so the runnables run on that
        // thread.
        handler = new Handler();
        authRunnable = new Runnable() {
        	@Override
            public void run() {
        		authenticateUser();
            }
        };
        restartRunnable = new Runnable() {
        	@Override
            public void run() {
        		mLog.d(tag, "resume, mRestartRunnable, mAuthDialogPending: %b", authDialogPending);

				// Example: the receiver sets pending to true, so the next restart only clears it;
				// the restart after that re-authenticates, and only if the application state is
				// RUNNING.
				if (authDialogPending) {
					authDialogPending = false;
				} else if(ApplicationState.RUNNING == mApiConfigManager.getApplicationState()) {
					/*
	                 * Set the authSuccess back to false.
	                 */

					authSucceeded = false;
					mUserEndPoint.authenticate(authCallback, true);
				}
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mLog.d(tag, "> onCreate(), action: %s", getIntent().getAction());
        overridePendingTransition(R.anim.c, R.anim.c);
        // isTransparent is computed from this first value; a later override from
        // "user_login_already" does not change it.
        handledByIntentManager = mIntentActivityManager.isKnownAction(getIntent().getAction());

        isTransparent = getIntent().getBooleanExtra("is_transparent", false) || handledByIntentManager;
        isGetContentIntent = getIntent().getBooleanExtra("is_get_content_intent", false);

	// When the activity has already exited, everything below is skipped, including the progress
	// bar and the creation of the dialog receiver.
	if (!getExited()) {

            mIsListenToWifiInBase = false;
            if (!isTransparent) {
                setContentView(R.layout.cl, false);
            } else {
                setContentView(R.layout.cC, false);
            }
            previousActivity = mApiConfigManager.getCurrentActivity();
            if(previousActivity instanceof SplashLogoActivity) {
                // When arriving from SplashLogoActivity, the extra replaces the intent manager's
                // answer, so a known action can still go through normal authentication.
                handledByIntentManager = getIntent().getBooleanExtra("user_login_already", false);
            } else {
                previousActivity = null;
            }

            telephonyReceiverRegistered = false;
            tabletUi = showTabletUI();

        // Falls back to external storage only when phone storage is not mounted, external storage
        // is mounted, and public files are not already on the external SD card.
        if (!"mounted".equals(mStorage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS))
                && "mounted".equals(mStorage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS))
                && !mDataStorage.isPublicFilesOnExternalSdCard()) {
            mDataStorage.storageFallBack("SplashConnectingActivity", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
        }

        // Without connected public file storage, a warning flagged DO_EXIT is shown and this
        // activity finishes. The code after this block still runs, so the progress bar and dialog
        // receiver are set up anyway.
        if (!mDataStorage.isPublicFileStorageConnected(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS)) {
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.ri);
            b.putInt("HEAD", R.string.rZ);
            b.putInt("BODY", R.string.rY);
            b.putBoolean("DO_EXIT", true);
            Intent intent = new Intent(this, WarningActivity.class);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {

        mLog.d(tag, "mHandledByIntentActivityManager: %b", handledByIntentManager);

			// Any authentication still in progress is cancelled before the intent is delegated.
			// The return leaves authDialogReceiver null, which is why onDestroy checks it.
			if(handledByIntentManager) {
				if (mIntentActivityManager.isAuthInProgress()) {
					mLog.d(tag, "pending auth, cancel it first");
					mIntentActivityManager.cancelAuth();
				}
				mIntentActivityManager.handleIntent(getIntent());
				finish();
				return;
			}

			// The stage is kept only while authentication is in progress and the stage is
			// OFFLINE_MODE_ONLY or ALL_PASS. For example, OFFLINE_MODE_ONLY with no authentication
			// running is reset to ALL_PASS.
			AuthResponseStage lastStage = mIntentActivityManager.getAuthResponseStage();
			if ((AuthResponseStage.OFFLINE_MODE_ONLY == lastStage || AuthResponseStage.ALL_PASS == lastStage)
					&& mIntentActivityManager.isAuthInProgress()) {
				// if this came from db sync then just ignore for now
				mLog.d(tag, "sync db, ignore");
			} else {
				mIntentActivityManager.setAuthResponseStage(AuthResponseStage.ALL_PASS);
			}

			mLog.d(tag, "initCallback()");

			authCallback = new AbstractGuiCallback() {
				@Override
				public final void onResult(Object result) {
					notifySuccess();
				}

				@Override
				public final boolean onError(Exception e) {
					mLog.d("gui.activities.SplashConnectingActivity.callback", "onError()");
					boolean handledError;

					// A null exception while already logged in counts as success; every other case
					// goes to handleAuthError, which itself marks a null exception as a success.
					if (e == null && mAuthenticationStorage.isLoggedIn()) {
						new SnsAuthToken();
						notifySuccess();
						handledError = true;
					} else {
						handledError = handleAuthError(e);
					}
					return handledError;
				}

				private void notifySuccess() {
					mLog.d("gui.activities.SplashConnectingActivity.callback", "onSuccess()");
                    launchNextActivity();
                }
			};

            // Wi-Fi starts authentication at once. Otherwise, the receiver is registered if mobile
            // data is not connected, and authentication starts at once on a connected active
            // network or after 7000 ms when there is none or it is not connected.
            if (mWifiStatusProvider.isWifiConnected()) {
                mLog.d(tag, "post to auth!");
                handler.post(authRunnable);

            } else {
                if (TelephonyManager.DATA_CONNECTED != mTelephonyManager.getDataState()) {
                    getApplicationContext()
                            .registerReceiver(telephonyStateListener, new IntentFilter("android.intent.action.SERVICE_STATE"));
                    telephonyReceiverRegistered = true;
                }

                NetworkInfo activeNetworkInfo = null;

                if (this.mConnectivityManager != null) {
                    activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
                }

                if (activeNetworkInfo != null) {
                    if (!activeNetworkInfo.isConnected()) {
                        handler.postDelayed(authRunnable, 7000);
                    } else {
                        handler.post(authRunnable);
                    }
                } else {
                    handler.postDelayed(authRunnable, 7000);
                }
            }

        }

        if (!isTransparent) {
			progressBar = (ProgressBar) findViewById(R.id.gz);
			progressBar.setVisibility(View.VISIBLE);
		}

		// Done under the same lock that onDestroy uses to unregister and clear the receiver.
		synchronized (this) {
			authDialogReceiver = new AuthDialogEventReceiver();
		}

		mLog.d(tag, "< onCreate()");
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again for the new configuration, and the progress bar is looked
        // up and shown again in the non-transparent layout.
        if (!isTransparent) {
            setContentView(R.layout.cl);
            progressBar = (ProgressBar) findViewById(R.id.gz);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            setContentView(R.layout.cC);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-authentication is posted 500 ms after a restart, and never for intents the intent
        // manager handled.
        if (!handledByIntentManager) {
            mLog.d(tag, "resume, onRestart, mAuthDialogPending: %b", authDialogPending);
            handler.postDelayed(restartRunnable, 500);
        }
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        // Any application state is accepted here, and the app counts as running from now on (the
        // restart and the home screen need RUNNING).
        mResetAppStateToRunning = true;
        return true;
    }

    @Override
    protected void setUpViews(AuthResponseStage checkpoint, boolean isForeground) {

    }

    @Override
    public boolean onSearchRequested() {
        /*
         * Disable searching from this Activity
         */
        return false;
    }

    @Override
    protected void doAuthOnResume() {

    }

    @Override
    protected void refreshViews() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // The receiver is null when onCreate returned early or skipped setup, so it is
            // unregistered only if it was created.
            if (authDialogReceiver != null) {
                unregisterReceiver(authDialogReceiver);
                authDialogReceiver = null;
            }
        }
        // Removing both runnables stops a pending delayed authentication or restart from running
        // after destroy.
        handler.removeCallbacks(authRunnable);
        handler.removeCallbacks(restartRunnable);
        unregisterTelephonyStateListener();
        if (mUserEndPoint != null) {
			mUserEndPoint.cancelAuthentication();
        }
		if (!getExited() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void unregisterTelephonyStateListener() {
        // Any exception from unregistering is printed, and the flag is cleared either way.
        if (telephonyReceiverRegistered) {
            try {
                getApplicationContext().unregisterReceiver(telephonyStateListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            telephonyReceiverRegistered = false;
        }
    }

    /**
     * The telephony listener is unregistered first so a later data connection does not start a
     * second authentication. Nothing happens once the activity has exited.
     */
    private synchronized void authenticateUser() {
        mLog.d(tag, "authenticateUser start");

        if (!getExited()) {

            unregisterTelephonyStateListener();

            authSucceeded = false;
            mUserEndPoint.authenticate(authCallback, true);
        }

    }

	/**
	 * For a get-content intent no activity is started and the activity only finishes. Otherwise
	 * MainMenuActivity receives "waiting_for_auth", which is true while the intent manager reports
	 * that authentication is not complete.
	 */
	final void launchNextActivity() {
		mLog.d(tag, "Check if first launch");
        Intent intent = null;
		if (!isGetContentIntent) {
			boolean isHandledByIntentActivityManager = !mIntentActivityManager.isAuthComplete();
			mLog.d(tag, "launch main menu activity: waitForAuth: %b", isHandledByIntentActivityManager);
			intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("waiting_for_auth", isHandledByIntentActivityManager);
		}
		if (intent != null) {
			startActivity(intent);
		}
		finish();
		if (!tabletUi)
			finish();

        if(previousActivity != null)
            previousActivity.finish();

        // The offline mode manager is told about the network state on every exit through this
        // method.
        mOfflineModeManager.updateNetworkState(false);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Covers returning to the screen after an earlier success: the next activity is launched
        // only if a short-lived token is also present.
        if (!handledByIntentManager && authSucceeded && !TextUtils.isEmpty(mAuthenticationStorage.getShortLivedToken())) {
               launchNextActivity();
        }

        // The progress bar may not have been looked up yet, so it is found here before being
        // shown.
        if (!isTransparent) {
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar = (ProgressBar) findViewById(R.id.gz);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // this method handles the authentication error
    public final boolean handleAuthError(Exception e) {
			// Returns true for every input. A ModelException produces a warning only while
			// connectivity warnings are allowed, and any other exception is ignored.
			if (e == null) {
				authSucceeded = true;
			} else {
				if (e instanceof ModelException) {
                    if (mActivityRuntimeState.isConnectivityWarningAllowed()) {
                        Bundle b = new Bundle();
						String errCode = ((ModelException) e).getCode();
                        // The no-space warning returns to the main screen when a short-lived token
                        // exists and exits otherwise; this activity itself is not exited here.
                        if ("err_no_space_on_device".equals(errCode)) {
							Intent intent = mWarningFactory.getWarningIntent(this, "err_no_space_on_device");
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // Set up b to handle going back to main, or
                            // exiting.
                            if (!TextUtils.isEmpty(mAuthenticationStorage.getShortLivedToken())) {
                                b.putBoolean("BACK_TO_MAIN", true);
                            } else {
                                b.putBoolean("DO_EXIT", true);
                            }

                            intent.putExtras(b);
                            startActivity(intent);
						} else if (errCode != null && (errCode.contains("Network unreachable")
									|| errCode.contains("java.net.UnknownHostException") || errCode.contains("err_conn"))) {
                            b.putInt("TITLE", R.string.jA); // set the title
                            b.putInt("HEAD", R.string.jz); // set the description
                            b.putBoolean("checking_initial_sync", false);

                            Intent intent = new Intent(this, WarningActivity.class);
                            intent.putExtras(b);
                            startActivity(intent);
                            exit();

                        } else {

                            // A non-empty message takes precedence over the code, so a "401"
                            // exception that also carries a message gets the aR/rW warning.
                            String message = ((ModelException) e).getMessage();
                            if (message != null && !message.isEmpty()) {
                                b.putInt("TITLE", R.string.aR); // set the title
                                b.putInt("HEAD", R.string.rW); // set the description
                                b.putBoolean("SEND_TO_LOCALYTICS", true);
                            } else if ("401".equals(((ModelException) e).getCode())) {
                                b.putInt("TITLE", R.string.rm); // set the title
                                b.putInt("HEAD", R.string.rm); // set the description
                                b.putInt("BODY", R.string.rl);
                                b.putBoolean("SEND_TO_LOCALYTICS", true);
                            } else {
								b.putInt("TITLE", R.string.aR); // set the title
								b.putInt("HEAD", R.string.tu); // set the description
								b.putString("BODY_FULL", mResources.getString(R.string.rW));
								b.putBoolean("SEND_TO_LOCALYTICS", true);
							}
                            Intent intent = new Intent(this, WarningActivity.class);
                            intent.putExtras(b);
                            startActivity(intent);

                            exit();
                        }
                    }
				}
			}
		return true;
	}

    class TelephonyStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exited activity only calls exit(). Once data connects, the delayed authRunnable
            // is cancelled and authentication starts immediately.
            if (SplashConnectingActivity.this.getExited()) {
                SplashConnectingActivity.this.exit();

            } else if (TelephonyManager.DATA_CONNECTED == mTelephonyManager.getDataState()) {
                handler.removeCallbacks(authRunnable);
                authenticateUser();
            }
        }
    }

    private class AuthDialogEventReceiver extends BroadcastReceiver {

        public AuthDialogEventReceiver() {
            // Creating the receiver registers it, so the assignment in onCreate is also the
            // registration; onDestroy unregisters it.
            registerReceiver(this, new IntentFilter("com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
			boolean appInReg = false, appForceClosed = false;

            if (intent != null) {
                appInReg = intent.getBooleanExtra("app_in_registration_process", false);
                appForceClosed = intent.getBooleanExtra("activity_force_closed", false);
                mLog.d(tag, "appInReg: %b, appForceClosed: %b", appInReg, appForceClosed);
            }

            // With a null intent or neither flag set, the flag is raised only when the API key is
            // empty or "default". Otherwise it follows appInReg; for example, force-closed but not
            // registering sets it to false.
            if (intent == null || (!appInReg && !appForceClosed)) {
                mLog.d(tag, "resume, AuthDialogEventReceiver.onReceive: Finishing the retry dialog.");

                String token = mApiConfigManager.getApiKey();
				boolean apiKeyAvailable = !TextUtils.isEmpty(token) && !"default".equals(token);

                if (!apiKeyAvailable) {
                    authDialogPending = true;
                }
            } else {
                authDialogPending = appInReg;
            }
        }

    }
}
