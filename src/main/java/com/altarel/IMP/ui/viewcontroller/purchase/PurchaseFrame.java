/*
 * Container view for one plan section: it inflates the purchase frame layout and exposes setters
 * for an HTML-formatted title, a checkmark bullet list and a row of OfferButtons. Buttons are
 * added in call order and, through equal layout weights, share the row's space evenly.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.view.BulletsView;
import com.altarel.RealTimesSDK.R;

public class PurchaseFrame extends RelativeLayout {

    private TextView titleView;
    private BulletsView bulletsView;
    private ViewGroup buttonsContainer;
    
    public PurchaseFrame(Context context) {
        super(context);
        
        inflate(context, R.layout.purchase_frame, this);
        
        titleView = (TextView)findViewById(R.id.title);
        bulletsView = (BulletsView)findViewById(R.id.bullets);
        buttonsContainer = (ViewGroup)findViewById(R.id.buttons);
    }

    public void setTitle(int textId) {
        // The string resource is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        titleView.setText(Html.fromHtml(getResources().getString(textId)));
    }

    public void setBullets(int[] textIds) {
        int themeRescaleDisabler = -1;

        int scaledImageSize = R.dimen.Spec15pt;

        // Image size and bullet spacing are passed as dimension resource ids, not pixel values.
        bulletsView.setBulletResources(R.drawable.icn_checkmark_bullets, textIds, scaledImageSize,
            themeRescaleDisabler, R.dimen.purchase_flows_bullets_spacing);
    }

    /**
     * Margin in pixels given to each side of a gap, so neighbouring buttons end up 4 + 4 = 8
     * pixels apart.
     */
    private static final int SPACING_MARGIN = 4;

    public void addOfferButton(OfferButton button) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);

        int buttonIndex = buttonsContainer.getChildCount();
        
        // The first button gets no margins; each later one takes a left margin and gives its
        // predecessor a right margin, so when a third is added the second gains its right margin
        // and only the outer edges stay flush.
        if (buttonIndex > 0) {
            ((LinearLayout.LayoutParams)buttonsContainer.getChildAt(buttonIndex - 1).getLayoutParams()).rightMargin = SPACING_MARGIN;
            layoutParams.leftMargin = SPACING_MARGIN;
        }

        button.setLayoutParams(layoutParams);
        
        buttonsContainer.addView(button);
    }
}
