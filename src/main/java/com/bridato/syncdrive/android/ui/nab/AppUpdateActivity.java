package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

/**
 * Activity that displays the update application message.
 */
public class AppUpdateActivity extends NabBaseActivity {

    @Inject
    FontUtil mFontUtil;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*
         * Requesting to turn off the title so that I could give the custom
         * title for this activity it must be called before set ContentView.
         */
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs super.onCreate after the window feature request and before setContentView, which
        // the no-title request depends on.
        superAppUpdateOnCreate(savedInstanceState);
        setContentView(R.layout.m);
        SpannableString title = getSpanString(getResources().getString(R.string.io));
        // The action bar can be absent with the no-title feature, so the custom title setup is
        // skipped and only the message text gets styled.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.b);
            // Assumes the root view of R.layout.b is a TextView; any other root type throws
            // ClassCastException here.
            TextView customTitleView = (TextView) getSupportActionBar().getCustomView();
            customTitleView.setTypeface(mFontUtil
                    .loadTypeface("NHaasGroteskTXStd-65Md.otf"));
            customTitleView.setText(title);
        }
        /* Set the typeface for the text view message. */
        TextView messageText = (TextView) findViewById(R.id.fM);
        messageText.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        messageText.setText(R.string.im);
    }

    /**
     * @param str the text to wrap
     * @return a spannable copy of the text
     */
    public SpannableString getSpanString(CharSequence str) {
        return new SpannableString(str);
    }

    /**
     * Exists only to call super.onCreate, so overriding it replaces the base-class setup.
     */
    public void superAppUpdateOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Base resume runs before the analytics session starts; onPause mirrors this by pausing
        // first and then stopping the session.
        superAppUpdateOnResume();
        analyticsSessionStart();
    }

    void superAppUpdateOnResume() {
        super.onResume();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        superAppUpdateOnPause();
        analyticsSessionStop();
    }

    void superAppUpdateOnPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.ui.nab.NabBaseActivity#initView()
     */
    @Override
    public void initView() {
        Button button2 = (Button) findViewById(R.id.kc);
        button2.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read again on each click, so it reflects whatever account properties
                // are stored at that moment.
                String upgradeUrl = getUpgradeURL();
                if (upgradeUrl != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
                    startActivity(browserIntent);
                }
                // Finishes even when no URL was found, so a click always closes the screen.
                finish();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back are consumed, so the button is the only way to leave this screen.
        if (KeyEvent.KEYCODE_MENU == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * The account properties' "url" config value, which the engine's parser keeps as the config's
     * region. Returns null when no account properties are stored or they have no config.
     */
    private String getUpgradeURL() {
        SharedPreferenceDocumentStore treasure = Treasure.open(getApplicationContext(), "Account_props");
        AccountProperties accountProperties = treasure.getObject("account_properties",
                AccountProperties.class);
        if (accountProperties != null && accountProperties.getConfig() != null) {
            return accountProperties.getConfig().getRegion();
        }
        return null;
    }
}
