package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

import java.util.Map;

/**
 * Shows the help page in a web view fragment inside the navigation drawer layout.
 */
public class HelpActivity extends BaseActivity {

    private WebViewFragment webViewFragment;

    @Override
    protected void addStorageMeterBar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the base onCreate reports getExited() as true.
        if (!getExited()) {

            analytics.trackEventWithParams("Help Access", (Map) null);
            setContentView(R.layout.k);
            enableNavigationDrawer(R.string.gS);
            setActionBarTitle(R.string.gS);
            // The fragment is added only on first creation. After recreation the fragment manager
            // restores it, and the restored instance is looked up so the back key still reaches
            // the web view.
            if (findViewById(R.id.dI) != null && savedInstanceState == null) {
                Bundle fragmentParams = new Bundle();
                fragmentParams.putString("web_view_title", getString(R.string.gS));
                fragmentParams.putString("web_view_url", mApiConfigManager.getHelpUrl());
                webViewFragment = new WebViewFragment();
                webViewFragment.setArguments(fragmentParams);

                getSupportFragmentManager().beginTransaction().
                        replace(R.id.dI, webViewFragment).commit();

            } else if (savedInstanceState != null) {
                webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.dI);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    /**
    * Called when a key was pressed down and not handled by any of the views
    * inside of the activity. So, for example, key presses while the cursor
    * is inside a TextView will not trigger the event (unless it is a navigation
    * to another object) because TextView handles its own key presses.
    * @param keyCode The value in event.keyCode.
    * @param event Description of the key event.
    * @return boolean Return true to prevent this event from being propagated
    * further, or false to indicate that you have not handled this event and it
    * should continue to be propagated.
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle browser's back key
        if (webViewFragment != null && webViewFragment.handleBackKey(keyCode)) {
            // The web view gets the back key first, so its own history is walked before the
            // activity handles it.
            return true;
        }
        // handle Activity back key
        return super.onKeyDown(keyCode, event);
    }
}
