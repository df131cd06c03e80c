/*
 * Draws as a normal ImageView and then, if a drawer callback is set, hands it the canvas and the
 * content item last given to setContentItem so it can paint a border over the image. A group index
 * is kept only for callers to set and read back.
 */
package com.norritix.views.pictures.albumcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalrorio.providers.ContentItem;

public class AlbumImageView extends ImageView{
    
    AlbumImageDrawer mDrawInterface;
    protected int groupIndex;

    Paint mPaint;

    private ContentItem mItem;
    public void setContentItem(ContentItem item){
       mItem = item;
    }
    
    public AlbumImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setAlbumImageDrawer(AlbumImageDrawer drawer){
        mDrawInterface = drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a drawer the view draws only the image; the item passed on may be null if
        // setContentItem was never called.
        if(mDrawInterface != null){
            mDrawInterface.onDrawBorder(canvas, mItem);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public interface AlbumImageDrawer{
        void onDrawBorder(Canvas canvas, ContentItem item);
    }
    
    public int getGroupIndex() {
        return groupIndex;
    }
    
    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

}
