/*
 * Draws a section index bar over a RecycleIndelibleListView and turns touches on it into jumps
 * through the list. Three fields hold its state. visible gates drawing and new touches, indexing
 * marks a touch that began on the bar, and currentSection is the section last jumped to, or -1
 * when none. indexRect stays null until updateSize runs, and while it is null nothing is drawn and
 * no touch is taken.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import java.util.List;

/**
 * The section index of a {@link RecycleIndelibleListView}: a bar of section names along the right
 * edge, shown once the list is flung and hidden again when it comes to rest. Touching a name while
 * the bar shows scrolls the list to that section's first position and previews the name in the
 * middle; the list does not see those touches. The owner fills {@link #sections} and
 * {@link #sectionPositions} (same order, same size).
 */
public class IndexScroller {

    /**
     * These are public and may be replaced or nulled at any time. hasSections checks them again
     * before each use, and sectionPositions may be longer than sections.
     */
    public List<String> sections;
    public List<Integer> sectionPositions;

    private final RecycleIndelibleListView listView;
    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF indexRect;
    private boolean visible;
    private boolean indexing;
    /**
     * -1 means no preview. Because no real section is -1, the first jumpTo of a touch always
     * scrolls.
     */
    private int currentSection = -1;

    /**
     * The bar is sized here only if the list is already laid out. Otherwise indexRect stays null
     * until updateSize is called.
     */
    IndexScroller(Context context, RecycleIndelibleListView listView) {
        this.listView = listView;
        this.density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.argb(96, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        // Sizes are in dp times density. For example, at density 2 the text is 24 pixels.
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        previewPaint.setColor(Color.argb(160, 0, 0, 0));
        if (listView.getWidth() > 0) {
            updateSize(listView.getWidth(), listView.getHeight());
        }
    }

    public final void show() {
        visible = true;
        listView.invalidate();
    }

    public final void onScrollIdle() {
        // Hiding is skipped while a finger is on the bar, so the bar does not vanish mid-drag.
        // ACTION_UP does not hide it either, so it stays until the next onScrollIdle.
        if (!indexing) {
            visible = false;
            listView.invalidate();
        }
    }

    public final void updateSize(int w, int h) {
        float margin = 8 * density;
        float barWidth = 24 * density;
        // Example at density 2 with w=1080 and h=1920: the margin is 16 and the width 48, giving
        // the rect (1016, 16, 1064, 1904).
        indexRect = new RectF(w - margin - barWidth, margin, w - margin, h - margin);
    }

    private boolean hasSections() {
        // At least as many positions as sections are required, so sectionPositions.get(section) in
        // jumpTo stays in range.
        return sections != null && !sections.isEmpty() && sectionPositions != null
                && sectionPositions.size() >= sections.size();
    }

    public final void drawIndex(Canvas canvas) {
        if (!visible || indexRect == null || !hasSections()) {
            return;
        }
        canvas.drawRoundRect(indexRect, 6 * density, 6 * density, barPaint);
        // Each name gets an equal slice. For example, a height of 1888 with 26 sections gives
        // about 72.6 pixels per row.
        float step = indexRect.height() / sections.size();
        // ascent is negative, so this puts the glyph box's middle at half the row height,
        // centering each name in its slice.
        float baseline = (step - textPaint.descent() - textPaint.ascent()) / 2;
        for (int i = 0; i < sections.size(); i++) {
            canvas.drawText(sections.get(i), indexRect.centerX(), indexRect.top + i * step + baseline, textPaint);
        }
        // The preview is drawn only while a touch that began on the bar is under way.
        if (indexing && currentSection >= 0) {
            float size = 64 * density;
            float cx = listView.getWidth() / 2f;
            float cy = listView.getHeight() / 2f;
            canvas.drawRoundRect(new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2),
                    8 * density, 8 * density, previewPaint);
            // Moving the baseline down by half the ascent puts the name roughly in the middle of
            // the preview box.
            canvas.drawText(sections.get(currentSection), cx, cy - textPaint.ascent() / 2, textPaint);
        }
    }

    /**
     * @return true when the touch was on the shown index (or continues a touch that began there)
     */
    public final boolean handleTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index bits, so multi-touch events still match these
        // cases.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the bar, or while the bar is hidden, returns false, so the list
                // gets the touch.
                if (visible && indexRect != null && hasSections() && indexRect.contains(ev.getX(), ev.getY())) {
                    indexing = true;
                    jumpTo(sectionAt(ev.getY()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a touch began on the bar, moves are taken even outside it, since sectionAt
                // clamps to the first or last section.
                if (indexing) {
                    jumpTo(sectionAt(ev.getY()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (indexing) {
                    // Ends the touch and drops the preview. invalidate redraws the bar without it.
                    indexing = false;
                    currentSection = -1;
                    listView.invalidate();
                    return true;
                }
                return false;
            default:
                // Other actions, such as a second pointer, are taken only during a touch on the
                // bar.
                return indexing;
        }
    }

    private int sectionAt(float y) {
        // Example: top 16, height 1888, 26 sections and y=500 give 484*26/1888 = 6.66, truncated
        // to 6. A y above the bar yields 0 and one below yields 25 after the clamp.
        int section = (int) ((y - indexRect.top) * sections.size() / indexRect.height());
        return Math.max(0, Math.min(sections.size() - 1, section));
    }

    private void jumpTo(int section) {
        // Moves within the same row do not scroll again.
        if (section == currentSection) {
            return;
        }
        currentSection = section;
        int position = sectionPositions.get(section);
        RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            listView.scrollToPosition(position);
        }
        // Redraws so the preview shows the new section's name.
        listView.invalidate();
    }
}
