/*
 * Builds one tappable offer tile and fills its billing label, price text, savings line and action
 * button from the given Offer, with one-time or subscription wording chosen by the offer type.
 * Clicks on the inner button go to a listener kept by the overridden setOnClickListener, with this
 * tile as the source, so a handler can call getOffer() to learn which offer was picked.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.purchase.Offer;
import com.altarel.RealTimesSDK.R;

public class OfferButton extends LinearLayout implements OnClickListener {

    private Offer offer;
    private OnClickListener clickListener;

    public OfferButton(Context context, Offer offer, int accentColor) {
        super(context);

        this.offer = offer;
        inflate(context, R.layout.purchase_button, this);
        setBackgroundColor(0x66FFFFFF);
        
        TextView billingOccurence = (TextView)findViewById(R.id.billing_occurence);
        int occurrenceMessage;

        // In-app offers get the single-story label; any other type is treated as a subscription,
        // shown as monthly for MONTHLY recurrence and as yearly for every other recurrence.
        if (offer.getType() == Offer.IN_APP_TYPE) {
            occurrenceMessage = R.string.purchase_flow_one_premium_story;
        } else {

            if (offer.getRecurrence() == Offer.BillingRecurrence.MONTHLY) {
                occurrenceMessage = R.string.purchase_flow_monthly;
            } else {
                occurrenceMessage = R.string.purchase_flow_yearly;
            }
        }

        billingOccurence.setText(occurrenceMessage);

        TextView price = (TextView)findViewById(R.id.price);
        price.setText(offer.getSku());

        TextView saveText = (TextView)findViewById(R.id.save_text);

        // The offer's quantity is the argument to the save-percentage format string; without a
        // quantity the line is set to empty text.
        if (offer.isQuantitySpecified()) {
            saveText.setText(String.format(context.getString(R.string.purchase_flow_save_percentage), offer.getQuantity()));
        } else {
            saveText.setText("");
        }

        Button button = (Button)findViewById(R.id.button);
        button.setTextColor(accentColor);

        if (offer.getType() == Offer.IN_APP_TYPE) {
            button.setText(R.string.purchase_flow_buy_now);
        } else {
            button.setText(R.string.purchase_flow_upgrade_now);
        }

        button.setOnClickListener(this);
    }

    /**
     * The listener is stored for onClick instead of being attached to the whole tile, so only taps
     * on the inner button reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Reports the tile itself, not the inner button, as the clicked view.
        clickListener.onClick(this);
    }

    public Offer getOffer() {
        return offer;
    }
}
