/*
 * Draws a vertical index for a TableView, one centered line per entry, and turns touches on it
 * into table scrolls. The entries given to setIndexEntries set the measured size. When the view is
 * shorter than the lines' natural height, getScale shrinks every line's slot by the same factor.
 * onDraw and entryAt both walk the entries with that scale, so a touch lands on the line drawn
 * there. The highlight follows currentPosition, set from outside and by touches, and hideRunnable
 * fades the strip out after a touch ends or a delayed hide.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The index strip at the side of a TableView: one line per section or chapter entry, the entry
 * holding the table's current position highlighted. Touching an entry scrolls the table to it.
 */
public class SectionIndexView extends View {

    /** One line of the index: its title and the table rows (flat positions) it covers. */
    public static final class IndexEntry {
        public String title;
        /**
         * startPosition and rowCount form a half-open range: start 10 with rowCount 5 covers
         * positions 10 to 14.
         */
        public int startPosition;
        public int rowCount;
        /**
         * Chapters draw with the bold chapter paint, the chapter colors and the chapter spacing.
         */
        public boolean isChapter;
    }

    /**
     * Both are milliseconds: the fade length, and the wait before the strip hides after a touch
     * ends.
     */
    private static final long FADE_DURATION = 200L;
    private static final long HIDE_DELAY = 2000L;

    private TableView tableView;
    private List<IndexEntry> entries = new ArrayList<IndexEntry>();
    /**
     * -1 highlights no entry whose startPosition is zero or more.
     */
    private int currentPosition = -1;

