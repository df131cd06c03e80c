/*
 * Dialog activity, built on MainActivity, that preset its result to RESULT_CANCELED and changes it
 * to RESULT_OK only when the R.id.cp button is clicked. Every click closes it. Its title and text
 * can be replaced through the CUSTOM_TITLE and CUSTOM_TEXT extras. It registers as a
 * ConnectivityState listener from onCreate until onDestroy, and the second connectivity event of
 * any kind also closes it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;

public class RoamingActivity extends MainActivity implements View.OnClickListener, ConnectivityState.Listener {

    @Inject
    ConnectivityState mConnectivityState;

    /**
     * Reported through isListening, true from just before registration until just before removal.
     */
    private volatile boolean listening;
    private boolean connectivityEventSeen;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setNeedDrawerMenu(false);
        // When the base class has exited, the layout, result and listener registration are
        // skipped.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.bt);
        // Preset so that any exit other than the R.id.cp button reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        final DialogButtons dialogButtons = (DialogButtons) findViewById(R.id.ac);
        dialogButtons.setPrimaryButtonListener(this);
        dialogButtons.setTertiaryButtonListener(this);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("CUSTOM_TITLE")) {
                ((DialogTitle)findViewById(R.id.ct)).setTitle(extras.getString("CUSTOM_TITLE"));
            }
            if (extras.containsKey("CUSTOM_TEXT")) {
                ((TextView)findViewById(R.id.hh)).setText(extras.getString("CUSTOM_TEXT"));
            }
        }
        // Set before addListener so isListening already returns true once the activity is
        // registered.
        listening = true;
        mConnectivityState.addListener(this);
    }

    @Override
    public final boolean isListening() {
        return listening;
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    protected void setUpViews(final Constants.AuthResponseStage stage, final boolean flag) {
    }

    @Override
    protected void onDestroy() {
        // Cleared before removal so isListening turns false first.
        listening = false;
        mConnectivityState.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.cp) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    // The first connectivity event is ignored; any later one closes the dialog.
    @Override
    public final synchronized void onDisconnected() {
        // Example: an onConnected call sets the flag, and a later onDisconnected then finishes.
        // Both methods are synchronized on the activity, so the check and set cannot interleave
        // between them.
        if (connectivityEventSeen) {
            finish();
        } else {
            connectivityEventSeen = true;
        }
    }

    /**
     * Shares the flag with onDisconnected, so the first event of either kind is the one ignored.
     */
    @Override
    public final synchronized void onConnected(final int networkType) {
        if (connectivityEventSeen) {
            finish();
        } else {
            connectivityEventSeen = true;
        }
    }
}
