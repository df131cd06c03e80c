package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A table row: its children stand side by side as equal columns, the given spacing apart, each
 * as high as its width times the cell aspect ratio (or as its content, with no ratio). Rows of a
 * table that drags tiles are linked to the rows before and after them.
 */
public class ContainerView extends ViewGroup {

    private int columnSpacing;
    private float cellAspectRatio;
    private ContainerView previousRow;
    private ContainerView nextRow;

    public ContainerView(Context context) {
        super(context);
    }

    public void setColumnSpacing(int spacing) {
        if (columnSpacing != spacing) {
            columnSpacing = spacing;
            requestLayout();
        }
    }

    /** Cell height over cell width; 0 lets the cells be as high as their content. */
    public void setCellAspectRatio(float ratio) {
        if (cellAspectRatio != ratio) {
            cellAspectRatio = ratio;
            requestLayout();
        }
    }

    public ContainerView getPreviousRow() {
        return previousRow;
    }

    public void setPreviousRow(ContainerView row) {
        previousRow = row;
    }

    public ContainerView getNextRow() {
        return nextRow;
    }

    public void setNextRow(ContainerView row) {
        nextRow = row;
    }

    private int getColumnCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    private int getCellWidth(int width) {
        int columns = getColumnCount();
        if (columns == 0) {
            return 0;
        }
        int content = width - getPaddingLeft() - getPaddingRight() - columnSpacing * (columns - 1);
        return Math.max(content / columns, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = getCellWidth(width);
        int cellHeight = 0;
        int widthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int heightSpec = cellAspectRatio > 0
                ? MeasureSpec.makeMeasureSpec(Math.round(cellWidth * cellAspectRatio), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
        }

        int height = getColumnCount() > 0 ? cellHeight + getPaddingTop() + getPaddingBottom()
                : getSuggestedMinimumHeight();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getCellWidth(r - l);
        int x = getPaddingLeft();
        int top = getPaddingTop();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(x, top, x + cellWidth, top + child.getMeasuredHeight());
                x += cellWidth + columnSpacing;
            }
        }
    }
}
