/*
 * Fills its bounds with its color as a pill shape: straight top and bottom edges joined by half
 * circles whose diameter equals the bounds height, drawn with an anti-aliased fill.
 */
package com.altarel.IMP.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class SolidColorDrawable extends ColorDrawable
{
    private RectF rect = new RectF();
    private Paint paint;
    private Path path = new Path();
    
    public SolidColorDrawable(int color)
    {
        super(color);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // full rounded rect
        
        Rect r = getBounds();
        // The height sets the diameter of both end arcs; for bounds 0,0,100,20 the arcs sit in
        // boxes spanning x 80 to 100 and x 0 to 20.
        int size = r.bottom - r.top;
        
        path.reset();
        path.moveTo(r.left + size, r.top);
        path.lineTo(r.right - size, r.top);

        // right circle
        rect.top = r.top;
        rect.right = r.right;
        rect.bottom = r.bottom;
        rect.left = rect.right - size;
        // arcTo first adds a line from the current point to the arc's start. 270 degrees is the
        // top of the box, and the 180-degree clockwise sweep ends at its bottom.
        path.arcTo(rect, 270, 180);
        
        path.lineTo(r.left + size, r.bottom);

        // left circle
        rect.top = r.top;
        rect.left = r.left;
        rect.bottom = r.bottom;
        rect.right = rect.left + size;
        // Starts at the bottom of the left box and sweeps to its top; the path is not closed
        // explicitly, but a fill closes it.
        path.arcTo(rect, 90, 180);
        
        paint.setColor(this.getColor());
        // The drawable's alpha is applied after setColor, which also sets the paint's alpha from
        // the color.
        paint.setAlpha(getAlpha());
        canvas.drawPath(path, paint);
    }
}
