/*
 * Tilts each Gallery child about its vertical axis by how far its centre lies from the view's
 * centre. One Camera builds a 3D rotation matrix for each child as it is drawn.
 */
package com.norritix.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose side items turn away from the viewer, by their distance from the centre.
 */
public class CoverFlow extends Gallery {

	private static final int MAX_ROTATION = 60;
	private final Camera mCamera = new Camera();

	public CoverFlow(Context context) {
		this(context, null);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = getWidth() / 2;
		int childCentre = child.getLeft() + child.getWidth() / 2;
		int width = Math.max(1, child.getWidth());
		// The offset is scaled by child width and clamped to ±60 degrees. For example, centre 240,
		// child centre 140 and width 200 give 100*60/200 = 30. The width floor of 1 avoids
		// dividing by zero for an unmeasured child.
		float rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, (centre - childCentre) * MAX_ROTATION / (float) width));
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(rotation);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving the pivot to the child's centre before the rotation and back after makes the
		// child turn about its middle rather than its left edge.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
