package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

public class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    /**
     * The slider runs from 0 to 100 and is inverted: 0 is MAX_BRIGHTNESS and 100 is
     * MIN_BRIGHTNESS.
     */
    private static final int BRIGHTNESS_SEEK_BAR_RANGE = 100;

    private static final float CORNER_RADIUS = 7f;

    private static final float MAX_BRIGHTNESS = 1.0f;

    private static final int MAX_COLOR_VALUE = 255;

    /**
     * This is the lowest brightness the slider can reach. setSelectedColor raises darker colors to
     * it, so black maps to slider progress 100.
     */
    private static final float MIN_BRIGHTNESS = 0.05f;

    /**
     * Bitmap view rectangle to be used when drawing. Changes only if view geometry is invalidated.
     */
    private RectF mBitmapViewRect;

    /**
     * The current brigthness value. Chosen by the slider.
     */
    private float mBrightness;

    /**
     * The slider that allows to control the brightness.
     */
    private SeekBar mBrightnessSeekBar;

    /**
     * The current color that is selected.
     */
    private int mColor;

    /**
     * The transparency value for the selected color.
     */
    private int mColorAlphaLevel;

    /**
     * Horizontal padding around the color picker board.
     */
    private int mColorPickerHorizontalPadding;

    /**
     * The area of the picker bitmap that accepts touches, in bitmap coordinates.
     */
    private RectF mColorPickerTouchableRect;

    /**
     * A painter used when drawing the color pick point.
     */
    private Paint mColorPointerPaint;

    /**
     * The rectangle area that includes the coordinates of the color pick point.
     */
    private final RectF mColorPointerCoords = new RectF();

    /**
     * The current HSV values of the currently selected color on the picker board.
     */
    private final float[] mTempColorHSV = new float[3];

    /**
     * The size of the color pick point. Measured in pixels.
     */
    private int mColorPointerRadius;

    /**
     * The stroke width of the circle that represents the current point on the view.
     */
    private int mColorPointerStrokeWidth;

    /**
     * The stroke color of the circle that represents the current point on the view.
     */
    private int mColorPointerStrokeColor;

    /**
     * This flag indicates whether cached geometry measurements like the color pick view radius, the bitmap view rect
     * and other geometry aspects are valid or they have to be recomputed.
     */
    private boolean mIsGeometryValid;

    /**
     * The interface to report result back when user selects a new color on the color picker board.
     */
    private OnColorPickListener mListener;

    /**
     * A cached bitmap of the color wheel.
     */
    private Bitmap mPickerBitmap;

    /**
     * Cached location of the picker center.
     */
    private int mPickerBitmapCenterX, mPickerBitmapCenterY;

    /**
     * Cached location of left coordinate of the picker view.
     */
    private int mPickerBitmapLeft;

    /**
     * Cached location of top coordinate of the picker view.
     */
    private int mPickerBitmapTop;

    /**
     * The minimum view height to use when measuring view.
     */
    private int mPickerViewMinimumHeight;

    /**
     * The minimum view width to use when measuring view.
     */
    private int mPickerViewMinimumWidth;

    /**
     * The radius of the current color pick view.
     */
    private float mRadius;

    /**
     * The bottom padding to be used when setting position of the brightness slider.
     */
    private int mSeekBarBottomPadding;

    /**
     * The horizontal padding to be used when setting position of the brightness slider.
     */
    private int mSeekBarHorizontalPadding;

    /**
     * The top padding to be used when setting position of the brightness slider.
     */
    private int mSeekBarTopPadding;

    /**
     * Constructor.
     *
     * @param context see {@link View#View(Context)}
     * @param attrs see {@link View#View(Context, AttributeSet)}
     * @param defStyleAttr see {@link View#View(Context, AttributeSet, int)}
     */
    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context see {@link View#View(Context)}
     */
    public ColorPickerView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor.
     *
     * @param context see {@link View#View(Context)}
     * @param attrs see {@link View#View(Context, AttributeSet)}
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets up the initial values for the given instance and prepares the object for further usage.
     *
     * @param context see {@link View#View(Context)}
     * @param attrs see {@link View#View(Context, AttributeSet)}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init(Context context, AttributeSet attrs) {
        // A ViewGroup skips its own drawing by default, and this clears that flag.
        setWillNotDraw(false);

        Drawable seekBarDrawable = PlaceholderImages.getDrawableCompat(R.drawable.seek_thumb);

        // Set up default values for color picker board initial properties.
        mColorPointerStrokeWidth = 5;
        mColorPointerStrokeColor = Color.BLACK;
        mColorPointerRadius = 35;
        mColorAlphaLevel = MAX_COLOR_VALUE;
        mPickerViewMinimumHeight = 0;
        mPickerViewMinimumWidth = 0;
        mSeekBarTopPadding = 15;
        mSeekBarBottomPadding = 15;
        // Half the thumb width is used as inset, so the thumb is not clipped at either end. The
        // wheel gets the same inset, which lines it up with the track. For example, a 40 px thumb
        // gives 20 px.
        mColorPickerHorizontalPadding = seekBarDrawable.getIntrinsicWidth() / 2;
        mSeekBarHorizontalPadding = seekBarDrawable.getIntrinsicWidth() / 2;

        // Attempt setting color picker initial properties.
        if (attrs != null) {
            TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView);

            try {
                mColorPointerStrokeWidth = (int) attributesArray.getDimension(R.styleable.ColorPickerView_colorPointerStrokeWidth, mColorPointerStrokeWidth);
                mColorPointerStrokeColor = attributesArray.getColor(R.styleable.ColorPickerView_colorPointerStrokeColor, mColorPointerStrokeColor);
                mColorPointerRadius = (int) attributesArray.getDimension(R.styleable.ColorPickerView_colorPointerRadius, mColorPointerRadius);
                mColorAlphaLevel = attributesArray.getInteger(R.styleable.ColorPickerView_colorAlphaLevel, mColorAlphaLevel);
                // The XML value is clamped to 0..255 because it becomes the alpha byte of every
                // reported color.
                mColorAlphaLevel = Math.min(Math.max(0, mColorAlphaLevel), MAX_COLOR_VALUE);
                mPickerViewMinimumHeight = (int) attributesArray.getDimension(R.styleable.ColorPickerView_pickerViewMinimumHeight, mPickerViewMinimumHeight);
                mPickerViewMinimumWidth = (int) attributesArray.getDimension(R.styleable.ColorPickerView_pickerViewMinimumWidth, mPickerViewMinimumWidth);
                mColorPickerHorizontalPadding = (int) attributesArray.getDimension(R.styleable.ColorPickerView_pickerViewHorizontalPadding, mColorPickerHorizontalPadding);
                mSeekBarTopPadding = (int) attributesArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarTopPadding, mSeekBarTopPadding);
                mSeekBarBottomPadding = (int) attributesArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarBottomPadding, mSeekBarBottomPadding);
                mSeekBarHorizontalPadding = (int) attributesArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarHorizontalPadding, mSeekBarHorizontalPadding);

            } catch (Exception ignored) {
            } finally {
                // The array is recycled in finally, so it is released even when reading an
                // attribute throws.
                attributesArray.recycle();
            }
        }

        // Configure color picker point initial values.
        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setStrokeWidth(mColorPointerStrokeWidth);
        mColorPointerPaint.setColor(mColorPointerStrokeColor);

        // Initialize touchable rectangle that represents the color picker board and bitmap view rectangle.
        mColorPickerTouchableRect = new RectF();
        mBitmapViewRect = new RectF();

        // Create the brightness seek bar that will represent the brightness of the selected color.
        mBrightnessSeekBar = new SeekBar(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This keeps the track continuous under the thumb instead of leaving a gap around it.
            mBrightnessSeekBar.setSplitTrack(false);
        }

        int seekBarRightPadding = mSeekBarHorizontalPadding;
        int seekBarLeftPadding = mSeekBarHorizontalPadding;
        mBrightnessSeekBar.setPadding(seekBarLeftPadding, mSeekBarTopPadding, seekBarRightPadding, mSeekBarBottomPadding);

        // Current seek bar thumb drawable settings.
        mBrightnessSeekBar.setThumb(seekBarDrawable);

        // We are interested in a percent based relative set of values for the seek bar slider to represent
        // brightness percent. Thus, define 0 to 100 range (because default brightness for colors is [0.0, 1.0]).
        mBrightnessSeekBar.setMax(BRIGHTNESS_SEEK_BAR_RANGE);
        // Progress 100 corresponds to MIN_BRIGHTNESS. mBrightness itself stays 0 until
        // setSelectedColor or a slider drag sets it.
        mBrightnessSeekBar.setProgress(BRIGHTNESS_SEEK_BAR_RANGE);

        mBrightnessSeekBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBrightnessSeekBar.setOnSeekBarChangeListener(this);

        // Creation of seek bar drawable that will represent the brightness.
        ColorDrawable progressDrawable = new ColorDrawable(getResources().getColor(R.color.transparent));
        // The progress layer is transparent, so the whole gradient track stays visible whatever
        // the progress is.
        ClipDrawable clippingDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.BLACK});
        gradientDrawable.setCornerRadius(10);

        // The 13 px top and bottom insets make the track thinner than the seek bar's height.
        InsetDrawable insetDrawable = new InsetDrawable(gradientDrawable, 0, 13, 0, 13);
        LayerDrawable centerProgressDrawable = new LayerDrawable(new Drawable[]{insetDrawable, clippingDrawable});
        mBrightnessSeekBar.setProgressDrawable(centerProgressDrawable);

        addView(mBrightnessSeekBar);
    }

    /**
     * Public setter for the transparency value of the selected color.
     *
     * @param alphaLevel the new transparency level to be used.
     */
    public void setColorAlphaLevel(int alphaLevel) {
        // The value is not clamped here, unlike the XML attribute. It is used as given as the
        // alpha byte of reported colors.
        mColorAlphaLevel = alphaLevel;

        // Geometry aspects have become outdated.
        invalidateGeometry();
    }

    /**
     * Public getter for the transparency value of the selected color.
     *
     * @return the transparency value of the selected color.
     */
    public int getColorAlphaLevel() {
        return mColorAlphaLevel;
    }

    /**
     * Sets the color pick view to display the given color. Note this is just a visual representation and it does not
     * trigger a revalidation of the object's geometry.
     *
     * @param color the color that could be visually found on the selected color pick view.
     */
    public void setSelectedColor(int color) {
        // This does not notify the listener. setProgress below reports fromUser false, so
        // onProgressChanged ignores it as well.
        mColor = color;

        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);

        // Clamp the brightness to a minimum value for consistent results.
        mBrightness = Math.min(Math.max(hsv[2], MIN_BRIGHTNESS), MAX_BRIGHTNESS);

        // Set the full brightness of the newly selected color so we can re-apply it.
        hsv[2] = MAX_BRIGHTNESS;

        // Update the brightness seek bar to reflect the changes. Its color represents the currently selected
        // color at full brightness.
        updateBrightnessSeekBarColor(Color.HSVToColor(hsv));

        // Normalize the range from [MIN; MAX] to [0, 1] and inverse the result.
        float invertedBrightness = 1f - (mBrightness - MIN_BRIGHTNESS) / (MAX_BRIGHTNESS - MIN_BRIGHTNESS);

        // Seek bar slider is only interested in the inverted brightness values.
        updateBrightnessSeekBarProgress(invertedBrightness);

        invalidate();
    }

    /**
     * Public getter for the current selected color.
     *
     * @return the current selected color.
     */
    public int getSelectedColor() {
        return mColor;
    }

    /**
     * Public getter for the color pick listener property.
     *
     * @return the color pick listener property value.
     */
    public OnColorPickListener getOnColorPickListener() {
        return mListener;
    }

    /**
     * Public setter for the color pick listener property.
     *
     * @param listener set the new color pick listener property value.
     */
    public void setOnColorPickListener(OnColorPickListener listener) {
        mListener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Measure child views.
        measureChild(mBrightnessSeekBar, widthMeasureSpec, heightMeasureSpec);

        // Measure width.
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size.
            width = widthSize;
        } else {
            // Width is defined by brightness seek bar width or picker minimum width.
            if (mPickerViewMinimumWidth == 0) {
                width = mBrightnessSeekBar.getMeasuredWidth();
            } else {
                width = Math.max(mBrightnessSeekBar.getMeasuredWidth(), mPickerViewMinimumWidth);
            }

            // Add padding.
            width += getPaddingLeft();
            width += getPaddingRight();

            // Check against our minimum width.
            width = Math.max(width, getSuggestedMinimumWidth());

            // Composite specs.
            if (widthMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...
                width = Math.min(width, widthSize);
            }
        }

        // Measure height.
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size.
            height = heightSize;
        } else {
            // Height is defined by all subviews added together.
            height = 0;

            // Add height of brightness seek bar and picker view.
            height += mBrightnessSeekBar.getMeasuredHeight();

            // With no minimum height, the wheel gets no room under wrap-content.
            // validateGeometryData then sees zero applicable height and draws no wheel.
            height += mPickerViewMinimumHeight;

            // Add padding.
            height += getPaddingTop();
            height += getPaddingBottom();

            // Check against our minimum height.
            height = Math.max(height, getSuggestedMinimumHeight());

            // Composite specs.
            if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...
                height = Math.min(height, heightSize);
            }
        }

        // Combine the measured state of the child views.
        int childResolverState = 0;
        // The seek bar's measured state is shifted for the height so a MEASURED_STATE_TOO_SMALL
        // flag from the child reaches the parent for both dimensions.
        childResolverState = combineMeasuredStates(childResolverState, mBrightnessSeekBar.getMeasuredState());

        // Finish the measuring phase and report the size.
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, childResolverState),
                resolveSizeAndState(height, heightMeasureSpec, childResolverState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentLeft = getPaddingLeft();
        int contentRight = (r - l) - getPaddingRight();
        int contentTop = getPaddingTop();
        int contentWidth = contentRight - contentLeft;

        // Layout the brightness seek bar slider.
        int childLeft, childTop;
        int childWidth = mBrightnessSeekBar.getMeasuredWidth();
        int childHeight = mBrightnessSeekBar.getMeasuredHeight();

        // The seek bar is centered horizontally inside the padding and placed at the top. The
        // wheel fills the space below it.
        childLeft = contentLeft + (contentWidth - childWidth) / 2;
        childTop = contentTop;
        mBrightnessSeekBar.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // Should invalidate drawn bitmap just because the geometry of the hierarchy has changed.
        if (changed) {
            invalidateGeometry();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#dispatchDraw()
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, and then the wheel and pointer are painted into the area
        // below the seek bar.
        super.dispatchDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // No need to render if width or height are not set correctly.
        if (width == 0 || height == 0) {
            return;
        }

        // View geometry has changed, should render bitmap again at recalculated position.
        if (!mIsGeometryValid) {
            // Geometry is rebuilt lazily at draw time, after layout, because it depends on the
            // seek bar's laid-out height.
            validateGeometryData(width, height);
        }

        int radiusOffset = mColorPointerRadius;

        // Get measured cached values for picker location.
        int pickerBitmapX = mPickerBitmapLeft;
        int pickerBitmapY = mPickerBitmapTop;

        // Draw the view cached geometry values that are already calculated.
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            // Draw the buffered bitmap that represents the color wheel.
            canvas.drawBitmap(mPickerBitmap, pickerBitmapX, pickerBitmapY, null);

            // Draw spot (color point) at selected color location on wheel.
            Color.colorToHSV(mColor, mTempColorHSV);

            // The wheel gradient starts at hue 180, so hue 0 lies on the left of the wheel; the offsets are
            // negated to mirror the angle accordingly.
            float hue = (float) Math.toRadians(mTempColorHSV[0]);

            // Hue 0 maps to (-S·mRadius, 0), left of center. Hue 90 maps to (0, -S·mRadius), above
            // center, because screen y grows downward.
            double mX = -Math.cos(hue) * mTempColorHSV[1] * mRadius;
            double mY = -Math.sin(hue) * mTempColorHSV[1] * mRadius;

            // The offsets are relative to the wheel center.
            int pointAbsoluteX = (int) mX + mPickerBitmapCenterX;
            int pointAbsoluteY = (int) mY + mPickerBitmapCenterY;

            // Draw circle only if the point lies within the picker bitmap.
            if (mBitmapViewRect.contains(pointAbsoluteX, pointAbsoluteY)) {
                // mColorPointerRadius is used as the oval's diameter. With 35, the oval is shifted
                // by 17 px and spans 35 px.
                pointAbsoluteX -= radiusOffset / 2;
                pointAbsoluteY -= radiusOffset / 2;

                mColorPointerCoords.set(pointAbsoluteX, pointAbsoluteY,
                        pointAbsoluteX + radiusOffset, pointAbsoluteY + radiusOffset);
                canvas.drawOval(mColorPointerCoords, mColorPointerPaint);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int scrollX = (int) event.getX();
                int scrollY = (int) event.getY();

                // Get bitmap coordinates (accounting for bitmap offset within layout)
                int mBitmapX = (int) (scrollX - mBitmapViewRect.left);
                int mBitmapY = (int) (scrollY - mBitmapViewRect.top);

                // Touches outside the inset area are ignored, so getPixel is never called outside
                // the bitmap or on its rounded corners.
                if (mPickerBitmap == null || mPickerBitmap.isRecycled() ||
                        !mColorPickerTouchableRect.contains(mBitmapX, mBitmapY)) {
                    break;
                }

                // Get color from bitmap under the given scroll position.
                int bitmapColor = mPickerBitmap.getPixel(mBitmapX, mBitmapY);

                // Update the brightness seek bar color to match the current color.
                updateBrightnessSeekBarColor(bitmapColor);

                // mColor keeps the wheel color as sampled. Brightness is applied only when the
                // color is reported, so a wheel touch leaves the slider position unchanged.
                mColor = bitmapColor;

                invalidate();

                // Report the updated current selected color.
                reportColorChanged();
        }

        // Returning true for every action, including touches outside the wheel, keeps the MOVE
        // events of the gesture coming to this view.
        return true;
    }

    /**
     * Recreates the bitmap view buffer to match the new size of the view and re-calculates the rest view properties
     * to match the metrics.
     * <p/>
     * This should be called only when the height or width has changed and not directly whenever the color point
     * position changes.
     *
     * @param measuredWidth the measured width of the current view.
     * @param measuredHeight the measured height of the current view.
     */
    private void validateGeometryData(int measuredWidth, int measuredHeight) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // This is the seek bar's laid-out height, so the method is only meaningful after onLayout.
        int heightWithoutSeekBar = mBrightnessSeekBar.getHeight();
        int applicableHeight = measuredHeight - paddingBottom - paddingTop - heightWithoutSeekBar;
        int applicableWidth = measuredWidth - paddingLeft - paddingRight - mColorPickerHorizontalPadding * 2;

        // The early return leaves mIsGeometryValid false and keeps any previous bitmap. The next
        // draw tries again.
        if (applicableWidth <= 0 || applicableHeight <= 0) {
            return;
        }

        // Check if minimum width has to be applied.
        if (mPickerViewMinimumWidth != 0) {
            applicableWidth = Math.max(mPickerViewMinimumWidth, applicableWidth);
        }

        // Check if minimum height has to be applied.
        int pickerHeight;
        if (mPickerViewMinimumHeight != 0) {
            pickerHeight = Math.max(mPickerViewMinimumHeight, applicableHeight);
        } else {
            pickerHeight = applicableHeight;
        }

        // Integer division happens before the float conversion. For example, a width of 301 gives
        // 150.
        float centerX = applicableWidth / 2;
        float centerY = pickerHeight / 2;

        double middleValue = Math.sqrt(applicableWidth * applicableWidth + pickerHeight * pickerHeight);
        // The radius is half the diagonal, so the white fade reaches zero only at the corners. For
        // example, 300×200 gives sqrt(130000) / 2 ≈ 180.3.
        mRadius = (float) (middleValue / 2.0f);

        // Twelve hue steps around the wheel; the extra slot closes the wheel.
        int colorsAmount = 12;
        int[] currentColors = new int[colorsAmount + 1];

        // Set the initial hue and calculate the rest. Hue values from 0 to 360f degrees, thus one round.
        float hue = 180;
        float hueStep = 360f / colorsAmount;
        float[] gradientColorsHSV = {hue, 1f, 1f};

        for (int i = 0; i < currentColors.length; ++i) {
            // With 12 steps of 30°, index i holds hue (180 + 30i) mod 360. Index 12 wraps back to
            // 180.
            gradientColorsHSV[0] = (hue + i * hueStep) % 360f;
            currentColors[i] = Color.HSVToColor(gradientColorsHSV);
        }

        // Ensure last color match first color in hue wheel.
        currentColors[currentColors.length - 1] = currentColors[0];

        SweepGradient mSweepGradient = new SweepGradient(centerX, centerY, currentColors, null);

        // Create radial gradient that fades from white at the center, representing the saturation.
        RadialGradient mRadialGradient = new RadialGradient(centerX, centerY, mRadius, Color.WHITE,
                0x00FFFFFF, Shader.TileMode.CLAMP);

        // Assemble the two gradients.
        ComposeShader mComposeShader = new ComposeShader(mSweepGradient, mRadialGradient, PorterDuff.Mode.SRC_OVER);

        Paint mPickerPaint = new Paint();
        mPickerPaint.setAntiAlias(true);
        mPickerPaint.setDither(true);
        mPickerPaint.setShader(mComposeShader);

        // Cache the picker bitmap position and center.
        mPickerBitmapTop = paddingTop + heightWithoutSeekBar;
        mPickerBitmapLeft = paddingLeft + mColorPickerHorizontalPadding;
        // This is the same center as centerX/centerY, moved from bitmap coordinates into view
        // coordinates.
        mPickerBitmapCenterX = mPickerBitmapLeft + applicableWidth / 2;
        mPickerBitmapCenterY = mPickerBitmapTop + pickerHeight / 2;

        mBitmapViewRect.set(mPickerBitmapLeft, mPickerBitmapTop,
                mPickerBitmapLeft + applicableWidth, mPickerBitmapTop + pickerHeight);

        // Create touchable rectangle.
        float halfColorPointerRadius = mColorPointerRadius / 2;
        // The inset is half the pointer plus 5 px. With a radius of 35, that is 17 + 5 = 22 px
        // from each edge.
        float bleedingFactor = 5;
        mColorPickerTouchableRect.set(
                halfColorPointerRadius + bleedingFactor,
                halfColorPointerRadius + bleedingFactor,
                applicableWidth - halfColorPointerRadius - bleedingFactor,
                applicableHeight - halfColorPointerRadius - bleedingFactor);

        // Recycle previous buffer bitmap instance.
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            // The old bitmap is recycled before a new one is allocated, so two full-size buffers
            // are not held at once.
            mPickerBitmap.recycle();
        }

        // Create buffered Bitmap and a relatively temporal Canvas view to draw the object to the bitmap.
        mPickerBitmap = Bitmap.createBitmap(applicableWidth, pickerHeight, Bitmap.Config.ARGB_8888);
        RectF mRoundBounds = new RectF();
        mRoundBounds.set(0, 0, applicableWidth, pickerHeight);
        Canvas mCanvas = new Canvas(mPickerBitmap);
        mCanvas.drawRoundRect(mRoundBounds, CORNER_RADIUS, CORNER_RADIUS, mPickerPaint);

        mIsGeometryValid = true;
    }

    /**
     * Reports the current selected color on the color picker board by invoking the currently set
     * {@link OnColorPickListener} instance by passing the current selected color to it.
     */
    private void reportColorChanged() {
        if (mListener != null) {
            mListener.onColorPick(getColorWithAlphaLevel());
        }
    }

    /**
     * Scales the selected color value according to the currently selected alpha level and combines alpha value with
     * selected color. Returns the value after the transformation.
     *
     * @return the current selected color combined with alpha value.
     */
    private int getColorWithAlphaLevel() {
        // The wheel color's V is replaced by the slider brightness. For example, red with
        // mBrightness 0.525 comes out with a red channel of about 134, and its alpha is
        // mColorAlphaLevel.
        float[] tempColor = new float[3];
        Color.colorToHSV(mColor, tempColor);
        tempColor[2] = mBrightness;
        return Color.HSVToColor(mColorAlphaLevel, tempColor);
    }

    /**
     * Sets the progress value on the brightness seek bar. The seek bar progress represents the opposite value
     * of the brightness value (e.g. zero progress means full brightness) and thus will draw the slider
     * at the appropriate position.
     * <p/>
     * The initial color value at the seek bar should not change when setting the progress.
     *
     * @param invertedProgress the inverted brightness progress value to be set. Must be set between 0.0f and 1.0f.
     */
    private void updateBrightnessSeekBarProgress(float invertedProgress) {
        if (mBrightnessSeekBar != null) {
            mBrightnessSeekBar.setProgress((int) (invertedProgress * BRIGHTNESS_SEEK_BAR_RANGE));
        }
    }

    /**
     * Sets the given color to the actual brightness seek bar slider. This should not be considered as the currently
     * set color on the color wheel, although the way the brightness drawable processes brightness levels when the
     * seek bar is updated changes and requires to have a full brightness color.
     *
     * @param newColor the color to be set to the brightness seek bar drawables.
     */
    private void updateBrightnessSeekBarColor(int newColor) {
        // Apply current color to all seek bar sub drawables (track, background and slider).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable backgroundDrawable = mBrightnessSeekBar.getBackground();

            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progressDrawable = mBrightnessSeekBar.getProgressDrawable();

            if (progressDrawable != null) {
                // The gradient track is multiplied by the color, giving a sweep from the color to
                // black.
                progressDrawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
            }

            Drawable thumbDrawable = mBrightnessSeekBar.getThumb();

            if (thumbDrawable != null) {
                // SRC_IN paints the thumb's opaque pixels solid in the color.
                thumbDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Invalidate geometry values (like the color wheel bitmap) and invalidate the view to redraw.
     */
    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made through setProgress arrive with fromUser false and are ignored here.
        if (fromUser) {
            // Normalize the range from [0, 100] to [0, 1] and inverse the result.
            float invertedBrightnessPercentage = (1f - progress / 100f);
            mBrightness = invertedBrightnessPercentage * (MAX_BRIGHTNESS - MIN_BRIGHTNESS) + MIN_BRIGHTNESS;

            // Notify interested party that the selected color has changed.
            reportColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Must be overridden.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Must be overridden.
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field is not cleared, so the draw and touch paths check isRecycled instead.
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            mPickerBitmap.recycle();
        }
        mIsGeometryValid = false;

        super.onDetachedFromWindow();
    }

    /**
     * Receives the color selected on the color picker board.
     */
    interface OnColorPickListener {

        void onColorPick(int selectedColor);
    }
}
