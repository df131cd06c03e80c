package com.altarel.IMP.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of text that a tile draws itself (no view of its own): it breaks its text into lines at
 * word boundaries inside the size given to layout, keeps at most maxLines of them (fewer when the
 * height holds fewer), ends the last kept line with an ellipsis when text remains, and draws the
 * lines from a top-left point.
 */
public class TextBlock {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> lines = new ArrayList<String>();
    private String text = "";
    private int maxLines = Integer.MAX_VALUE;
    /** False until layout has broken the current text at the current size. */
    private boolean laidOut;

    public TextBlock() {
        paint.setColor(0xff000000);
    }

    public String getText() {
        return text;
    }

    /** Null counts as no text. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        laidOut = false;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = Math.max(1, maxLines);
        laidOut = false;
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        laidOut = false;
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    /** The distance from one line's top to the next's. */
    public float getLineHeight() {
        return paint.getFontSpacing();
    }

    /** The widest line once laid out; before that, the whole text on one line. */
    public float getTextWidth() {
        if (!laidOut) {
            return text.length() > 0 ? paint.measureText(text) : 0;
        }
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        return width;
    }

    /** The height of the laid-out lines; before layout, one line when there is text. */
    public float getTextHeight() {
        int count = laidOut ? lines.size() : (text.length() > 0 ? 1 : 0);
        return count * getLineHeight();
    }

    /** Breaks the text into the lines that fit maxWidth and maxHeight (at least one line). */
    public void layout(int maxWidth, int maxHeight) {
        lines.clear();
        laidOut = true;
        if (text.length() == 0 || maxWidth <= 0) {
            return;
        }
        int limit = Math.min(maxLines, Math.max(1, (int) (maxHeight / getLineHeight())));
        String remaining = text.trim();

        while (remaining.length() > 0 && lines.size() < limit) {
            if (lines.size() == limit - 1) {
                lines.add(TextUtils.ellipsize(remaining, paint, maxWidth, TextUtils.TruncateAt.END).toString());
                break;
            }
            int fits = paint.breakText(remaining, true, maxWidth, null);
            if (fits >= remaining.length()) {
                lines.add(remaining);
                break;
            }
            // Break at the last space that fits; a word longer than the line is cut where it overflows.
            int cut = remaining.lastIndexOf(' ', fits);
            if (cut <= 0) {
                cut = Math.max(1, fits);
            }
            lines.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
    }

    /** Draws the laid-out lines with the first line's top at (left, top). */
    public void draw(Canvas canvas, int left, int top) {
        float baseline = top - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, left, baseline, paint);
            baseline += getLineHeight();
        }
    }
}
