/*
 * A FrameLayout that inflates one fixed layout and lets callers set the text of its title, its
 * subtitle and five detail lines. It has no listeners or checkable state and only displays what it
 * is given. The application context must implement Injector, because the constructor casts it
 * before inflating.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.di.Injector;

public class RestoreScannerView extends FrameLayout {
    protected LayoutInflater layoutInflater;
    private TextView title;
    private TextView subtitle;    
    private TextView firstDetail;
    private TextView secondDetail;
    private TextView thirdDetail;
    private TextView fourthDetail;
    private TextView fifthDetail;
    
    public RestoreScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Injector components = (Injector) context.getApplicationContext();
        components.inject(this);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflated without a parent, so layout params on the layout's root are dropped; addView
        // below gives it this FrameLayout's default params.
        View root = layoutInflater.inflate(R.layout.bq, null);
        
        // Every lookup must succeed in this layout, because the setters call setText on these
        // fields with no null check.
        title = (TextView) root.findViewById(R.id.hn);
        subtitle = (TextView) root.findViewById (R.id.ga);        
        firstDetail = (TextView) root.findViewById(R.id.ku);
        secondDetail = (TextView) root.findViewById(R.id.fi);
        thirdDetail = (TextView) root.findViewById(R.id.cI);
        fourthDetail = (TextView) root.findViewById(R.id.fa);
        fifthDetail = (TextView) root.findViewById(R.id.af);        
        
        addView(root);
    }
    
    /**
     * Each setter replaces the text at once; a null text shows as empty, as TextView.setText
     * treats it.
     */
    public final void setTitle(CharSequence charSequence){
        title.setText(charSequence);
    }  

    public final void setSubtitle(CharSequence charSequence){
        subtitle.setText(charSequence);
    }
    
    public final void setFirstDetail(CharSequence charSequence){
        firstDetail.setText(charSequence);
    }          
    
    public final void setSecondDetail(CharSequence charSequence){
        secondDetail.setText(charSequence);
    }

    public final void setThirdDetail(CharSequence charSequence){
        thirdDetail.setText(charSequence);
    }
    
    public final void setFourthDetail(CharSequence charSequence){
        fourthDetail.setText(charSequence);
    }
    
    public final void setFifthDetail(CharSequence charSequence){
        fifthDetail.setText(charSequence);
    }
}
