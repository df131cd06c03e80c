/*
 * Builds a dialog on a custom layout instead of the stock AlertDialog views. The setters only
 * record the title, message, button texts and listeners in fields, and onCreate reads those fields
 * to fill the layout, so every setter must be called before the dialog is first shown. The message
 * and footer may contain a "##"-delimited segment that becomes a clickable span, opening a web
 * page or the terms of service. All three buttons route to this class's onClick, which calls the
 * matching DialogInterface listener and then dismisses.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

/**
 * Simple classic style AlertDialog with a title, message and buttons, plus an optional secondary message, footer and
 * check box.
 */
public class CustomAlertDialog extends AlertDialog implements android.view.View.OnClickListener {

    @Inject
    protected ActivityLauncher mActivityLauncher;

    protected Context context;

    /**
     * -1 means no resource id was given; onCreate compares against it to decide whether to set
     * text from a resource.
     */
    protected int titleResId = -1, messageResId = -1;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    FontUtil mFontUtil;

    private boolean linksEnabled = true;

    protected CharSequence title, message, secondaryMessage, footerText, checkBoxText, positiveButtonText,
            negativeButtonText, neutralButtonText;

    /**
     * Passed to DialogButtons together with each button text; setButton resets the matching flag
     * to false.
     */
    protected boolean negativeDismisses = false;

    protected boolean positiveDismisses = false;

    protected boolean neutralDismisses = false;

    protected DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

    protected DialogButtons buttons;

    protected TextView footerView;

    protected CompoundButton.OnCheckedChangeListener checkBoxListener;

    /**
     * Reset to false by setCheckBoxText and applied in onCreate as the box's initial state.
     */
    protected boolean checkBoxChecked;

    public CustomAlertDialog(Context context) {
        super(context, R.style.g);
        // The application context must implement Injector; injection fills the @Inject fields that
        // onCreate uses, so it has to happen here, before the dialog is shown.
        this.context = context;
        ((Injector) context.getApplicationContext()).inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.T);

        DialogTitle titleView = (DialogTitle) findViewById(R.id.ct);
        if (-1 != titleResId) {
            titleView.setTitleText(titleResId);
        }
        // A title set with setTitle(CharSequence) overrides a resource title because it is applied
        // second; with neither set, the title view is hidden.
        if (null != title) {
            titleView.setTitleText(title);
        }
        if (null == title && -1 == titleResId) {
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = (TextView) findViewById(R.id.cq);
        messageView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        // Same precedence as the title: message text wins over messageResId. Unlike the title, the
        // message view is not hidden when both are absent.
        if (-1 != messageResId) {
            messageView.setText(messageResId);
        }
        if (null != message) {
            messageView.setText(message);
            if (linksEnabled) {
                SpanTokensHelper.enableLinkMovement(messageView);

                CharSequence messageText = message;
                final String token = "##";
                // The value extractBetween returns for the "##" token is used as the link; if it
                // is empty the message is shown unchanged, otherwise applySpans gets a color, an
                // underline and a click span.
                final String link = (String) SpanTokensHelper.extractBetween(messageText, token);
                messageView.setText(!TextUtils.isEmpty(link) ? SpanTokensHelper.applySpans(messageText, token,
                        new CharacterStyle[] {
                                new ForegroundColorSpan(context.getResources().getColor(R.color.C)),
                                new UnderlineSpan(), new ClickableSpan() {

                                    @Override
                                    public void onClick(View widget) {

                                        try {
                                            String url = link;
                                            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                                                url = "http://" + link;
                                            }
                                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            // NEW_TASK is required because the start goes through
                                            // a plain Context that may not be an Activity; the
                                            // opened page is kept out of recents.
                                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            context.startActivity(myIntent);

                                        } catch (Exception e) {
                                            // Any failure, such as no app being able to handle the
                                            // intent, is only printed, and the dialog stays open.
                                            e.printStackTrace();
                                        }
                                    }

                                } }) : messageText);
                messageView.setVisibility(View.VISIBLE);
            }
        }
        footerView = (TextView) findViewById(R.id.cu);

