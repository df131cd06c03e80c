/*
 * A FrameLayout that inflates one fixed layout and exposes its parts through setters. The parts
 * are a title and subtitle, six option rows each made of a checkbox with a detail and a sub-detail
 * text, a seventh row with a detail and a status label, and an action button. Callers fill texts
 * and enable, check or read each checkbox row by row, and use getEnabledCount and getCheckedCount
 * to look at all six at once. All six checkboxes share one click listener, so it must tell them
 * apart by the clicked view; the action button gets its own listener.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

public class RestoreActionView extends FrameLayout {
    /**
     * Set by the members-injection adapter during components.inject in the constructor; it is
     * package-private because that adapter writes it directly.
     */
    @Inject
    FontUtil mFontUtil;
    private LayoutInflater layoutInflater;
    private TextView title;
    private TextView subtitle;
    private CheckBox firstCheckBox;
    private TextView firstDetail;
    private TextView firstSubDetail;
    private CheckBox secondCheckBox;
    private TextView secondDetail;
    private TextView secondSubDetail;
    private CheckBox thirdCheckBox;
    private TextView thirdDetail;
    private TextView thirdSubDetail;
    private CheckBox fourthCheckBox;
    private TextView fourthDetail;
    private TextView fourthSubDetail;
    private CheckBox fifthCheckBox;
    private TextView fifthDetail;
    private TextView fifthSubDetail;
    private CheckBox sixthCheckBox;
    private TextView sixthDetail;
    private TextView sixthSubDetail;
    private TextView seventhDetail;
    private TextView seventhStatus;
    private TextView actionButton;
    /**
     * Needs an application context that implements Injector, or the cast throws
     * ClassCastException. Every lookup below must find its view, because the setters dereference
     * these fields without null checks.
     */
    public RestoreActionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Injector components = (Injector) context.getApplicationContext();
        components.inject(this);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so layout params on the layout's root are dropped and addView
        // at the end gives it this FrameLayout's default params.
        View root = layoutInflater.inflate(R.layout.bm, null);

        title = (TextView) root.findViewById(R.id.ga);
        subtitle = (TextView) root.findViewById(R.id.gb);

        firstCheckBox = (CheckBox) root.findViewById(R.id.fZ);
        firstDetail = (TextView) root.findViewById(R.id.ku);
        firstSubDetail = (TextView) root.findViewById(R.id.kv);

        secondCheckBox = (CheckBox) root.findViewById(R.id.kt);
        secondDetail = (TextView) root.findViewById(R.id.fi);
        secondSubDetail = (TextView) root.findViewById(R.id.fj);
        
        thirdCheckBox = (CheckBox) root.findViewById(R.id.fg);
        thirdDetail = (TextView) root.findViewById(R.id.cI);
        thirdSubDetail = (TextView) root.findViewById(R.id.cJ);
        
        fourthCheckBox = (CheckBox) root.findViewById(R.id.cH);
        fourthDetail = (TextView) root.findViewById(R.id.fa);
        fourthSubDetail = (TextView) root.findViewById(R.id.fb);
        
        fifthCheckBox = (CheckBox) root.findViewById(R.id.eZ);
        fifthDetail = (TextView) root.findViewById(R.id.af);
        fifthSubDetail = (TextView) root.findViewById(R.id.ag);
        
        sixthCheckBox = (CheckBox) root.findViewById(R.id.ae);
        sixthDetail = (TextView) root.findViewById(R.id.jP);
        sixthSubDetail = (TextView) root.findViewById(R.id.dg);
                
        // The seventh row has no checkbox, so it is left out of setOnClickListeners and both
        // counts; its colors are driven by setSeventhStatus.
        seventhDetail = (TextView) root.findViewById(R.id.df);
        seventhStatus = (TextView) root.findViewById(R.id.hd);
        
        actionButton = (TextView) root.findViewById(R.id.fc);

        addView(root);
    }

    /**
     * Registers one listener on all six checkboxes, replacing any earlier one on each; the
     * listener receives the clicked CheckBox and must compare it, or its id, to know the row. The
     * setXCheckBoxChecked methods change state without a click, so they never reach this listener.
     */
    public final void setOnClickListeners(OnClickListener listener){
        firstCheckBox.setOnClickListener(listener);
        secondCheckBox.setOnClickListener(listener);
        thirdCheckBox.setOnClickListener(listener);
        fourthCheckBox.setOnClickListener(listener);
        fifthCheckBox.setOnClickListener(listener);
        sixthCheckBox.setOnClickListener(listener);
    }  
    
    /**
     * Counts how many of the six checkboxes are enabled, from 0 to 6; for example, with only the
     * first and fourth disabled it returns 4.
     */
    public final int getEnabledCount(){
        int enabledCount = 0; 
        
        if(firstCheckBox.isEnabled()){
            enabledCount++;
        }
        if(secondCheckBox.isEnabled()){
            enabledCount++;
        }
        if(thirdCheckBox.isEnabled()){
            enabledCount++;
        }
        if(fourthCheckBox.isEnabled()){
            enabledCount++;
        }
        if(fifthCheckBox.isEnabled()){
            enabledCount++;
        }
        if(sixthCheckBox.isEnabled()){
            enabledCount++;
        }                         
                
        return enabledCount;   
    }
    
    /**
     * Counts the checked boxes among the six, from 0 to 6, without looking at enabled state. A box
     * that was checked and then disabled still counts: with rows one and two checked and row two
     * disabled the result is 2, while getEnabledCount gives 5.
     */
    public final int getCheckedCount(){
        int checkedCount = 0; 
        
        if(firstCheckBox.isChecked()){
            checkedCount++;
        }
        if(secondCheckBox.isChecked()){
            checkedCount++;
        }
        if(thirdCheckBox.isChecked()){
            checkedCount++;
        }
        if(fourthCheckBox.isChecked()){
            checkedCount++;
        }
        if(fifthCheckBox.isChecked()){
            checkedCount++;
        }
        if(sixthCheckBox.isChecked()){
            checkedCount++;
        }                
                
        return checkedCount;   
    }    

    public final void setTitle(CharSequence charSequence){
        title.setText(charSequence);
    }

    public final void setSubtitle(CharSequence charSequence) {
        subtitle.setText(charSequence);
    }

    /**
     * Disabling only blocks user toggling; the checked state is kept and can still be changed by
     * the matching setter. The same holds for every row.
     */
    public final void setFirstCheckBoxEnabled(boolean enabled) {
        firstCheckBox.setEnabled(enabled);
    }

    public final boolean isFirstChecked() {
        return firstCheckBox.isChecked();
    }

    public final void setFirstCheckBoxChecked(boolean checked) {
        firstCheckBox.setChecked(checked);
    }

    public final void setFirstDetail(CharSequence charSequence) {
        firstDetail.setText(charSequence);
    }

    public final void setFirstSubDetail(CharSequence charSequence) {
        firstSubDetail.setText(charSequence);
    }
    
    public final void setSecondCheckBoxEnabled(boolean enabled) {
        secondCheckBox.setEnabled(enabled);
    }

    public final boolean isSecondChecked() {
        return secondCheckBox.isChecked();
    }
    
    public final void setSecondCheckBoxChecked(boolean checked) {
        secondCheckBox.setChecked(checked);
    }    

    public final void setSecondDetail(CharSequence charSequence) {
        secondDetail.setText(charSequence);
    }

    public final void setSecondSubDetail(CharSequence charSequence) {
        secondSubDetail.setText(charSequence);
    }  
    
    public final void setThirdCheckBoxEnabled(boolean enabled) {
        thirdCheckBox.setEnabled(enabled);
    }

    public final boolean isThirdChecked() {
        return thirdCheckBox.isChecked();
    }

    public final void setThirdCheckBoxChecked(boolean checked) {
        thirdCheckBox.setChecked(checked);
    }    
    
    public final void setThirdDetail( CharSequence charSequence) {
        thirdDetail.setText(charSequence);
    }

    public final void setThirdSubDetail(CharSequence charSequence) {
        thirdSubDetail.setText(charSequence);
    }
    
    public final void setFourthCheckBoxEnabled(boolean enabled) {
        fourthCheckBox.setEnabled(enabled);
    }

    public final boolean isFourthChecked() {
        return fourthCheckBox.isChecked();
    }

    public final void setFourthCheckBoxChecked(boolean checked) {
        fourthCheckBox.setChecked(checked);
    }    
    
    public final void setFourthDetail( CharSequence charSequence) {
        fourthDetail.setText(charSequence);
    }

    /**
     * Only the fourth row can hide its sub-detail; showing sets the text and makes it VISIBLE in
     * one call.
     */
    public final void showFourthSubDetail(CharSequence charSequence) {
        fourthSubDetail.setText(charSequence);
        fourthSubDetail.setVisibility(View.VISIBLE);
    }
    
    /**
     * Uses GONE, so the row gives up the space; the old text stays, but the next show call always
     * replaces it.
     */
    public final void hideFourthSubDetail() {
        fourthSubDetail.setVisibility(View.GONE);
    }    
    
    public final void setFifthCheckBoxEnabled(boolean enabled) {
        fifthCheckBox.setEnabled(enabled);
    }

    public final boolean isFifthChecked() {
        return fifthCheckBox.isChecked();
    }

    public final void setFifthCheckBoxChecked(boolean checked) {
        fifthCheckBox.setChecked(checked);
    }    
    
    public final void setFifthDetail( CharSequence charSequence) {
        fifthDetail.setText(charSequence);
    }

    public final void setFifthSubDetail(CharSequence charSequence) {
        fifthSubDetail.setText(charSequence);
    }

    public final void setSixthCheckBoxEnabled(boolean enabled) {
        sixthCheckBox.setEnabled(enabled);
    }

    public final boolean isSixthChecked() {
        return sixthCheckBox.isChecked();
    }

    public final void setSixthCheckBoxChecked(boolean checked) {
        sixthCheckBox.setChecked(checked);
    }    
    
    public final void setSixthDetail( CharSequence charSequence) {
        sixthDetail.setText(charSequence);
    }

    public final void setSixthSubDetail(CharSequence charSequence) {
        sixthSubDetail.setText(charSequence);
    }         
    
    public final void setSeventhDetail(CharSequence charSequence){
        seventhDetail.setText(charSequence);
    }

    /**
     * Switches the seventh row between two looks: true shows string lI and paints both status and
     * detail in color n, false shows string mc and paints both in color V. Both are recolored
     * together so the detail matches the status; the detail's text is left as setSeventhDetail set
     * it.
     */
    public final void setSeventhStatus(boolean enabled){
        if(enabled){
            seventhStatus.setText(R.string.lI);
            seventhStatus.setTextColor(getResources().getColor(R.color.n));
            seventhDetail.setTextColor(getResources().getColor(R.color.n));
        }else{
            seventhStatus.setText(R.string.mc);
            seventhStatus.setTextColor(getResources().getColor(R.color.V));
            seventhDetail.setTextColor(getResources().getColor(R.color.V));            
        }
    }

    /**
     * This listener is separate from the one set by setOnClickListeners, which never reaches the
     * action button.
     */
    public final void setActionClickListener(OnClickListener onClickListener){
        actionButton.setOnClickListener(onClickListener);
    }
    
    /**
     * Takes a string resource id, not text; an id that is not a string resource makes setText
     * throw Resources.NotFoundException.
     */
    public final void setActionText(int resource){
        actionButton.setText(resource);
    }

    /**
     * The action button is the messages row's time range label: it shows once that row has its
     * text and label (RestoreActionFragment calls this after setting them).
     */
    public final void updateMessagesRow() {
        // Nothing in this class hides the button again, so before this call its visibility is
        // whatever the inflated layout gives it.
        actionButton.setVisibility(View.VISIBLE);
    }
}
