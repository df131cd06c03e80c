/*
 * Shows a hint bubble anchored to a view, with a title, a body and a dismiss button, and reports
 * its lifecycle to a CompletionHandler. show inflates the content, wires the button, builds and
 * displays a Popover, then reports didShow. The popover reference and the dismissedByButton flag
 * are the shared state. Every dismissal ends in onDismiss, which clears the popover and reports
 * whether the button caused it.
 */
package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;

public class CoachMarkPopover implements Popover.DismissListener {
    
    private Popover popover;
    private int anchorEdge = 1;
    private int anchorOffset = 1;
    private CompletionHandler completionHandler;
    
    /**
     * Set only by the dismiss button's click, then read and reset in onDismiss. It stays false for
     * any other kind of dismissal, so the handler receives false in that case.
     */
    private boolean dismissedByButton = false;

    public interface CompletionHandler {
        void coachmarkPopupDidShow();
        void coachmarkPopupDidDismiss(boolean byButton);
    }

    public void show(View anchorView, CompletionHandler handler, String coachMarkTitleStr, String coachMarkBodyStr, String coachMarkButtonStr) {
        
        Context context = anchorView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Subclasses choose the layout through getLayoutResId. That layout must still contain the
        // three ids looked up below, or findViewById returns null and the following setText call
        // throws.
        View coachmarkContentView = inflater.inflate(getLayoutResId(), null);

        Button dismissButton = (Button) coachmarkContentView.findViewById(R.id.coach_mark_popup_btn_dismiss);
        dismissButton.setText(coachMarkButtonStr);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss so it is already true when onDismiss runs.
                dismissedByButton = true;
                dismiss();
            }
        });

        TextView coachMarkTitle = (TextView) coachmarkContentView.findViewById(R.id.coach_mark_popup_title_text);
        coachMarkTitle.setText(coachMarkTitleStr);

        TextView coachMarkBody = (TextView) coachmarkContentView.findViewById(R.id.coach_mark_popup_body_text);
        coachMarkBody.setText(coachMarkBodyStr);

        // Stored before the popover is shown, so onDismiss can reach the handler even if the
        // dismissal comes right away.
        completionHandler = handler;

        popover = new Popover(context);
        popover.setArrowResource(R.drawable.coach_mark_popup_pointer);
        popover.setDismissListener(this);
        popover.setContentView(coachmarkContentView);
        popover.setBubbleBackground(R.drawable.coach_mark_popup_blue_background);
        popover.setOutsideTouchable(true);
        popover.setBackKeyDismissDisabled(true);
        popover.showWithDirections(anchorView, anchorEdge, 0, 0, anchorOffset);

        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidShow();
        }
    }

    public void dismiss() {
        if (popover != null) {
            popover.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // The null check, together with clearing the field on the next line, means only the first
        // onDismiss after a show notifies the handler. Later calls do nothing.
        if (popover != null) {
            popover = null;
            // The flag is copied and cleared before notifying, so a handler that calls show again
            // starts with false.
            boolean byButton = dismissedByButton;
            dismissedByButton = false;
            notifyDismissed(byButton);
        }
    }
    
    public boolean isShowing() {
        return ((popover != null) && popover.isShowing());
    }
    
    protected int getLayoutResId() {
        return R.layout.coach_mark_popup;
    }
    
    protected final void notifyDismissed(boolean byButton) {
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidDismiss(byButton);
        }
    }

}
