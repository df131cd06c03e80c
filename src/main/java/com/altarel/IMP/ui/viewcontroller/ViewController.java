package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.widget.TaggedFrameLayout;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of a generic view controller.
 */
public abstract class ViewController extends Fragment implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {

	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_OK = 1;
	public static final String NOTIFICATION_MODAL_DIALOG_WILL_SHOW = "dialog.will.show";
	public static final String NOTIFICATION_MODAL_DIALOG_WILL_HIDE = "dialog.will.hide";
	public static final float AUTOMATIC = 0;
	
	/**
	 * Notified when a modally shown view controller is dismissed.
	 */
	public interface PresentationCompletionHandler {
		public void viewControllerDidFinishPresentation(ViewController vc, int result);
	}

	/**
	 * This stack is shared by all controllers. showModal pushes onto it and dismiss removes from
	 * it; the top entry is the most recently shown dialog.
	 */
	private static Stack<ViewController> sActiveDialogs = new Stack<ViewController>();
	/**
	 * The id is unique per instance. It serves as the fragment tag in showModal and as the root
	 * view id in initUI.
	 */
	protected int mContainerViewId = generateViewId();
	private Dialog mDialog;
	private PresentationCompletionHandler mPresentationHandler;
	private boolean mIsShownModally;
	private View mContentView;
	/**
	 * Slot 0 holds the portrait value and slot 1 the landscape value. A value of 0 (AUTOMATIC)
	 * means wrap content.
	 */
	private float[] mModalWidth = { 0f, 0f };
	private float[] mModalHeight = { 0f, 0f };
	private ViewController mParentViewController;
	private Handler mShowVirtualKeyboardTimer;
	private int mId;

	/**
	 * Constructor.
	 */
	public ViewController() {
	}
	
	/**
	 * Returns the first on navigation controller encountered up in the
	 * heirarchy of parent view controllers.
	 * 
	 * @return the navigation controller instance
	 */
	public final NavigationController getNavigationController() {
		ViewController parent = getParentViewController();
		while (parent != null) {
			if (parent instanceof NavigationController) {
				return (NavigationController)parent;
			}
			parent = parent.getParentViewController();
		}
		return null;
	}

