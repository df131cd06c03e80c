/*
 * Shows a screen without a title bar whose text contains a clickable link, built from a string
 * resource split at ## markers by SpanTokensHelper.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;

import javax.inject.Inject;

public class ReedemNow extends NabBaseActivity {

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView; requesting
        // one after content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk);
    }

    @Override
    public void initView() {
        makeRegisterNowClickable();
    }

    private void makeRegisterNowClickable() {
        TextView tv = (TextView) findViewById(R.id.gY);
        String registerNow = getString(R.string.nj);

        // applySpans receives the text, the ## token and two styles: an underline and a
        // LinkClickableSpan built from R.string.nk and the application context.
        tv.setText(SpanTokensHelper.applySpans(registerNow,
                 "##",
                new CharacterStyle[]{
                        new UnderlineSpan(),
                        new LinkClickableSpan(getString(R.string.nk),
                                getApplicationContext())}));
        // Without LinkMovementMethod the TextView does not pass taps to the clickable span, so the
        // link would do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setVisibility(View.VISIBLE);
    }
}
