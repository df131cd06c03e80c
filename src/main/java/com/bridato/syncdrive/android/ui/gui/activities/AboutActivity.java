/*
 * Hosts the about screens in one container, R.id.dI, swapping between an AboutFragment and detail
 * fragments chosen by the "name" extra. onCreate shows the fragment named by the launching intent,
 * or after recreation looks it up by tag. replaceFragment, the FragmentsReplaceableInterface entry
 * point that back navigation also uses, swaps in a new fragment, makes the args the intent's
 * extras and stores them through mActivityStateHandler. The back key and the Up button share one
 * path: from a detail fragment they return to AboutFragment. From AboutFragment they finish the
 * activity, first opening NabSettingsActivity when it is the task root.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.android.tos.TermsOfServicesManager;

import javax.inject.Inject;

public class AboutActivity extends BaseActivity
        implements Constants, FragmentsReplaceableInterface {

    @Inject
    protected IntentActivityManager mIntentActivityManager;
    /**
     * The fragment now shown in R.id.dI; handleBackFragment tests its type to decide whether back
     * leaves a detail page or the activity.
     */
    protected Fragment currentFragment;

    @Inject
    TermsOfServicesManager tosAcceptManager;
    @Inject
    CustomTypefaceSpan mCustomTypefaceSpan;
    private boolean ignoreHome;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The window feature has to be requested before any content is added, so this call
        // precedes super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setSupportProgressBarIndeterminateVisibility(false);

        // When getExited reports true, the layout, title and fragments are all skipped.
        if (!getExited()) {
            setContentView(R.layout.k);

            // The "name" extra serves as both the action bar title and the fragment tag; a missing
            // or empty value falls back to R.string.X.
            String title = getIntent().getStringExtra("name");
            if ((title == null) || title.isEmpty()) {
                title = getString(R.string.X);
            }
            setActionBarTitle(title);

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeAsUpIndicator(R.drawable.cL);
                bar.setLogo(R.drawable.F);
            }
            if (findViewById(R.id.dI) != null) {
                // On a fresh start the fragment is built from the intent extras. After recreation
                // the fragment manager has already restored it, so it is only looked up by tag.
                // replaceFragment rewrites the intent extras, so the title still matches the tag
                // of the last fragment it added.
                if (savedInstanceState == null) {
                    currentFragment = createFragment(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.dI, currentFragment, title).commit();
                } else {
                    currentFragment = getSupportFragmentManager().findFragmentByTag(title);
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back is always consumed (true is returned) even when the activity finishes, so the
        // default back handling never runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!handleBackFragment()) {
                exitToSettings();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        // android.R.id.home is the action bar's Up button; it gets the same behaviour as the back
        // key.
        if (!ignoreHome && (android.R.id.home == item.getItemId())) {
            if (!handleBackFragment()) {
                exitToSettings();
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void exitToSettings() {
        // When this activity is the task root, finishing would leave the app, so the settings
        // screen is started first.
        if (isTaskRoot()) {
            Intent nabSettings = new Intent(this, NabSettingsActivity.class);
            startActivity(nabSettings);
        }
        finish();
    }

    private boolean handleBackFragment() {
        boolean ret = false;
        setSupportProgressBarIndeterminateVisibility(false);
        // Any fragment other than AboutFragment, including null, counts as a detail page:
        // replaceFragment(null) shows a fresh AboutFragment, and back is reported as handled.
        if (!(currentFragment instanceof AboutFragment)) {
            replaceFragment(null);
            ret = true;
        }
        return ret;
    }

    @Override
    public final void replaceFragment(Bundle args) {
        // The args become the intent's extras, so a recreated activity and the stored state both
        // describe the page now shown; null clears them.
        getIntent().replaceExtras(args);

        String title = getString(R.string.X);
        if (args != null) {
            int index = args.getInt("index");
            // Bundle.getInt returns 0 for a missing "index", so only an explicit 101 calls
            // acceptTOSUpdate.
            if (101 == index) {
                tosAcceptManager.acceptTOSUpdate();
            }
            title = args.getString("name");
            if ((title == null) || title.isEmpty()) {
                // Unlike onCreate, an empty or missing name here becomes "", not R.string.X; only
                // a null args bundle gets the default title.
                title = "";
            }
        }
        setActionBarTitle(title);
        Fragment detailedFragment = createFragment(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.a, R.anim.b);
        transaction.replace(R.id.dI, detailedFragment, title);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();

        if (null != currentFragment) {
            FragmentTransaction removeTransaction = getSupportFragmentManager().beginTransaction();
            removeTransaction.detach(currentFragment);
            removeTransaction.commit();
        }
        currentFragment = detailedFragment;
        // State is saved only when a handler exists and getActionTag, the IntentActivityManager
        // about action name, is non-empty. The saved bundle is the one set as extras at the top of
        // this method.
        if ((mActivityStateHandler != null) && (getActionTag() != null) && !getActionTag()
                .isEmpty()) {
            mActivityStateHandler.storeState(getActionTag(), getIntent().getExtras());
        }
    }

    /**
     * Chooses by the "name" extra: R.string.pH or R.string.lb gives a WebViewFragment, R.string.aC
     * gives an AppVersionFragment, and anything else, including null args, gives an AboutFragment.
     * args is passed on as is, so a null bundle leaves the fragment with no arguments.
     */
    private Fragment createFragment(Bundle args) {
        Fragment fragment = null;
        if (args != null) {
            String title = args.getString("name");
            if (getString(R.string.pH).equals(title) || getString(R.string.lb)
                    .equals(title)) {
                fragment = new WebViewFragment();
            } else if (getString(R.string.aC).equals(title)) {
                fragment = new AppVersionFragment();
            }
        }
        if (fragment == null) {
            fragment = new AboutFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getAboutActionName();
    }

    /**
     * analyticsSessionStart here pairs with analyticsSessionStop in onPause, so each session
     * covers one period in the foreground.
     */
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
}
