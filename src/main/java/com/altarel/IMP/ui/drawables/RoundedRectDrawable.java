/*
 * Fills its bounds with a solid color through ColorDrawable, then strokes straight lines along
 * whichever of the four edges a bit mask selects. The border width is given in density-independent
 * pixels.
 */
package com.altarel.IMP.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.altarel.IMP.ui.application.AppContext;

public class RoundedRectDrawable extends ColorDrawable
{
    private int borderSides;
    private Paint borderPaint;
    
    public RoundedRectDrawable(int color, int borderColor, int borderSides, float dpBorderWidth)
    {
        super(color);
        
        // Converts dp to pixels with the app's display metrics; for example, 1 dp at a density of
        // 2.0 becomes a 2-pixel stroke.
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBorderWidth, AppContext.getInstance().getResources().getDisplayMetrics());
        
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        
        // A width of zero or less turns off every side, whatever the mask says.
        this.borderSides = dpBorderWidth > 0 ? borderSides : 0;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // The fill is drawn first so the border lines lie on top of it.
        super.draw(canvas);
        
        // borderSides bits: 1 = top, 2 = right, 4 = bottom, 8 = left
        if (this.borderSides != 0) {
            Rect r = this.getBounds();
            // Example: borderSides 5 draws only the top and bottom lines. Each line is centered on
            // a bounds edge, so half the stroke falls outside the bounds.
            if ((this.borderSides & 1) != 0) {
                canvas.drawLine(r.left, r.top, r.right, r.top, this.borderPaint);
            }
            if ((this.borderSides & 2) != 0) {
                canvas.drawLine(r.right, r.top, r.right, r.bottom, this.borderPaint);
            }
            if ((this.borderSides & 4) != 0) {
                canvas.drawLine(r.left, r.bottom, r.right, r.bottom, this.borderPaint);
            }
            if ((this.borderSides & 8) != 0) {
                canvas.drawLine(r.left, r.top, r.left, r.bottom, this.borderPaint);
            }
        }
    }
}
