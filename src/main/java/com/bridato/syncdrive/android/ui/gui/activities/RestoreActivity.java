/*
 * Builds its layout in code as two stacked containers, puts a scanner fragment in the top one and
 * an action fragment in the bottom one, then starts a scan in SCAN_ALL mode with this activity as
 * the listener. Each scan update goes to both fragments: the scanner gets a yes or no on whether
 * anything can be restored, and the action fragment gets the full results and is shown. The
 * container ids are generated once and carried across recreation in the saved state. Scans are
 * cancelled when a restore is requested and when the screen is destroyed.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreScanListener;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment;
import com.bridato.syncdrive.android.ui.util.RestoreScannerManager;

import javax.inject.Inject;

/**
 * Restore from the cloud (opened from the tools screen or the restore notification): scans what
 * the cloud holds (media, message and call counts) behind the scanner fragment, then hands the
 * results to the restore fragment, which lets the user pick and starts the restore.
 */
public class RestoreActivity extends BaseActivity implements RestoreScanListener,
        RestoreActionFragment.RestoreActionListener {

    /**
     * Used to start the scan in onCreate and to cancel scans in onRestoreRequested and onDestroy;
     * onDestroy checks it for null first.
     */
    @Inject
    RestoreScannerManager mRestoreScannerManager;

    /**
     * Both fragment fields are set in onCreate before startScan, because onRestoreScanUpdate uses
     * them without a null check; they stay null when onCreate returns early.
     */
    private RestoreScannerFragment scannerFragment;

    private RestoreActionFragment actionFragment;

    /**
     * Bundle keys that keep the generated container ids across recreation.
     */
    private static final String KEY_SCANNER_ID = "restore_scanner_container_id";

    private static final String KEY_ACTION_ID = "restore_action_container_id";

    /**
     * Container ids from onCreate; they stay 0 when onCreate returns at the exit check, and
     * onSaveInstanceState then saves nothing.
     */
    private int mScannerId;

    private int mActionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already finished this screen because of the application state, so no
        // layout is built and no scan starts.
        if (getExited()) {
            return;
        }
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // A saved id is reused so the rebuilt containers carry the same ids as before; a fresh one
        // is generated only when there is none.
        final int scannerId = restoredId(savedInstanceState, KEY_SCANNER_ID);
        final int actionId = restoredId(savedInstanceState, KEY_ACTION_ID);
        mScannerId = scannerId;
        mActionId = actionId;
        final FrameLayout scanner = new FrameLayout(this);
        scanner.setId(scannerId);
        final FrameLayout action = new FrameLayout(this);
        action.setId(actionId);
        // The scanner pane wraps its content, and the action pane has height 0 with weight 1 so it
        // takes the rest: with 1000px available and a 240px scanner pane, the action pane gets
        // 760px.
        content.addView(scanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
        setNeedDrawerMenu(false);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scannerFragment = new RestoreScannerFragment();
        actionFragment = new RestoreActionFragment();
        // The action fragment gets fragment_visibility=false; only the showRestoreView(true) call
        // in onRestoreScanUpdate shows it.
        final Bundle hidden = new Bundle();
        hidden.putBoolean("fragment_visibility", false);
        actionFragment.setArguments(hidden);
        // replace swaps in the new fragments in place of whatever each container holds, including
        // fragments restored after recreation.
        getSupportFragmentManager().beginTransaction().replace(scannerId, scannerFragment)
                .replace(actionId, actionFragment).commit();
        mRestoreScannerManager.startScan(this, RestoreScannerManager.MODE_SCAN.SCAN_ALL);
    }

    @Override
    public void onRestoreScanUpdate(MediaRestoreScanState mediaRestoreScanState, MessagesCounts msgCounts,
            MessagesStats msgStats, Message currMessage) {
        // True if messages exist or media subtitle items exist: a total of 0 with 3 subtitle items
        // gives true, and both values null gives false.
        final boolean somethingToRestore = (msgCounts != null && msgCounts.getTotal() > 0)
                || (mediaRestoreScanState != null && !mediaRestoreScanState.getSubtitleItems().isEmpty());
        mLog.verboseFormat("RestoreActivity", "scan done, something to restore: %b", somethingToRestore);
        scannerFragment.hideProgressView(somethingToRestore);
        actionFragment.updateRestoreData(mediaRestoreScanState, msgCounts, msgStats, currMessage);
        // Called whatever somethingToRestore is; only the scanner fragment's call receives that
        // flag.
        actionFragment.showRestoreView(true);
    }

    /**
     * The restore starts: the scan is not needed any more.
     */
    @Override
    public void onRestoreRequested() {
        mRestoreScannerManager.cancelScans();
    }

    private static int restoredId(Bundle state, String key) {
        // Used for both containers; each call without a saved id gives a new id from
        // View.generateViewId.
        return state != null && state.containsKey(key) ? state.getInt(key) : View.generateViewId();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both ids are nonzero only after onCreate got past the exit check, so an exited screen
        // saves no ids.
        if (mScannerId != 0 && mActionId != 0) {
            outState.putInt(KEY_SCANNER_ID, mScannerId);
            outState.putInt(KEY_ACTION_ID, mActionId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with analyticsSessionStop in onPause.
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels any scan still running once the screen goes away.
        if (mRestoreScannerManager != null) {
            mRestoreScannerManager.cancelScans();
        }
        super.onDestroy();
    }
}
