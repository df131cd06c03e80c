/*
 * Shows a swipeable set of what's-new panels and clears the preference that requests them when the
 * user leaves. onCreate sets the orientation, hides the action bar, fills a SwiperControl from a
 * WhatsNewAdapter, and wires a listener that closes the screen and logs each viewed panel to
 * analytics. Dismiss, done and the back key each clear the display flag before finishing, and an
 * empty adapter does the same at once. The adapter is also given mApiConfigManager and mLog,
 * inherited from the base class.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.WhatsNewAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SwiperActionsListener;
import com.bridato.syncdrive.android.ui.nab.customViews.SwiperControl;
import com.minonia.android.analytics.Analytics;

import java.util.HashMap;

import javax.inject.Inject;

public class WhatsNewActivity extends BaseActivity implements Constants {

    @Inject
    protected Analytics mClientAnalytics;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    WhatsNewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (!getExited()) {
            // Tablets follow the sensor, while phones are fixed to portrait.
            if(showTabletUI()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The bar is hidden when the screen has one. The base screen has set its content
            // already, so no window feature can be requested here any more.
            if(getSupportActionBar()!=null) {
                getSupportActionBar().hide();
            }

            setContentView(R.layout.cN, false);
            SwiperControl swiper = (SwiperControl) findViewById(R.id.jc);

            // Uses the application context, so the adapter does not keep a reference to this
            // activity through its context.
            adapter = new WhatsNewAdapter( getApplicationContext(), mApiConfigManager, mPreferencesEndPoint, mLog);

            // With no panels there is nothing to show, so the flag is cleared and the screen
            // closes without a listener being set.
            if(adapter.getCount() == 0)
            {
                mPreferenceManager.setDisplayWhatsNew(false);
                finish();
            }
            else
            {
                swiper.setAdapter(adapter);
                SwiperActionsListener listener = new SwiperActionsListener() {
                    @Override
                    public void onDismiss() {
                        mLog.verboseFormat("WhatsNewActivity", "onDismiss pressed, setting DisplayWhatsNew to false", new Object[] {});
                        // Dismiss and done behave the same apart from the log text, so each exit
                        // path leaves the same preference state.
                        mPreferenceManager.setDisplayWhatsNew(false);
                        finish();
                    }

                    @Override
                    public void onDone() {
                        mLog.verboseFormat("WhatsNewActivity", "onDone pressed, setting DisplayWhatsNew to false", new Object[] {});
                        mPreferenceManager.setDisplayWhatsNew(false);
                        finish();
                    }

                    @Override
                    public void onPageSelected(int position_) {
                        //track the page being viewed
                        HashMap<String, String> swiperParams = new HashMap<String, String>();
                        // Each selected panel sends one analytics event whose Panel Title
                        // parameter is the adapter's title at that position.
                        swiperParams.put("Panel Title", adapter.getItemTitle(position_));
                        mClientAnalytics.trackEventWithParams("Whats New Panel Displayed", swiperParams);
                    }
                };
                swiper.setSwiperActionsListener(listener);

                //manually call the listener first time for first page
                listener.onPageSelected(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the swiper content each time the screen returns to the foreground.
        adapter.notifyDataSetChanged();
        analyticsSessionStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn;
        // Back is handled here instead of by the base class so that it also clears the display
        // flag; other keys go to the base class.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mPreferenceManager.setDisplayWhatsNew(false);
            finish();
            bReturn = true;
        }
        else {
            bReturn = super.onKeyDown(keyCode, event);
        }
        return bReturn;
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }
}
