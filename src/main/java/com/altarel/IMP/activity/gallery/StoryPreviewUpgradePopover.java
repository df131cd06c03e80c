/*
 * Shows a popover, centered on an anchor view, with close, reset and upgrade buttons, and reports
 * the user's choice through a CompletionHandler. presentFromView builds the popover, wires the
 * three buttons and shows it. Reset and upgrade only call the handler and leave the popover open,
 * while close dismisses it. On dismissal, onDismiss clears the popover reference and then calls
 * onDismissed.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;

final public class StoryPreviewUpgradePopover implements View.OnClickListener, Popover.DismissListener {

    public interface CompletionHandler  {
        public void onDismissed(StoryPreviewUpgradePopover popover);
        public void onReset(StoryPreviewUpgradePopover popover);
        public void onUpgrade(StoryPreviewUpgradePopover popover);
    }
    
    private Popover mPopover;
    private CompletionHandler mCompletionHandler;

    private View mCloseButton;
    private View mResetButton;
    private View mUpgradeButton;
    
    public void presentFromView(View anchorView, CompletionHandler completionHandler) {
        Context context = anchorView.getContext();
        
        mPopover = new Popover(context);
        mPopover.setDismissListener(this);
        mPopover.setContentResourceKeepTag(R.layout.gallery_preview_story_upgrade_layout);
        mPopover.setBubbleBackground(R.drawable.popover_white);
        mPopover.setOutsideTouchable(true);
        mPopover.setBackKeyDismissDisabled(true);
        
        View contentView = mPopover.getContentView();
        
        mCloseButton = contentView.findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);
        
        mResetButton = contentView.findViewById(R.id.reset);
        mResetButton.setOnClickListener(this);
        
        mUpgradeButton = contentView.findViewById(R.id.upgrade);
        mUpgradeButton.setOnClickListener(this);
        
        // The handler is stored before the popover is shown, so it is in place for any click or
        // dismissal.
        mCompletionHandler = completionHandler;

        mPopover.showAtOffset(anchorView, 0, 0, Gravity.CENTER, null);
    }
    
    public void dismiss() {
        // Does nothing before presentFromView or after a dismissal has cleared mPopover.
        if (mPopover != null) {   
            mPopover.dismiss();
        }
    }     
    
    @Override
    public void onDismiss() {
        // The null check turns a repeated dismissal callback into a no-op. The field is cleared
        // before the handler runs, so a dismiss() made from onDismissed does nothing.
        if (mPopover != null) {
            mPopover = null;
            mCompletionHandler.onDismissed(this);
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {
            this.dismiss();
        } 
        else if (view == mResetButton) {
            mCompletionHandler.onReset(this);
        }
        else if (view == mUpgradeButton) {
            mCompletionHandler.onUpgrade(this);
        }
    }
}
