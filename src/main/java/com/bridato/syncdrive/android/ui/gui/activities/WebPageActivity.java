/*
 * Shows a web page in a WebViewFragment placed inside this screen. onCreate reads the title from
 * the launch extras, sets up the action bar, and hands the whole extras bundle to the fragment as
 * its arguments. Key presses go to the fragment first. Analytics sessions start on resume and stop
 * on pause.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

public class WebPageActivity extends BaseActivity {

    /**
     * Handle on the fragment which will display the web page.
     */
    protected WebViewFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up when getExited reports true after the base class has run.
        if(!getExited()) {
            String title;
    
            final Intent intent = getIntent();
            if (intent != null) {
                final Bundle extras = intent.getExtras();
                // Without extras there is nothing to load, so the screen closes.
                if (extras != null) {
                    title = extras.getString("name");
    
                    // Set View
                    setContentView(R.layout.k);
                    // The fragment is created only when the layout has the container view it is
                    // placed into.
                    if(findViewById(R.id.dI) != null){
                        // set the title
                        if (hasActionBar()) {
                            // A missing name gives an empty title rather than passing null.
                            if (title == null) {
                                setActionBarTitle("");
                            } else {
                                setActionBarTitle(title);
                            }
    
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setHomeButtonEnabled(true);
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cL);
                        }
    
                        // create the fragment with the intent extras as arguments
                        webFragment = new WebViewFragment();
                        // The fragment receives the same bundle, including the name entry, so
                        // every launch extra reaches it unchanged.
                        webFragment.setArguments(extras);
                        if(getSupportFragmentManager()!=null) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.dI, webFragment).commit();
                        }
                    }
                }
                else {
                    finish();
                }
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
     * The storage meter bar is not shown on this screen.
     */
    @Override
    protected void addStorageMeterBar(){
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The fragment gets the key first, and the screen acts only when the fragment is absent or
        // returns false. On the tablet UI the screen then finishes and reports the key as handled,
        // whichever key it was; otherwise the base class decides.
        if (webFragment == null || !webFragment.handleBackKey(keyCode)) {
            if (showTabletUI()) {
                handled= true;
                finish();
            } else
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