    private final TextPaint sectionPaint;
    private final TextPaint chapterPaint;
    private int sectionTextColor;
    private int sectionHighlightColor;
    private int sectionSpacing;
    private int chapterTextColor;
    private int chapterHighlightColor;
    private int chapterSpacing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Always fades to GONE; every delayed hide ends up here.
            animateVisibility(GONE, true);
        }
    };

    public SectionIndexView(Context context) {
        super(context);

        sectionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Center alignment makes the x passed to drawText the middle of each line.
        sectionPaint.setTextAlign(Paint.Align.CENTER);
        chapterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        chapterPaint.setTextAlign(Paint.Align.CENTER);
        chapterPaint.setFakeBoldText(true);
    }

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public void setIndexEntries(List<IndexEntry> list) {
        entries = list != null ? list : new ArrayList<IndexEntry>();
        // Entries decide the size as well as the drawing, so a new list needs layout and a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        // Redraws only on a real change, since touches set the position on every move.
        if (currentPosition != position) {
            currentPosition = position;
            invalidate();
        }
    }

    // ---- appearance

    public int getSectionTextColor() {
        return sectionTextColor;
    }

    public void setSectionTextColor(int color) {
        sectionTextColor = color;
        invalidate();
    }

    public int getSectionHighlightColor() {
        return sectionHighlightColor;
    }

    public void setSectionHighlightColor(int color) {
        sectionHighlightColor = color;
        invalidate();
    }

    public float getSectionTextSize() {
        return sectionPaint.getTextSize();
    }

    public void setSectionTextSize(int size) {
        sectionPaint.setTextSize(size);
        // Text size changes line height and title widths, so the view is measured again; the color
        // setters only redraw.
        requestLayout();
    }

    public int getSectionSpacing() {
        return sectionSpacing;
    }

    public void setSectionSpacing(int spacing) {
        sectionSpacing = spacing;
        requestLayout();
    }

    public void setChapterTextColor(int color) {
        chapterTextColor = color;
        invalidate();
    }

    public void setChapterHighlightColor(int color) {
        chapterHighlightColor = color;
        invalidate();
    }

    public void setChapterTextSize(int size) {
        chapterPaint.setTextSize(size);
        requestLayout();
    }

    public void setChapterSpacing(int spacing) {
        chapterSpacing = spacing;
        requestLayout();
    }

    // ---- visibility

    public void animateVisibility(int visibility, boolean animated) {
        animateVisibility(visibility, animated, 0L);
    }

    /**
     * Shows or hides the index, fading when animated; a hide with a delay happens after it,
     * unless the index is shown again first.
     */
    public void animateVisibility(final int visibility, boolean animated, long delay) {
        // A pending hide or a running fade is dropped first, so a later call always wins over an
        // earlier one.
        removeCallbacks(hideRunnable);
        animate().cancel();

        // The delay applies only to hiding, and the later hide goes to GONE whatever non-visible
        // value was asked.
        if (visibility != VISIBLE && delay > 0) {
            postDelayed(hideRunnable, delay);
            return;
        }

        if (visibility == VISIBLE) {
            // Alpha is restored below because an animated hide leaves it at 0.
            setVisibility(VISIBLE);
            if (animated) {
                animate().alpha(1.0f).setDuration(FADE_DURATION);
            } else {
                setAlpha(1.0f);
            }
        } else if (animated && getVisibility() == VISIBLE) {
            // Only a visible strip fades; visibility changes after the fade, so the view stays on
            // screen while it runs.
            animate().alpha(0.0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(visibility);
                }
            });
        } else {
            setVisibility(visibility);
        }
    }

    // ---- measure and draw

    private TextPaint paintFor(IndexEntry entry) {
        return entry.isChapter ? chapterPaint : sectionPaint;
    }

    private int lineHeight(IndexEntry entry) {
        TextPaint paint = paintFor(entry);
        // Example: ascent -10.5 and descent 3 give ceil(13.5) = 14, plus a spacing of 4 makes 18.
        return (int) Math.ceil(paint.descent() - paint.ascent()) + (entry.isChapter ? chapterSpacing : sectionSpacing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        int height = 0;

        for (IndexEntry entry : entries) {
            if (entry.title != null) {
                // An entry without a title adds height but no width.
                textWidth = Math.max(textWidth, paintFor(entry).measureText(entry.title));
            }
            height += lineHeight(entry);
        }

        int width = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** The share of the natural height that the lines get, so all of them fit the view. */
    private float getScale() {
        int natural = 0;
        for (IndexEntry entry : entries) {
            natural += lineHeight(entry);
        }
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        // Only shrinks, never stretches: natural 600 with 400 available gives 0.667, and natural
        // 300 gives 1. Requiring natural > 0 keeps an empty list from dividing by zero.
        return natural > available && natural > 0 ? (float) available / natural : 1.0f;
    }

    private boolean isCurrent(IndexEntry entry) {
        return currentPosition >= entry.startPosition && currentPosition < entry.startPosition + entry.rowCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = getScale();
        // Horizontal center of the content area, matching the centered paints.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
        float y = getPaddingTop();
        int textWidth = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);

        for (IndexEntry entry : entries) {
            TextPaint paint = paintFor(entry);
            // Only the slot is scaled; the paints keep their text size.
            float line = lineHeight(entry) * scale;

            if (entry.title != null) {
                if (entry.isChapter) {
                    paint.setColor(isCurrent(entry) ? chapterHighlightColor : chapterTextColor);
                } else {
                    paint.setColor(isCurrent(entry) ? sectionHighlightColor : sectionTextColor);
                }
                // Titles wider than the content width are cut with an ellipsis.
                CharSequence text = TextUtils.ellipsize(entry.title, paint, textWidth, TextUtils.TruncateAt.END);
                // baseline in the middle of the line
                float baseline = y + line / 2 - (paint.ascent() + paint.descent()) / 2;
                // With a slot of 18, ascent -10 and descent 3, the baseline is y + 9 + 3.5 = y +
                // 12.5, which centers the glyph box in the slot.
                canvas.drawText(text, 0, text.length(), x, baseline, paint);
            }
            y += line;
        }
    }

    // ---- touch

    private IndexEntry entryAt(float touchY) {
        float scale = getScale();
        float y = getPaddingTop();

        for (IndexEntry entry : entries) {
            y += lineHeight(entry) * scale;
            // Uses the same scaled slots as onDraw; a touch above the first slot's bottom, top
            // padding included, picks the first entry.
            if (touchY < y) {
                return entry;
            }
        }
        // A touch below every slot picks the last entry; null comes only from an empty list.
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (entries.isEmpty() || tableView == null) {
            // Returning false lets the touch pass on when there is nothing to index or nothing to
            // scroll.
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a hide posted by an earlier release while the finger is down.
                removeCallbacks(hideRunnable);
                IndexEntry entry = entryAt(event.getY());
                if (entry != null) {
                    tableView.scrollToPositionFromTop(entry.startPosition, 0);
                    // Highlights the touched entry right away.
                    setCurrentPosition(entry.startPosition);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // let go: the index goes away after a while, as after a scroll
                postDelayed(hideRunnable, HIDE_DELAY);
                return true;

            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so it does not run on a detached view.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
