/*
 * Terms screen that keeps its accept button disabled until the scrolling terms text is fully
 * visible or has been scrolled to its end. loadView builds the views and runs again on every
 * configuration change, while termsAndConditionsRead and chekTosForFirstTime are fields that
 * survive those rebuilds. Accept sends decision 8 through eligibilityUtils. "No thanks" opens
 * VzSelectsPlanActivity for a result, and onActivityResult passes that screen's outcome on before
 * finishing. Back is disabled, so the user has to tap one of the two buttons.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.customViews.FontTextView;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;
import com.bridato.syncdrive.android.ui.vzselect.VzSelectScrollState;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class VzSelectsTosScreenActivity extends NabBaseActivity
        implements View.OnClickListener, VzSelectScrollState {

    protected FontTextView scrollableFontTextView;

    protected Button mAcceptButton;

    protected FontTextView noThanksView;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    IntentFactory mIntentFactory;

    boolean termsAndConditionsRead;

    boolean chekTosForFirstTime;

    TextView vzSelectTosTitle;

    TextView vzSelectTosCaption;

    /**
     * The lint check is silenced because super.onCreate is reached through superOnCreate.
     * Injection runs first so that loadView finds mNabUtil and mSpanTokensHelper already set.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getInjector().inject(this);
        superOnCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        loadView();
    }

    void loadView() {
        this.setContentView(R.layout.cL);
        this.scrollableFontTextView = (FontTextView) findViewById(R.id.hs);
        mAcceptButton = (Button) findViewById(R.id.kB);
        noThanksView = (FontTextView) findViewById(R.id.kD);
        vzSelectTosTitle = (FontTextView) findViewById(R.id.kF);
        vzSelectTosCaption = (FontTextView) findViewById(R.id.kw);
        String storageValue = mNabUtil.getAvailableStorageValue(signUpObject);
        vzSelectTosTitle.setText(getFormattedString(R.string.qV, storageValue));
        vzSelectTosCaption.setText(getFormattedString(R.string.qT, storageValue));
        // Hands this activity to the text view as its VzSelectScrollState, whose
        // scrollBottomReached enables the button; onDestroy sets it back to null.
        scrollableFontTextView.setScrollState(this);
        // The button starts disabled on every rebuild; enableAcceptButton at the end enables it
        // again if the terms were already read.
        mAcceptButton.setEnabled(false);
        mAcceptButton.setOnClickListener(this);
        noThanksView.setOnClickListener(this);
        formatText(this.getString(R.string.qU), "##", scrollableFontTextView);
        isSignUpDataClassAlreadyLaunched = false;
        isSignUpPromotionAlreadyLaunched = false;
        // Stops the parent from taking the touch so the text scrolls by itself; returning false
        // lets the view's own touch handling still run.
        this.scrollableFontTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                scrollableFontTextView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        enableAcceptButton();
    }

    protected CharSequence getFormattedString(int id, String text) {
        return Html.fromHtml(getString(id, text));
    }

    protected void enableAcceptButton() {
        // If the terms are already read, the button is enabled at once. Otherwise the fit check is
        // scheduled only in portrait and only once per activity, since chekTosForFirstTime is
        // never cleared.
        if (termsAndConditionsRead) {
            mAcceptButton.setEnabled(true);
        } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation
                && !chekTosForFirstTime) {
            termsAndConditionVisible();
            chekTosForFirstTime = true;
        }
    }

    protected void termsAndConditionVisible() {
        scrollableFontTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the check runs for a single layout
                        // pass.
                        scrollableFontTextView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        // pos is the bottom of the visible area in text coordinates, and the terms
                        // count as read when the view is taller than the bottom of the line at
                        // that point. With height 800, scroll 0 and text ending at 600, 800 > 600
                        // enables the button; with 2000 px of text, the line at 800 ends at or
                        // below 800, so the button stays off.
                        int pos = scrollableFontTextView.getHeight() + scrollableFontTextView.getScrollY();
                        Layout layout = scrollableFontTextView.getLayout();
                        int line = layout.getLineForVertical(pos);
                        if (scrollableFontTextView.getHeight() > layout.getLineBottom(line)) {
                            termsAndConditionsRead = true;
                            mAcceptButton.setEnabled(termsAndConditionsRead);
                        }
                    }
                });
    }

    @Override
    public void scrollBottomReached() {
        termsAndConditionsRead = true;
        mAcceptButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        superVzSelectTosScrOnResume();
        analyticsSessionStart();
        eligibilityUtils.cancelVZSelectHuxNotification();
        // Each resume starts undecided, so pausing without a button tap lets onPause re-check
        // notification eligibility.
        hasUserDecided = false;
        registerLocalUpdateAccountBroadcastReceiver(this);
    }

    void superVzSelectTosScrOnResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        superVzSelectTosScrOnPause();
        if (isIniatedFromHux && !hasUserDecided) {
            eligibilityUtils.checkEligibilityForNotification(this);
        }
        analyticsSessionStop();
        unRegisterLocalUpdateAccountReceiver();
    }

    void superVzSelectTosScrOnPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout for the new configuration; the read state carries over through
        // the fields.
        loadView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scrollableFontTextView.setScrollState(null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Result code 3 finishes without setting a new result, OK and CANCELED pass the child's
        // back-key action on, and any other code leaves this screen open.
        if (3 == resultCode) {
            finish();
        } else if (RESULT_OK == resultCode || RESULT_CANCELED == resultCode) {
            handlePrevBackKeyAction(resultCode, data);
            finish();
        }
    }

    void handlePrevBackKeyAction(int resultCode, Intent data) {
        // With no data the back-key action is 1, but a data intent that lacks the extra yields 0.
        int backKeyAction = 1;
        if (data != null) {
            backKeyAction = data
                    .getIntExtra("back_key_action", 0);
        }
        setResultData(resultCode, backKeyAction);
    }

    public Injector getInjector() {
        return (Injector) getApplicationContext();
    }

    @Override
    public void initView() {
        // no view be initialized here
    }

    @Override
    public void getActivityExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        getParcelable(bundle);
    }

    public void getParcelable(Bundle bundle) {
        // This key differs from "sign_up_object_13_5", the key onClick uses to pass the object to
        // VzSelectsPlanActivity.
        signUpObject = (SignUpObject)bundle.getParcelable("bundle_key_sign_up_object");
    }

    public void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty, so back neither finishes the screen nor sets a result.
     */
    @Override
    public void onBackPressed() {
        // no back functionality here
    }

    void formatText(CharSequence text, String token, TextView tosFont) {
        tosFont.setMovementMethod(getLinkScrollableMovementMethodInstance());
        // The "##" token, the link color and two spans (the legal link, then the FAQ link) go to
        // colorizeSegments. The movement method set above is what lets those spans respond to
        // touches while the text still scrolls.
        tosFont.setText(mSpanTokensHelper
                .colorizeSegments(text, token, getResources().getColor(R.color.B),
                        new CharacterStyle[]{getLinkClickableSpan("verizon-selects-legal", this, true),
                        getLinkClickableSpan("verizon-select-faq", this, true)}));
    }

    public LinkScrollableMovementMethod getLinkScrollableMovementMethodInstance() {
        return new LinkScrollableMovementMethod();
    }

    protected LinkClickableSpan getLinkClickableSpan( String urlKey, Context context, boolean isUnderline) {
        return new LinkClickableSpan(urlKey,  context, isUnderline);
    }

    @Override
    public void onClick(View v) {
        // Either button counts as a decision, so onPause will not re-check notification
        // eligibility.
        hasUserDecided = true;
        if (v.getId() == R.id.kD) {
            Intent intent = IntentFactory.createIntentForClass(this, VzSelectsPlanActivity.class);
            // VzSelectsPlanActivity.onCreate reads the SignUpObject back from this key, and
            // request code 2 returns through onActivityResult.
            intent.putExtra("sign_up_object_13_5", signUpObject);
            intent.putExtra("bundle_key_from_hhux", isFromHuxNotification);
            startActivityForResult(intent, 2);
        } else if (v.getId() == R.id.kB) {
            registerLocalUpdateAccountBroadcastReceiver(this);
            // Sends decision 8; the third argument is the negation of isIniatedFromHux.
            eligibilityUtils.checkExpiredAndUpdateAccount(this,
                    8, !isIniatedFromHux, true);
        }
    }

    /**
     * Scrolling movement that also fires links: it turns a touch into a character offset and calls
     * the first ClickableSpan found there.
     */
    public class LinkScrollableMovementMethod extends ScrollingMovementMethod {
        public boolean isSpannable(Object buf) {
            return buf instanceof Spanned;
        }

        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            if (!isSpannable(widget.getText())) {
                return super.onTouchEvent(widget, buffer, event);
            }
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                int newX = (int) event.getX();
                int newY = (int) event.getY();
                // Converts the touch to layout coordinates by removing padding and adding scroll;
                // a touch at y 50 with top padding 10 and scrollY 300 lands at 340.
                newX -= widget.getTotalPaddingLeft();
                newY -= widget.getTotalPaddingTop();
                newX += widget.getScrollX();
                newY += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(newY);
                int off = layout.getOffsetForHorizontal(line, newX);

                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                // Only the first span at that offset fires, and it fires on ACTION_DOWN rather
                // than on release; every event still reaches ScrollingMovementMethod so dragging
                // keeps scrolling.
                if (links.length != 0) {
                    links[0].onClick(widget);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
