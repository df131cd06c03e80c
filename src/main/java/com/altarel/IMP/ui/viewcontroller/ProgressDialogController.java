/*
 * Shows a modal progress dialog with a title, a message, a bar and a percentage label. Callers set
 * the title, progress text and maximum before presenting; setters also update views that already
 * exist. presentWithAction shows the dialog and posts the given action once the view is about to
 * appear, so work starts only after the views exist. setProgress moves the bar and posts a shared
 * PercentageUpdater to refresh the label; dismissal drops that updater so later progress calls do
 * nothing. The cancel button dismisses with 0.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public class ProgressDialogController extends ViewController
{
    /**
     * An empty title is used unless setTitle or a non-zero titleResId supplies one; the resource
     * id wins when both are present.
     */
    private String title = "";
    private String messageText;
    private int titleResId;
    private int progressTextResId;
    private int maxProgress;
    private TextView progressText;
    private TextView percentageText;
    private ProgressBar progressBar;
    private PercentageUpdater percentageUpdater = new PercentageUpdater();
    private Runnable onShownAction;
    
    public void setTitle(String s){
        title = s != null ? s : "";
    }
    
    /**
     * Stored for onCreateContentView and applied immediately when the view already exists.
     */
    public void setProgressTextResId(int resId){
        this.progressTextResId = resId;
        if (progressText != null){
            progressText.setText(resId);
        }
    }
    
    public void setMaxProgress(int maxProgress){
        this.maxProgress = maxProgress;
        if (progressBar != null){
            progressBar.setMax(maxProgress);
        }
    }
    
    /**
     * Does nothing before the view is created or after dismissal. One updater is reused, so
     * several posts before it runs all show the latest value.
     */
    public void setProgress(int progress){
        if (progressBar != null && percentageUpdater != null){
            percentageUpdater.setPercentage((float)progress);
            percentageText.post(percentageUpdater);
            
            progressBar.setProgress(progress);
        }
    }
    
    public void presentWithAction(Runnable action, PresentationCompletionHandler completionHandler){
        this.onShownAction = action;
        super.showModal(completionHandler);
    }
    
    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }
       
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View cv = inflater.inflate(R.layout.progress_dialog, container, false);
        
        TextView title = (TextView) cv.findViewById(R.id.title_view);
        // A resource id of 0 means none was given, so the plain string is used.
        if (titleResId != 0){
            title.setText(titleResId);
        } else {
            title.setText(this.title);
        }
        
        progressText = (TextView) cv.findViewById(R.id.progress_text);
        if (progressTextResId != 0) {
            progressText.setText(progressTextResId);
        } else {
            progressText.setText(messageText);
        }
        
        percentageText = (TextView) cv.findViewById(R.id.percentage_text);
        
        progressBar = (ProgressBar) cv.findViewById(R.id.progress_bar);
        progressBar.setMax(maxProgress);
        
        View cancelButton = cv.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(0);
            }
        });
        
        return cv;
    }
    
    @Override
    protected void willDismiss(int reason) {
        // Clearing the updater turns any later setProgress into a no-op.
        percentageUpdater = null;
    }
    
    @Override
    protected void viewWillAppear() {
        if (onShownAction != null){
            // Posting to the bar runs the action on the UI thread after the current message, once
            // the dialog is being shown.
            progressBar.post(onShownAction);
        }
    }
    
    private class PercentageUpdater implements Runnable {
        
        private float percentage;
        
        public void setPercentage(float percentage){
            this.percentage = percentage;
        }
        
        @Override
        public void run(){
            if (percentageText != null){
                // The value is clamped to 0..100; with maxProgress 200, progress 50 shows "25%"
                // and progress 250 shows "100%".
                int value = (int) Math.max(Math.min((percentage/maxProgress) * 100, 100), 0);
                percentageText.setText(Integer.toString(value) + "%");
            }
        }
    }
}
