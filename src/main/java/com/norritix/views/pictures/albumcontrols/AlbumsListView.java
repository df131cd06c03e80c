/*
 * Reads five styled attributes once at construction: border width, image width and height, and
 * normal and selected border colours. It exposes them through plain getters and setters for other
 * code to read.
 */
package com.norritix.views.pictures.albumcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.norritix.R;

public class AlbumsListView extends ListView{
    
    int iBorderWidth;
    int iNormalBorderColor;
    int iSelectedBorderColor;
    int iImageWidth;
    int iImageHeight;
    

    public AlbumsListView(Context context, AttributeSet attrs) {
        super(context, attrs);       
           
            // Attributes are fetched by position within the AlbumsListView styleable array: index
            // 0 feeds the border width, 1 and 2 the image size, and 3 and 4 the colours.
            // Reordering that styleable changes which value lands where.
            TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.AlbumsListView);
            // Defaults in pixels apply when an attribute is absent: a 3 px border and a 50 by 50
            // image.
            iBorderWidth = a.getDimensionPixelSize(0,3);

            iImageWidth = a.getDimensionPixelSize(1,50);
            iImageHeight = a.getDimensionPixelSize(2, 50);
            //get a color, or assign white if user did not provide one
            iNormalBorderColor = a.getColor(3,0xFFFFFFFF); 
            iSelectedBorderColor = a.getColor(4, 0xFFFF0000);
            //recycle the attribute array
            a.recycle();   
    }

    public int getiBorderWidth() {
        return iBorderWidth;
    }

    /**
     * Setters only store the value; nothing in this class redraws or relayouts when they change.
     */
    public void setiBorderWidth(int iBorderWidth) {
        this.iBorderWidth = iBorderWidth;
    }

    public int getiNormalBorderColor() {
        return iNormalBorderColor;
    }

    public void setiNormalBorderColor(int iNormalBorderColor) {
        this.iNormalBorderColor = iNormalBorderColor;
    }

    public int getiSelectedBorderColor() {
        return iSelectedBorderColor;
    }

    public void setiSelectedBorderColor(int iSelectedBorderColor) {
        this.iSelectedBorderColor = iSelectedBorderColor;
    }

    public int getiImageWidth() {
        return iImageWidth;
    }

    public void setiImageWidth(int iImageWidth) {
        this.iImageWidth = iImageWidth;
    }

    public int getiImageHeight() {
        return iImageHeight;
    }

    public void setiImageHeight(int iImageHeight) {
        this.iImageHeight = iImageHeight;
    }
    
    
 
    
}
