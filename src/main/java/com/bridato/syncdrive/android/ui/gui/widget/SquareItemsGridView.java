/*
 * GridView that lays out square cells across its measured width. Each measure pass derives the
 * column count, cell size, side padding and the rows that fit from the width, height,
 * defaultColumnWidth and spacing, and applies them before GridView measures itself. Touch events
 * feed a GestureDetector that calls back into this view, and an IllegalArgumentException from
 * touch handling is logged through the injected Log rather than thrown.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SquareItemsGridView extends GridView implements GestureDetector.OnGestureListener {

	public interface OnGridViewActionListener {
	}

	private final List<OnGridViewActionListener> actionListeners = new ArrayList<OnGridViewActionListener>();

	protected int columnWidth;

	protected int numColumns;

	protected int defaultColumnWidth;

	protected int spacing;

	protected int rowCount;

	private boolean firstMeasure = true;

	private GestureDetector gestureDetector;

	@Inject
	Log mLog;

	public SquareItemsGridView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		((Injector) context.getApplicationContext()).inject(this);
		gestureDetector = new GestureDetector(context, this);
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {

		final int specWidth = MeasureSpec.getSize(widthSpec);
		final int specHeight = MeasureSpec.getSize(heightSpec);

		int itemSizeToSet = defaultColumnWidth;
		// Columns that fit when only the gaps between them carry spacing, at least one: width
		// 1000, spacing 10 and default width 200 give floor(1010 / 210) = 4.
		final int visibleColumnCount = Math.max(1,
				(int) Math.floor((spacing + specWidth) * 1f / (spacing + itemSizeToSet)));
		// In that example 1000 - (800 + 30) = 170 is left over; half of it exceeds the spacing, so
		// cells widen to (1000 - 40) / 4 = 240.
		final int extraLeftSpace = specWidth
				- (visibleColumnCount * defaultColumnWidth + (visibleColumnCount - 1) * spacing);
		// in this case, the right left space can fill up columns a lot more
		if (extraLeftSpace >> 1 > spacing) {
			// minus the spacing, as we count only the item spacing for later arithmetic
			itemSizeToSet = (specWidth - (spacing * visibleColumnCount)) / visibleColumnCount;
		}
		// Leftover width becomes equal left and right padding: 1000 - (960 + 30) = 10 gives 5 per
		// side.
		int paddedExtraLeftSpace = specWidth
				- (visibleColumnCount * itemSizeToSet + (visibleColumnCount - 1) * spacing);
		paddedExtraLeftSpace = paddedExtraLeftSpace >> 1;

		// Rows that fit the height, with a partial row counting as one: a height of 800 gives
		// ceil(810 / 250) = 4.
		rowCount = (int) Math.ceil((spacing + specHeight) * 1f / (spacing + itemSizeToSet));

		setNumColumns(visibleColumnCount);
		setColumnWidth(itemSizeToSet);
		setVerticalSpacing(spacing);
		setHorizontalSpacing(spacing);
		setPadding(paddedExtraLeftSpace, spacing, paddedExtraLeftSpace, spacing);

		if (firstMeasure) {
			synchronized (actionListeners) {
				for (OnGridViewActionListener listener : actionListeners) {
				}
				firstMeasure = false;
			}
		}

		// The settings above are applied first so that this same pass measures with them.
		super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	public void setColumnWidth(final int columnWidth) {
		super.setColumnWidth(columnWidth);
		this.columnWidth = columnWidth;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// If either handler throws IllegalArgumentException, the event is reported as unhandled.
		boolean retValue = false;
		try {
			gestureDetector.onTouchEvent(ev);
			retValue = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			mLog.warn("SquareItemsGridView", "onTouchEvent, e: %s", e);
		}
		return retValue;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		boolean retVal = false;
		try {
			retVal = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			mLog.warn("SquareItemsGridView", "onInterceptTouchEvent, e: %s", e);
		}
		return retVal;
	}

	@Override
	public void setNumColumns(final int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (actionListeners) {
			for (OnGridViewActionListener listener : actionListeners) {
				Math.abs(velocityY);
			}
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (actionListeners) {
			for (OnGridViewActionListener listener : actionListeners) {
			}
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