	/**
	 * Sets the width of the dialog for the given orientation, as a fraction of the visible display width.
	 * AUTOMATIC means that the dialog will be sized to fit the content view.
	 */
	public void setModalWidth(float width, int orientation) {
		// Any orientation other than landscape, including undefined, is stored in slot 0.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mModalWidth[1] = width;
		} else {
			mModalWidth[0] = width;
		}
		// This applies at once if a content view exists. Otherwise initUI applies the stored
		// values when the view is built.
		updateModalContentViewSize();
	}

	/**
	 * Sets the height of the dialog for the given orientation, as a fraction of the visible display height.
	 * AUTOMATIC means that the dialog will be sized to fit the content view.
	 */
	public void setModalHeight(float height, int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mModalHeight[1] = height;
		} else {
			mModalHeight[0] = height;
		}
		updateModalContentViewSize();
	}
	
	/**
	 * Shows the view controller in a dialog.
	 */
	public void showModal(PresentationCompletionHandler handler) {
		FragmentManager fm = AppContext.getInstance().getFragmentManager();
		mPresentationHandler = handler;
		mIsShownModally = true;
		FragmentTransaction ft = fm.beginTransaction();
		// The commit is allowed after state is saved, so showing does not throw. In that case the
		// transaction may not survive a restore.
		ft.add(this, String.valueOf(mContainerViewId));
		ft.commitAllowingStateLoss();
		// The controller is pushed now, even though the fragment commit runs asynchronously.
		sActiveDialogs.push(ViewController.this);
		NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_SHOW, getTag(), this);
	}

	public final boolean isShownModally() {
		return mIsShownModally;
	}

	/**
	 * Dismisses the dialog. Overridden in sub-classes.
	 */
	public void dismiss() {
		dismiss(RESULT_CANCEL);
	}

	/**
	 * Calls willDismiss and dismisses with a result.
	 * @param result to be sent on callback
	 */
	public final void dismiss(int result) {
		// Order matters. willDismiss runs first, then the keyboard is hidden while the content
		// view still has a window token. The handler is called before the dialog and fragment go
		// away.
		if (mIsShownModally) {
			willDismiss(result);
			hideVirtualKeyboard();
			if (mPresentationHandler != null) {
				mPresentationHandler.viewControllerDidFinishPresentation(this, result);
				// The handler is cleared so it is notified at most once.
				mPresentationHandler = null;
			}
			if (mDialog != null) {
				mDialog.dismiss();
				// mDialog is cleared right after dismiss so the dismiss listener no longer matches
				// and does not call dismiss() again.
				mDialog = null;
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commitAllowingStateLoss();
			mIsShownModally = false;
			if (!sActiveDialogs.isEmpty()) {
				sActiveDialogs.remove(this);
				NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
			}
		} else {
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(this);
				ft.commit();
			}
		}
	}

	/**
	 * Overridden in sub-classes. Will be called just before the dialog is dismissed.
	 */
	protected void willDismiss(int result){
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mIsShownModally) {
			// The update is posted so it runs after the new configuration has been applied to the
			// window.
			Handler h = new Handler();
			h.post(new Runnable() {
				public void run() {
					updateModalContentViewSize();
				}
			});
		}
		super.onConfigurationChanged(newConfig);
	}

	/** Sets the size of the model dialog based on the rules set by setModalWidth and setModalHeight */ 
	private void updateModalContentViewSize() {
		View v = getContentView();
		int theme = getModalTheme();
		// Only tablets using a non-phone, non-fullscreen theme are resized. All other cases keep
		// the layout params set in initUI.
		if (v != null && isTablet() && theme != R.style.Theme_RPC_Light_Dialog_Phone && theme != R.style.Theme_RPC_Dark_Dialog_Phone && theme != R.style.Theme_RPC_Light_NoActionBar_Fullscreen && theme != R.style.Theme_RPC_Dark_Dialog_Fullscreen && theme != R.style.Theme_RPC_Dark_NoActionBar_Fullscreen) {
			Configuration config = getResources().getConfiguration();

			// set the layout parameters based on the orientation
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();

			Rect visibleFrame = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			float maxWidth = visibleFrame.right - visibleFrame.left;
			float maxHeight = visibleFrame.bottom - visibleFrame.top;

			// For example, a portrait width of 0.6 with a visible frame 1200 px wide gives 720 px.
			// A width of 0 keeps WRAP_CONTENT, which is cast back to -2.
			float w = ViewGroup.LayoutParams.WRAP_CONTENT;
			float h = ViewGroup.LayoutParams.WRAP_CONTENT;

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mModalWidth[1] > 0) {
					w = mModalWidth[1] * maxWidth;  
				}
				if (mModalHeight[1] > 0) {
					h = mModalHeight[1] * maxHeight;
				}
			} else {
				if (mModalWidth[0] > 0) {
					w = mModalWidth[0] * maxWidth;  
				}
				if (mModalHeight[0] > 0) {
					h = mModalHeight[0] * maxHeight;
				}
			}

			lp.width = (int)w;
			lp.height = (int)h;
			v.requestLayout();
		}
	}

	/**
	 * Returns a resource ID indicating the modal theme to use when the view controller is shown modally.
	 */
	public int getModalTheme() {
		if (isTablet() || isTv()) {
			return R.style.Theme_RPC_Light_Dialog;
		} else {
			return R.style.Theme_RPC_Light_Dialog_Phone;
		}
	}

	/**
	 * Returns the parent view controller
	 */
	public final ViewController getParentViewController() {
		return mParentViewController;
	}

	/**
	 * Returns the view associated with this view controller. WARNING: this view will be destroyed
	 * and re-created when the controller is hidden and re-shown, and its children may have to be
	 * re-initialized. Always perform last-minute view updates in viewWillAppear().
	 */
	public final View getContentView() {
		return mContentView;
	}

	/**
	 * Hides the virtual keyboard, if it is shown.
	 */
	public final void hideVirtualKeyboard() {
		if (mContentView != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
			cancelShowVirtualKeyboardTimer();
		}
	}

	/**
	 * Shows the virtual keyboard.
	 */
	public final void showVirtualKeyboard(final View view, final int flags) {
		if (view != null && mContentView != null) {
			cancelShowVirtualKeyboardTimer();
			// The handler is bound to the calling thread's looper. The 150 ms delay replaces any
			// earlier pending show.
			mShowVirtualKeyboardTimer = new Handler();
			mShowVirtualKeyboardTimer.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(view, flags);
					mShowVirtualKeyboardTimer = null;
				};
			}, 150);
		}
	}

	/**
	 * Cancels the virtual keyboard show timer.
	 */
	private void cancelShowVirtualKeyboardTimer() {
		if (mShowVirtualKeyboardTimer != null) {
			mShowVirtualKeyboardTimer.removeCallbacksAndMessages(null);
			mShowVirtualKeyboardTimer = null;
		}
	}

	/**
	 * Runs code on the main thread.
	 */
	public final void runOnUiThread(Runnable r) {
		if (!AppContext.getInstance().isUnavailable()) {
			Activity activity = getActivity();
			activity.runOnUiThread(r);
		}
	}

	/**
	 * Returns an integer that identifies this view controller within view controller hierarchy.
	 */
	public final int getIdentifier() {
		return mId;
	}

	/**
	 * Sets the integer that uniquely identifies this view controller within view controller hierarchy.
	 */
	public final void setIdentifier(int tag) {
		mId = tag;
	}

	/**
	 * Subclasses can override this to perform logic that involves accessing their content view.
	 */
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Subclasses can override this to perform logic when the view appears (reappears) onscreen. This is better than
	 * performing logic in onCreateContentView(), because UIs are destroyed and re-created when the view controller is hidden/reshown.
	 */
	protected void viewWillAppear() {
	}

	/**
	 * Subclasses can override this to perform logic when the view disappears offscreen.
	 */
	protected void viewDidDisappear() {
		cancelShowVirtualKeyboardTimer();
	}

	/**
	 * Called when the back button is pressed.
	 */
	public boolean onBackKeyPressed() {
		if (isShownModally()) {
			dismiss();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Key listener used to intercept back button when view controller is shownModally.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_ESCAPE:
			// Only the first key-down acts. Auto-repeat from a held key does not dismiss stacked
			// dialogs one after another.
			if (event.getRepeatCount() == 0) {
				eventConsumed = onBackKeyPressed();
			}
			break;
		default:
			break;
		}
		return eventConsumed;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
		// ACTION_MULTIPLE is treated as a key-down.
		case KeyEvent.ACTION_MULTIPLE:
			eventConsumed = onKeyDown(keyCode, event);
			break;
		case KeyEvent.ACTION_UP:
			eventConsumed = onKeyUp(keyCode, event);
			break;
		}
		return eventConsumed;
	}

	/**
	 * Subclasses can override to override creation of the modal dialog. The view should not be set here.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getModalTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back, B and Escape are handled through onKey rather than by the dialog's own cancel.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Returns true if running on a phone, false otherwise.
	 */
	protected boolean isPhone() {
		return DeviceClassifier.getInstance().isPhone();
	}

	/**
	 * Returns true if running on a tablet, false otherwise.
	 */
	protected boolean isTablet() {
		return DeviceClassifier.getInstance().isTablet();
	}

	/**
	 * Returns true if running on TV, false otherwise.
	 */
	protected boolean isTv() {
		return DeviceClassifier.getInstance().isTv();
	}

	/**
	 * Returns true if the device is in landscape mode, false otherwise.
	 */
	protected boolean isLandscape() {
		Configuration configuration = getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	protected Dialog createDialog(Bundle savedInstanceState) {
		View view = getView();
		Dialog dialog = onCreateDialog(savedInstanceState);
		dialog.setContentView(view);
		dialog.setOwnerActivity(getActivity());
		dialog.setOnDismissListener(this);
		if (isTablet()) {
			// On tablets the dialog window is fullscreen, which hides the status bar.
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return dialog;
	}

	/** Should be called by derived classes when the parent view controller is assigned */
	protected void setParentViewController(ViewController parentViewController) {
		mParentViewController = parentViewController;
	}



	/** Dialog listener for onDismiss */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// If the dialog captured here still matches, it was dismissed
		// from the outside. Trigger normal dismiss.
		if (mDialog == dialog) {
			dismiss();
		}
	}

	/** Fragment listener */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The user-visible hint mirrors the hidden state before the appear or disappear hooks run.
		setUserVisibleHint(!hidden);
		if (!hidden) {
			viewWillAppear();
		} else {
			viewDidDisappear();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mIsShownModally) {
			// The dialog is built here because it needs both getActivity() and the view made in
			// onCreateView.
			mDialog = createDialog(savedInstanceState);
			mDialog.setOnKeyListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// An exception from a subclass hook is only logged, so a modal dialog is still shown.
		try {
			viewWillAppear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.mIsShownModally) {
			mDialog.show();
		}
	}

	@Override
	public void onStop() {
		if (mDialog != null) {
			// The dialog is hidden, not dismissed, so onStart can show the same dialog again.
			mDialog.hide();
		}
		try {
			viewDidDisappear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = initUI(inflater, container, savedInstanceState);
		return rootView;
	}

	protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// modal dialogs that are not full screen wrap their content
		TaggedFrameLayout rootView = new TaggedFrameLayout(getActivity());
		int theme = getModalTheme();
		LayoutParams params;
		// Modal controllers with a non-fullscreen, non-phone theme wrap their content. All others
		// fill their parent.
		if (mIsShownModally && theme != android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen && theme != R.style.Theme_RPC_Light_NoActionBar_Fullscreen && theme != R.style.Theme_RPC_Dark_NoActionBar_Fullscreen && theme != R.style.Theme_RPC_Dark_Dialog_Fullscreen && theme != R.style.Theme_RPC_Light_Dialog_Phone && theme != R.style.Theme_RPC_Dark_Dialog_Phone) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		} else {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		}
		rootView.setLayoutParams(params);
		rootView.setId(mContainerViewId);

		mContentView = onCreateContentView(inflater, rootView, savedInstanceState);
		if (mContentView != null) {
			rootView.addView(mContentView);
		}
		if (mIsShownModally) {
			// The stored width and height fractions are applied now that the content view exists.
			updateModalContentViewSize();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cancelShowVirtualKeyboardTimer();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog.setOnKeyListener(null);
			mDialog = null;
			sActiveDialogs.remove(this);
			// The modal flag is cleared only when a dialog existed.
			mIsShownModally = false;
		}
		mContentView = null;
	}

	/** -- Static features -- */
	public static ViewController getActiveDialog() {
		return sActiveDialogs.isEmpty() ? null : sActiveDialogs.peek();
	}

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	public static int generateViewId() {
	    // This is a compare-and-set loop, so concurrent callers never get the same id. Ids run
	    // from 1 to 0x00FFFFFF and then wrap to 1, staying below ids that have a nonzero top byte.
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) {
	        	newValue = 1; 
	        }
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}

	public static void dismissActiveDialogs() {
		while(!sActiveDialogs.isEmpty()) {
			// Each entry stays on the stack while dismiss runs and is removed afterwards.
			// The loop ends even if dismiss does not touch the stack.
			ViewController vc = sActiveDialogs.peek();
			vc.dismiss();
			sActiveDialogs.remove(vc);
		}
	}
}