        // The footer view is optional in the layout, so a missing view skips this block just as
        // missing text does.
        if (null != footerText && null != footerView) {
            SpanTokensHelper.enableLinkMovement(footerView);

            CharSequence footerTextStr = footerText;
            String tosLink = (String) SpanTokensHelper.extractBetween(footerTextStr, "##");
            CharSequence linkedFooterText = footerTextStr;
            if (!TextUtils.isEmpty(tosLink)) {

                ClickableSpan tosSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mActivityLauncher.launchTermsOfService(context.getApplicationContext());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Keeps the default link drawing but removes the underline and uses a
                        // fixed color resource.
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(footerView.getResources().getColor(R.color.ab));
                    }
                };

                linkedFooterText = SpanTokensHelper.applySpans(footerTextStr, "##",
                        new CharacterStyle[] { tosSpan });
            }
            footerView.setText(linkedFooterText);
            footerView.setVisibility(View.VISIBLE);
        }
        TextView secondaryMessageView = (TextView) findViewById(R.id.cr);
        if (null != secondaryMessage) {
            secondaryMessageView.setText(secondaryMessage);
            secondaryMessageView.setVisibility(View.VISIBLE);
        }

        CheckBox checkBoxView = (CheckBox) findViewById(R.id.av);
        // The check box is shown only when text was set; its listener is attached after
        // setChecked, so the initial state does not trigger it.
        if (null != checkBoxText) {
            checkBoxView.setText(checkBoxText);
            checkBoxView.setChecked(checkBoxChecked);
            checkBoxView.setVisibility(View.VISIBLE);
            if (checkBoxListener != null) {
                checkBoxView.setOnCheckedChangeListener(checkBoxListener);
            }
        }

        buttons = (DialogButtons) findViewById(R.id.ac);

        // Empty or null texts leave a button unset; clicks on each button that is set come back to
        // onClick.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            buttons.setPrimaryButton(positiveButtonText, this, positiveDismisses);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            buttons.setTertiaryButton(negativeButtonText, this, negativeDismisses);
        }
        if (!TextUtils.isEmpty(neutralButtonText)) {
            buttons.setSecondaryButton(neutralButtonText, this, neutralDismisses);
        }
        if (mBaseActivityUtils.isCancelOnTouchOutsideDisabled()) {
            setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Both setIcon overloads do nothing, so icons never appear.
     */
    @Override
    @Deprecated
    public void setIcon(int aIcon) {
    }

    @Override
    @Deprecated
    public void setIcon(Drawable aIcon) {
    }

    @Override
    public void setTitle(int aTitleResId) {
        this.titleResId = aTitleResId;
    }

    @Override
    public void setTitle(CharSequence aTitle) {
        this.title = aTitle;
    }

    @Override
    public void setMessage(CharSequence aMessage) {
        this.message = aMessage;
    }

    /**
     * Stores the text and listener for each button constant; unknown constants are ignored, and a
     * later call for the same button replaces the earlier one.
     */
    @Override
    public void setButton(int aButton, CharSequence aText, DialogInterface.OnClickListener aListener) {

        switch (aButton) {
            case DialogInterface.BUTTON_NEUTRAL:
                neutralButtonText = aText;
                neutralListener = aListener;
                this.neutralDismisses = false;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                negativeButtonText = aText;
                negativeListener = aListener;
                this.negativeDismisses = false;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                positiveButtonText = aText;
                positiveListener = aListener;
                this.positiveDismisses = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by view id, and the listener receives that view id as 'which'
        // rather than a BUTTON_ constant.
        if (v.getId() == R.id.cp) {
            if (null != positiveListener) {
                positiveListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.cn) {
            if (null != negativeListener) {
                negativeListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.co) {
            // The neutral listener runs only when neutral text was set.
            if (null != neutralButtonText) {
                if (null != neutralListener) {
                    neutralListener.onClick(this, v.getId());
                }
            }
        }
        // Dismisses after every click, even from buttons with no listener or an unknown id.
        this.dismiss();
    }

    public final void setCheckBoxText(CharSequence text) {
        // A null text is ignored, which keeps any earlier text and checked state.
        if (null != text) {
            this.checkBoxText = text;
            this.checkBoxChecked = false;
        }
    }

    public final void setCheckBoxListener(CompoundButton.OnCheckedChangeListener listener) {
        // A null listener is ignored, so a listener that is already set cannot be cleared here.
        if (null != listener) {
            this.checkBoxListener = listener;
        }
    }
}
