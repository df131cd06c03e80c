/*
 * Sends a login request through the first device DeviceManager returns for flag 8, and turns the
 * outcome into LoginCallback results, error dialogs and a tracking event. submitLogin builds the
 * request and passes the asynchronous result to handleLoginResult. handleLoginResult reports to
 * the callback through postToUiThread and records the login with EventTracker on the thread that
 * delivered the result.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudErrorMessages;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.HashMap;

public class AccountLoginHelper {
	
	/**
	 * May be null; then handleLoginResult skips all error mapping and dialogs, and a failure
	 * reaches the callback only as result 4.
	 */
	private Resources resources;
	
	public AccountLoginHelper(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * Credentials go into the request only for the four password-style actions below; any other
	 * action sends just the action name and the terms flag. A null or empty username or password
	 * is left out rather than sent blank.
	 */
	public void submitLogin(final String action, boolean termsAccepted, String username, String password, final boolean persist, final LoginCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("dev.co.action", action);
		if ("dev.co.login".equals(action) || "dev.co.login.via.kddi".equals(action) || "dev.co.login.vodafone".equals(action) || "dev.co.login.vivo".equals(action)) {
			if (IMPUtil.isNonEmpty(username)) {
				// Surrounding whitespace is trimmed from the username, but the password is sent
				// exactly as given.
				params.put("dev.co.username", username.trim());
			}
			if (IMPUtil.isNonEmpty(password)) {
				params.put("dev.co.password", password);
			}
			TagLogger.debug("RP-Application", "Login Data: Action: " + action + " : " + username);
		}
		params.put("dev.co.terms.and.conditions", termsAccepted);
		Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
		// The result arrives asynchronously and is forwarded with alreadyRegistered set to false.
		cloudDevice.fetchDetails(params, new Device.ErrorCallback() {
			@Override
			public void onFinished(Device device, Exception e) {
				handleLoginResult(device, e, action, persist, false, callback);
			}
		});
	}

	/**
	 * A null exception means success: the callback gets result 0 with a null device. On failure it
	 * first gets 4, and when resources are set a DeviceException code may add a second call: 400
	 * or 8040500 give 1, 7040900 gives 2, 7040901 gives 5. Other codes show a dialog instead; for
	 * example, 8040400 with the Google action shows the Google-specific message.
	 */
	protected void handleLoginResult(final Device device, final Exception e, final String action, final boolean persist, final boolean alreadyRegistered, final LoginCallback callback) {
		if (e == null) {
			// Registration is tracked only for persisted logins through these three actions, not
			// the password-style ones.
			if (persist && ("dev.co.login.via.fb".equals(action) || "dev.co.login.via.google".equals(action) || "dev.co.login.via.dropbox".equals(action))) {
				AnalyticsTracker.getInstance().trackRegistration();
			}
			
			postToUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onLoginResult(null, action, persist, 0);
				}
			});
		} else {
			postToUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onLoginResult(device, action, persist, 4);
					
					if (resources != null) {
						String title = null;
						String message = null;
						
						if (e instanceof DeviceException) {
							DeviceException ce = (DeviceException)e;
							int errorCode = ce.getMessageType();
	
							switch(errorCode) {
							case 400:
							case 8040500:
								callback.onLoginResult(device, action, persist, 1);
								break;
							case 7040900:
								callback.onLoginResult(device, action, persist, 2);
								break;
							case 7040901:
								callback.onLoginResult(device, action, persist, 5);
								break;
							// Shows its own two-button alert and leaves title null so no second
							// alert follows; confirming opens the account devices page in a web
							// dialog.
							case 8040301:
								AlertDialogController.showTwoButtonAlert(ce.getMessageTitle(), ce.getMessage(), resources.getString(R.string.dialog_button_manage_devices), resources.getString(R.string.cancel), new ViewController.PresentationCompletionHandler() {
				
									@Override
									public void viewControllerDidFinishPresentation(ViewController vc, int result) {
										if (result == ViewController.RESULT_OK) {
											WebDialogViewController wpl = new WebDialogViewController();
											URL url = new URL(IMPUtil.buildRealtimesUrl("myaccount#devices").toString());
											wpl.presentUrl(url, null);
										}
									};
				
								});
								break;
							case 9210001:
								title = resources.getString(R.string.cloud_sign_in_failed_title);
								message = resources.getString(R.string.kddi_signin_fail_message);
								break;
							case 8054300:
								CloudErrorMessages.showUpgradeDialog(ce.getMessageTitle(), ce.getMessage());
								break;
							case 9040101:
								title = resources.getString(R.string.cloud_sign_in_failed_title);
								message = resources.getString(R.string.fb_exception_login_canceled);
								break;
							case 9040102:
								title = resources.getString(R.string.cloud_sign_in_failed_title);
								message = resources.getString(R.string.fb_exception_unknown_login_error);
								break;
							case 8040400:
								title = resources.getString(R.string.cloud_sign_in_failed_title);
								if ("dev.co.login.via.google".equals(action)) {
									message = resources.getString(R.string.google_login_failed);
								} else {
									message = resources.getString(R.string.cloud_sign_in_failed_unauthorized_message);
								}
								break;
							case 7800003:
								title = resources.getString(R.string.cloud_no_conn);
								message = resources.getString(R.string.generic_not_connected_error);
								break;
							// Unmapped codes show the exception's own message, with the generic
							// sign-in title when it carries none.
							default:
								message = ce.getMessage();
								title = ce.getMessageTitle();
								if (title == null) {
									title = resources.getString(R.string.cloud_sign_in_failed_title);
								}
							}
						} else {
							title = resources.getString(R.string.cloud_sign_in_failed_title);
							message = e.getMessage();
						}
						
						// Title stays null for cases already answered by a callback result or
						// their own dialog, so no extra alert is shown.
						if (title != null) {
							AlertDialogController.showSingleButtonAlert(title, message, resources.getString(R.string.dialog_button_ok), null);
						}
					}
				}
			});
		}
		
		// Success is 1, a DeviceException is converted by EventTracker, and any other exception is
		// 4. This runs at once, so it can be recorded before the posted callback runs.
		int status = e == null ? 1 : (e instanceof DeviceException ? EventTracker.statusFromException(e) : 4);
		EventTracker.getInstance().trackLogin(persist, action, status, null);
	}
	
	/**
	 * Receives the outcome of a login; a result of 0 means success.
	 */
	public interface LoginCallback {
		public void onLoginResult(Device device, String action, boolean persist, int result);
	}
	
	/**
	 * Both callback paths go through AppContext.runOnActivity rather than the thread that
	 * delivered the result.
	 */
	public final void postToUiThread(Runnable p) {
		AppContext.getInstance().runOnActivity(p);
	}
	

}
