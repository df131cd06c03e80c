/*
 * Draws a media tile's text and icons straight onto a Canvas: a title, a subtitle, info text, a
 * wrapped description, optional location icons and a share icon. The tile uses a square or an
 * elongated layout mode and one of seven appearances. The constructor fixes the mode, loads shared
 * pixel sizes once into static fields and builds the paints; setAppearance and setColorScheme then
 * reconfigure those paints and the description block. onMeasure adds up content size through
 * per-mode helpers, onLayout gives the description block its wrap width, and onDraw dispatches to
 * drawSquare, drawElongated or drawRealTimes. Drawing records where the share icon landed, and
 * getShareIconBounds reports that position afterwards.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.ui.view.TextBlock;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

/**
 * Setters that change text, icons or the share-icon flag call requestLayout so measurement runs
 * again. Setters that only move, hide or restyle drawn content call invalidate. setColorScheme
 * does neither.
 */
public final class MediaTileView2 extends View {
	/**
	 * Codes accepted by setAppearance; any other value throws. In elongated mode, REALTIME1 and
	 * REALTIME3 switch to the real-times measure and draw paths.
	 */
	private static final int APPEARANCE_ALBUM1 = 0;
	private static final int APPEARANCE_ALBUM2 = 1;
	private static final int APPEARANCE_EVENT = 2;
	private static final int APPEARANCE_REALTIME1 = 3;
	private static final int APPEARANCE_REALTIME2 = 4;
	private static final int APPEARANCE_REALTIME3 = 5;
	private static final int APPEARANCE_REALTIME4 = 6;

	/**
	 * Fixed for the view's lifetime by the constructor; most branches test for SQUARE and treat
	 * any other value as elongated.
	 */
	private static final int LAYOUT_MODE_SQUARE = 0;
	private static final int LAYOUT_MODE_ELONGATED = 1;

	/**
	 * Static pixel sizes shared by every instance, filled once by loadDimensions from the
	 * resources of the first view constructed.
	 */
	private static int elongatedSubtitleInfoGap;

	private static int squareLocationPadding;
	private static float elongatedInfoTextSize;
	private static float elongatedRtInfoTextSize;

	private static int squarePaddingLeft;
	private static int squarePaddingRight;
	private static int squarePaddingTop;
	private static int squareAlbumPaddingBottom;
	private static int squareEventPaddingBottom;

	private static int titleSubtitleGap;
	private static int subtitleInfoSpacing;
	private static int iconTextGap;
	private static int shareIconGap;

	private static int savedPaddingH;
	private static int savedPaddingV;

	private static int savedEventLikePaddingH;
	private static int savedEventLikePaddingV;

	private static int savedBorderWidth;

	private static float squareDescTextSize;
	private static float squareRtDescTextSize;
	private static float squareSubtitleTextSize;
	private static float savedSubtitleTextSize;

	private static int elongatedPadding;
	private static int elongatedRtPaddingLeft;
	private static int elongatedRtPaddingTop;
	private static int elongatedRtPaddingRight;
	private static int elongatedRtPaddingBottom;

	private static int bottomRowOffset;
	private static int elongatedLocationSubtitleGap;
	private static int elongatedSubtitleGap;
	private static int elongatedLocationInfoGap;

	/**
	 * Guards loadDimensions so later instances reuse the statics read by the first one, even if
	 * their own resources differ.
	 */
	private static boolean dimensionsLoaded = false;

	/**
	 * Starts at -1 in the constructor so the change check in setAppearance cannot skip the first
	 * call.
	 */
	private int appearance;
	/**
	 * Starts at -1 for the same reason, so setColorScheme(0) in the constructor actually applies
	 * colors.
	 */
	private int colorScheme;
	private int layoutMode;
	private String title;
	private String infoText;
	private String subtitle;
	/**
	 * Wrapped description; onLayout sets its wrap width, and setAppearance sets its line limit and
	 * text size.
	 */
	private TextBlock descriptionBlock;
	private Bitmap locationIcon;
	private Bitmap infoLocationIcon;
	/**
	 * Read only by drawElongated, which adds it to the title baseline.
	 */
	private int titleOffsetY;	// title offset in pixels
	private TextPaint titlePaint;
	private TextPaint infoPaint;
	private TextPaint subtitlePaint;
	private Paint bitmapPaint; // for drawing bitmaps
	/**
	 * Read only by drawRealTimes, which temporarily recolors the description block with it.
	 */
	private int tintColor;

	private boolean shouldShowShareIcon;
	private Bitmap shareIcon;
	/**
	 * Top-left of the share icon as last drawn, written by drawSquare and drawRealTimes and read
	 * by getShareIconBounds; both stay 0 until a draw sets them.
	 */
	private int shareIconX;
	private int shareIconY;
	/**
	 * Written only in drawSquare; drawRealTimes leaves it as it was.
	 */
	private boolean shareIconHidden;

	private boolean bottomRowHidden;
	/**
	 * Space kept free to the right of the elongated title, which is ellipsized short of it.
	 * onMeasure resets it to zero in square mode whenever the width is not EXACTLY.
	 */
	private int actionAreaWidth;

	/**
	 * Convenience constructor with no XML attributes.
	 */
	public MediaTileView2(Context context, int layoutmode) {
		this(context, null, layoutmode);
	}

	/**
	 * Order matters here: the statics must be loaded before padding and text sizes read them, and
	 * the description block and paints must exist before setAppearance and setColorScheme modify
	 * them.
	 */
	public MediaTileView2(Context context, AttributeSet attrs, int layoutMode) {
		super(context, attrs, 0);

		Resources resources = context.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		this.layoutMode = layoutMode;
		shouldShowShareIcon = true;

		if(!dimensionsLoaded) {
			loadDimensions(resources,displayMetrics);
		}

		// Square mode pads only horizontally. Its vertical spacing comes from squarePaddingTop and
		// the bottom-padding statics inside the measure and draw code.
		if(layoutMode == LAYOUT_MODE_SQUARE) {
			setPadding(squarePaddingLeft, 0, squarePaddingRight, 0);
		} else {
			setPadding(elongatedPadding, elongatedPadding, elongatedPadding, elongatedPadding);
		}

		// The two-line limit is short-lived: setAppearance(APPEARANCE_ALBUM1) below drops it to
		// one line.
		descriptionBlock = new TextBlock();
		descriptionBlock.setMaxLines(2);
		if(layoutMode == LAYOUT_MODE_SQUARE) {
			descriptionBlock.setTextSize(squareDescTextSize);
		} else {
			// Elongated description size is read from resources on each construction rather than
			// cached in a static.
			descriptionBlock.setTextSize((float)resources.getDimensionPixelSize(R.dimen.mv_e_desc_spec));

		}

		// bitmap paint
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		// title paint
		titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		if(layoutMode == LAYOUT_MODE_SQUARE) {
			titlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_title_spec));
		} else {
			titlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_e_title_spec));
		}

		// info paint
		infoPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		if(layoutMode == LAYOUT_MODE_SQUARE) {
			infoPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_info_spec));
		} else {
			infoPaint.setTextSize(elongatedInfoTextSize);
		}

		// subtitle paint
		subtitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		if(layoutMode == LAYOUT_MODE_SQUARE) {
			subtitlePaint.setTextSize(squareSubtitleTextSize);
		} else {
			subtitlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_e_subtitle_spec));
		}


		// The light share icon is used in square mode and the dark one in elongated mode; both
		// report their size to measurement and getShareIconBounds.
		if(layoutMode ==  LAYOUT_MODE_SQUARE) {
			shareIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_share_small_light);
		} else {
			shareIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_share_small_dark);
		}

		// let the appearance and color scheme be set by public methods
		appearance = -1;
		// Because appearance was -1, this always runs the ALBUM1 branch, which configures the
		// paints and the background for the chosen mode.
		setAppearance(APPEARANCE_ALBUM1);
		colorScheme = -1;
		// Scheme 0 falls into the default branch of setColorScheme.
		setColorScheme(0);

		// default members
		title = "";
		infoText = "";
		subtitle = "";
	}

	/**
	 * Reads every shared size. Fixed dp values go through TypedValue.applyDimension and are
	 * truncated by the int cast; for example, 6 dp at a density of 2.0 gives 12 px.
	 */
	private void loadDimensions( Resources resources, DisplayMetrics displayMetrics ) {

		squarePaddingLeft = resources.getDimensionPixelSize(R.dimen.mv_s_padding_left);
		squarePaddingRight = resources.getDimensionPixelSize(R.dimen.mv_s_padding_right);
		iconTextGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

		squarePaddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_padding_top);
		titleSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_s_title_subtitle_gap);
		subtitleInfoSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
		squareAlbumPaddingBottom = resources.getDimensionPixelSize(R.dimen.mv_s_item_album_padding_bottom);
		squareEventPaddingBottom = resources.getDimensionPixelSize(R.dimen.mv_s_event_rt_padding_bottom);

		shareIconGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);

		savedPaddingH = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_h);
		savedPaddingV = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_v);

		savedEventLikePaddingH = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_h);
		savedEventLikePaddingV = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_v);

		savedBorderWidth = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_border_width);

		squareDescTextSize = resources.getDimensionPixelSize(R.dimen.mv_s_desc_spec);
		squareRtDescTextSize = resources.getDimensionPixelSize(R.dimen.mv_s_rt_desc_spec);
		squareSubtitleTextSize = resources.getDimensionPixelSize(R.dimen.mv_s_subtitle_spec);
		savedSubtitleTextSize = resources.getDimensionPixelSize(R.dimen.mv_s_rt_saved_subtitle_spec);


		elongatedPadding = resources.getDimensionPixelSize(R.dimen.mv_e_padding);
		elongatedRtPaddingLeft = resources.getDimensionPixelSize(R.dimen.mv_e_rt_padding_left);
		elongatedRtPaddingTop = resources.getDimensionPixelSize(R.dimen.mv_e_rt_padding_top);
		elongatedRtPaddingRight = resources.getDimensionPixelSize(R.dimen.mv_e_rt_padding_right);
		elongatedRtPaddingBottom = resources.getDimensionPixelSize(R.dimen.mv_e_rt_padding_bottom);


		bottomRowOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
		elongatedLocationSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_subtitle_gap);
		elongatedSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_group_subtitle_gap);
		elongatedLocationInfoGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_infotext_gap);
		elongatedSubtitleInfoGap = resources.getDimensionPixelSize(R.dimen.mv_e_subtitle_info_gap);

		squareLocationPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
		elongatedInfoTextSize = resources.getDimensionPixelSize(R.dimen.mv_e_info_spec);
		elongatedRtInfoTextSize = resources.getDimensionPixelSize(R.dimen.mv_e_rt_info_spec);



		// Set last, so if a resource lookup throws, the flag stays false and the next construction
		// tries again.
		dimensionsLoaded = true;
	}

	/**
	 * Only drawSquare consults this flag; drawRealTimes draws the share icon whenever the bottom
	 * row is shown.
	 */
	public final void setShouldShowShareIcon(boolean shouldShow) {
		if(shouldShow != shouldShowShareIcon) {
			shouldShowShareIcon = shouldShow;
			requestLayout();
		}
	}

	// Title

	public final String getTitle() {
		return title;
	}

	/**
	 * Compares references, not contents, so an equal but separate String still triggers a layout
	 * pass; null is stored as "".
	 */
	public final void setTitle(String str) {
		if(str != title) {
			title = str == null ? "" : str;
			requestLayout();
		}
	}

	// Subtitle

	public final String getSubtitle() {
		return subtitle;
	}

	/**
	 * Same reference check and null-to-empty mapping as setTitle.
	 */
	public final void setSubtitle(String str) {
		if(str != subtitle) {
			subtitle = str == null ? "" : str;
			requestLayout();
		}
	}

	// InfoText

	public final String getInfoText() {
		return infoText;
	}

	/**
	 * Same reference check and null-to-empty mapping as setTitle.
	 */
	public final void setInfoText(String str) {
		if(str != infoText) {
			infoText = str == null ? "" : str;
			requestLayout();
		}
	}

	// Description block

	public final String getDescription() {
		return descriptionBlock.getText();
	}

	/**
	 * Requests layout with no change check; onLayout then rewraps the block to the view's current
	 * width.
	 */
	public final void setDescription(String str) {
		descriptionBlock.setText(str);
		requestLayout();
	}

	// Location Icon

	public final void setLocationIcon(Bitmap bitmap) {
		// Icon size feeds both measured width and height, so a new bitmap needs a layout pass, not
		// just a redraw.
		if(bitmap != locationIcon) {
			locationIcon = bitmap;
			requestLayout();
		}
	}

	public final void setInfoLocationIcon(Bitmap bitmap) {
		// Used only in elongated mode, by getContentWidth_Elongated, getContentHeight_Elongated
		// and drawElongated.
		if(bitmap != infoLocationIcon) {
			infoLocationIcon = bitmap;
			requestLayout();
		}
	}

	// Title offset

	public final void setTitleOffsetY(int offsetY) {
		// Moves the elongated title without changing the measured size, so a redraw is enough.
		if(titleOffsetY != offsetY) {
			titleOffsetY = offsetY;
			invalidate();
		}
	}

	// Share Icon and Tint Color

	public final int getTintColor() {
		return tintColor;
	}

	public final void setTintColor(int tintColor) {
		// Only the elongated real-times drawing reads the tint, so a redraw is requested only in
		// elongated mode.
		if(this.tintColor != tintColor) {
			this.tintColor = tintColor;

			if(layoutMode == LAYOUT_MODE_ELONGATED) {
				invalidate();
			}
		}
	}

	public final void getShareIconBounds(Rect outBounds) {
		// Returns an empty rect unless the appearance is REALTIME1 or REALTIME3 and the last
		// square draw left the icon visible. Otherwise it returns the last drawn position plus the
		// bitmap size, so results are current only after a draw.
		if(shareIconHidden || (appearance != APPEARANCE_REALTIME3 && appearance != APPEARANCE_REALTIME1)) {
			outBounds.setEmpty();
		} else {
			outBounds.set(shareIconX, shareIconY, shareIconX + shareIcon.getWidth(), shareIconY + shareIcon.getHeight());
		}
	}

	// Bottom Row

	public final void setBottomRowHidden(boolean hidden) {
		// Changes only what is drawn, not the measured size. In drawElongated it also moves the
		// subtitle row.
		if(hidden != bottomRowHidden) {
			bottomRowHidden = hidden;
			invalidate();
		}
	}

	// Action Area

	public final int getActionAreaWidth() {
		return actionAreaWidth;
	}

	public final void setActionAreaWidth(int actionAreaWidth) {
		// Only drawElongated reads this, to shorten the title, so a redraw is enough.
		if(this.actionAreaWidth != actionAreaWidth) {
			this.actionAreaWidth = actionAreaWidth;
			invalidate();
		}
	}

	// Appearance

	public final int getAppearance() {
		return appearance;
	}

	public final void setAppearance(int appearance) {
		// Each branch resets only some paint properties, so the result can depend on the previous
		// appearance. For example, elongated ALBUM1 leaves the info alpha at 0xb3 if the view was
		// REALTIME1 before.
		if(this.appearance != appearance) {
			this.appearance = appearance;

			switch(this.appearance) {
			case APPEARANCE_ALBUM1:
			case APPEARANCE_ALBUM2:
				// Albums allow one description line; every other appearance allows two.
				descriptionBlock.setMaxLines(1);

				if(layoutMode == LAYOUT_MODE_SQUARE) {
					// Only square albums and square events get a drawable background; every other
					// branch clears it with resource 0.
					setBackgroundDrawable(PlaceholderImages.createGradientBackground());
					descriptionBlock.setTextSize(squareDescTextSize);
					infoPaint.setAlpha(255);
					// Subtitle alpha 140 of 255 makes the album subtitle partly transparent, while
					// the info text stays opaque.
					subtitlePaint.setAlpha(140);
					subtitlePaint.setTypeface(Typeface.DEFAULT);
					subtitlePaint.setTextSize(squareSubtitleTextSize);
				} else {
					infoPaint.setTextSize(elongatedInfoTextSize);
					setBackgroundResource(0);
				}
				break;
			case APPEARANCE_EVENT:
				descriptionBlock.setMaxLines(2);

				if(layoutMode == LAYOUT_MODE_SQUARE) {
					setBackgroundDrawable(PlaceholderImages.createEventInfoBackground());
					descriptionBlock.setTextSize(squareDescTextSize);
					infoPaint.setAlpha(0xb3);
					subtitlePaint.setAlpha(255);
					subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
					subtitlePaint.setTextSize(squareSubtitleTextSize);
				} else {
					infoPaint.setTextSize(elongatedInfoTextSize);
					setBackgroundResource(0);
				}
				break;
			case APPEARANCE_REALTIME1:
				// Unlike REALTIME2 and REALTIME4, this branch sets the info alpha, subtitle alpha
				// and typeface in both layout modes.
				descriptionBlock.setMaxLines(2);
				if(layoutMode == LAYOUT_MODE_SQUARE) {
					descriptionBlock.setTextSize(squareRtDescTextSize);
					subtitlePaint.setTextSize(squareSubtitleTextSize);
				}
				infoPaint.setAlpha(0xb3);
				subtitlePaint.setAlpha(255);
				subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
				setBackgroundResource(0);
				if(layoutMode == LAYOUT_MODE_ELONGATED) {
					infoPaint.setTextSize(elongatedRtInfoTextSize);
				}
				break;
			case APPEARANCE_REALTIME2:
				descriptionBlock.setMaxLines(2);
				if(layoutMode == LAYOUT_MODE_SQUARE) {
					descriptionBlock.setTextSize(squareDescTextSize);
					infoPaint.setAlpha(0xb3);
					subtitlePaint.setAlpha(255);
					subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
					subtitlePaint.setTextSize(squareSubtitleTextSize);
				} else {
					infoPaint.setTextSize(elongatedInfoTextSize);
				}
				setBackgroundResource(0);
				break;
			case APPEARANCE_REALTIME3:
				// REALTIME3 uses the saved subtitle size in both modes, which also sets the badge
				// text size in drawSquare and drawRealTimes.
				descriptionBlock.setMaxLines(2);
				if(layoutMode == LAYOUT_MODE_SQUARE) {
					descriptionBlock.setTextSize(squareRtDescTextSize);
				}
				infoPaint.setAlpha(0xb3);
				subtitlePaint.setAlpha(255);
				subtitlePaint.setTypeface(Typeface.DEFAULT);
				subtitlePaint.setTextSize(savedSubtitleTextSize);
				setBackgroundResource(0);
				if(layoutMode == LAYOUT_MODE_ELONGATED) {
					infoPaint.setTextSize(elongatedRtInfoTextSize);
				}
				break;
			case APPEARANCE_REALTIME4:
				descriptionBlock.setMaxLines(2);
				if(layoutMode == LAYOUT_MODE_SQUARE) {
					descriptionBlock.setTextSize(squareDescTextSize);
					infoPaint.setAlpha(0xb3);
					subtitlePaint.setAlpha(255);
					subtitlePaint.setTypeface(Typeface.DEFAULT);
					subtitlePaint.setTextSize(savedSubtitleTextSize);
				} else {
					infoPaint.setTextSize(elongatedInfoTextSize);
				}
				setBackgroundResource(0);
				break;
			default:
				// Unknown codes throw after the field has already been assigned the new value,
				// while the paints keep their previous configuration.
				throw new IllegalArgumentException();
			}

			// Appearance changes styling only, so a redraw is requested without a layout pass.
			invalidate();
		}
	}

	// Color Scheme

	public final int getColorScheme() {
		return colorScheme;
	}

	public final void setColorScheme(int scheme) {
		// Scheme 1 and all other values each set one opaque color per layout mode on the
		// description, title, info and subtitle paints. Elongated non-1 schemes give the subtitle
		// its own color. Paint.setColor also replaces alpha, so calling this after setAppearance
		// overwrites the alpha values set there. It requests no redraw itself.
		if(scheme != colorScheme) {
			colorScheme = scheme;

			switch(colorScheme) {
				case 1:
					if(layoutMode == LAYOUT_MODE_SQUARE) {
						descriptionBlock.setTextColor(0xffffffff);
						titlePaint.setColor(0xffffffff);
						infoPaint.setColor(0xffffffff);
						subtitlePaint.setColor(0xffffffff);
					} else {
						descriptionBlock.setTextColor(0xff00a1ff);
						titlePaint.setColor(0xff00a1ff);
						infoPaint.setColor(0xff00a1ff);
						subtitlePaint.setColor(0xff00a1ff);
					}
					break;
				default:
					if(layoutMode == LAYOUT_MODE_SQUARE) {
						descriptionBlock.setTextColor(0xffffffff);
						titlePaint.setColor(0xffffffff);
						infoPaint.setColor(0xffffffff);
						subtitlePaint.setColor(0xffffffff);
					} else {
						descriptionBlock.setTextColor(0xff000000);
						titlePaint.setColor(0xff000000);
						infoPaint.setColor(0xff000000);
						subtitlePaint.setColor(0xff929292);
					}
					break;
			}
		}
	}

	/*
	 * View Override
	 */

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// On each axis, EXACTLY keeps the spec size. Otherwise the mode's content helper plus
		// padding is used, raised to the suggested minimum and capped at the spec size under
		// AT_MOST. For example, content 180 plus padding 10+10 under AT_MOST 150 gives min(200,
		// 150) = 150.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int finalHeight = MeasureSpec.getSize(heightMeasureSpec);

		if(widthMode != MeasureSpec.EXACTLY) {
			int contentWidth;

			if(layoutMode == LAYOUT_MODE_SQUARE) {
				contentWidth = getContentWidth_Square();
				// Square measurement clears actionAreaWidth, which only the elongated drawing
				// reads.
				actionAreaWidth = 0;
			} else {
				// Real-times measurement depends on the description block alone, plus the info row
				// for height.
				if(appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3) {
					// real times layout
					contentWidth = getContentWidth_Elongated_RealTimes();
				} else {
					contentWidth = getContentWidth_Elongated();
				}
			}

			finalWidth = contentWidth + getPaddingLeft() + getPaddingRight();
			finalWidth = Math.max(finalWidth, getSuggestedMinimumWidth());

			if(widthMode == MeasureSpec.AT_MOST) {
				finalWidth = Math.min(finalWidth,  MeasureSpec.getSize(widthMeasureSpec));
			}
		}

		if(heightMode != MeasureSpec.EXACTLY) {
			int contentHeight;

			if(layoutMode == LAYOUT_MODE_SQUARE) {
				contentHeight = getContentHeight_Square();
			} else {
				if(appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3) {
					// real times layout
					contentHeight = getContentHeight_Elongated_RealTimes();
				} else {
					contentHeight = getContentHeight_Elongated();
				}
			}

			finalHeight = contentHeight + getPaddingTop() + getPaddingBottom();
			finalHeight = Math.max(finalHeight, getSuggestedMinimumHeight());

			if(heightMode == MeasureSpec.AT_MOST) {
				finalHeight = Math.min(finalHeight,  MeasureSpec.getSize(heightMeasureSpec));
			}
		}

		setMeasuredDimension(finalWidth, finalHeight);
	}

	/**
	 * Width is the widest of three things: the description, the title, or a bottom row that sums
	 * info text, spacing, subtitle, icon gap, location icon and share gap. Empty strings count as
	 * zero. For example, info 60 + 12 + subtitle 80 + 12 + icon 24 + 4 = 192, which beats a 150 px
	 * title.
	 */
	private int getContentWidth_Square() {
		// calc common metrics
		float descriptionWidth = descriptionBlock.getTextWidth();
		float titleWidth = title.length() > 0 ? titlePaint.measureText(title) : 0;
		float infoTextWidth = infoText.length() > 0 ? infoPaint.measureText(infoText) : 0;
		float subtitleWidth = subtitle.length() > 0 ? subtitlePaint.measureText(subtitle) : 0;
		float locationWidth = locationIcon != null ? locationIcon.getWidth() : 0;

		// calc max content width
		float contentWidth = 0;
		contentWidth = Math.max(contentWidth, descriptionWidth);
		contentWidth = Math.max(contentWidth, titleWidth);

		contentWidth = Math.max(contentWidth, infoTextWidth+(float)subtitleInfoSpacing+subtitleWidth+(float)iconTextGap+locationWidth+(float)shareIconGap);

		// calc final width
		float width = contentWidth;
		// The float width is truncated, not rounded, to whole pixels.
		return (int)width;
	}

	/**
	 * Adds top padding, description lines, title size and the title–subtitle gap. The bottom row
	 * adds the taller of subtitle and info text (each including the appearance's bottom padding),
	 * rounded up, or the location icon height if that is taller.
	 */
	private int getContentHeight_Square() {
		// calc common metrics
		int padding = squarePaddingTop;
		// Events have no title line; albums have no description.
		boolean useTitle = appearance != APPEARANCE_EVENT;
		boolean useDescription = appearance != APPEARANCE_ALBUM1 && appearance != APPEARANCE_ALBUM2;

		int paddingBottom = 0;

		if(appearance == APPEARANCE_ALBUM1 || appearance == APPEARANCE_ALBUM2) {
			paddingBottom = squareAlbumPaddingBottom;
		} else {
			paddingBottom = squareEventPaddingBottom;
		}
		// Info text counts only when non-empty, but the subtitle height is always counted, even
		// for an empty subtitle.
		float infoTextHeight = infoText.length() > 0 ? (paddingBottom + infoPaint.getTextSize()) : 0;
		float subtitleHeight = paddingBottom + subtitlePaint.getTextSize();
		// Without a location icon, the bottom row is at least PlaceholderImages.getOverlayHeight
		// for this mode.
		float locationHeight = locationIcon != null ? locationIcon.getHeight() : PlaceholderImages.getOverlayHeight(layoutMode);

		if(useDescription) {
			// Non-album appearances pass both this check and the next one, so they reserve two
			// description line heights, matching the two-line limit setAppearance gives them.
			// Albums reserve none.
			padding += descriptionBlock.getLineHeight();
		}

		if(appearance == APPEARANCE_EVENT || appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3 || appearance == APPEARANCE_REALTIME4 || appearance == APPEARANCE_REALTIME2) {
			padding += descriptionBlock.getLineHeight();
		}


		if(useTitle) {
			padding += (int)Math.ceil(titlePaint.getTextSize());
		}

		padding += titleSubtitleGap;

		float bottomHeight = subtitleHeight;
		bottomHeight = Math.max(bottomHeight, infoTextHeight);
		// Text heights are rounded up before being compared with the icon height, which is already
		// a whole number.
		bottomHeight = (float)Math.ceil(bottomHeight);
		bottomHeight = Math.max(bottomHeight, locationHeight);

		float height = padding + bottomHeight;
		return (int)height;
	}

	/**
	 * Width is the widest of the title, the location icon plus gap plus subtitle, or the info icon
	 * plus gap plus info text. A missing icon counts as zero width, but its gap is still added.
	 */
	private int getContentWidth_Elongated() {
		float locationWidth = 0;
		if( locationIcon != null )
			locationWidth = locationIcon.getWidth();
		float infoLocationWidth = 0;
		if( infoLocationIcon != null )
			infoLocationWidth = infoLocationIcon.getWidth();

		float subtitleWidth = 0;
		if( subtitle.length() > 0 ) {
			subtitleWidth = subtitlePaint.measureText( subtitle );
		}
		float infoTextWidth = 0;
		if( infoText.length() > 0 ) {
			infoTextWidth = infoPaint.measureText( infoText );
		}

		// ALBUM1 uses the location-to-subtitle gap; every other appearance uses the group gap.
		// drawElongated makes the same choice, so measurement and drawing agree.
		float subtitleGap = (appearance != APPEARANCE_ALBUM1 ? elongatedSubtitleGap : elongatedLocationSubtitleGap);

		float contentWidth = 0;
		contentWidth = Math.max(contentWidth, titlePaint.measureText(title));

		contentWidth = Math.max(contentWidth, locationWidth + subtitleGap + subtitleWidth);
		contentWidth = Math.max( contentWidth, infoLocationWidth + elongatedLocationInfoGap + infoTextWidth );

		return (int)(0 + contentWidth);
	}

	/**
	 * Height is the title size plus each non-empty row (the taller of its text size and its icon,
	 * rounded up), plus the subtitle–info gap only when both rows exist. For example, title 20, a
	 * subtitle 14 with an 18 px icon, and info 12 with no icon and overlay 16 gives 20 + 18 + 16 +
	 * gap.
	 */
	private int getContentHeight_Elongated() {
		float locationHeight = locationIcon != null ? locationIcon.getHeight() : 0;
		float infoLocationHeight = infoLocationIcon != null ? infoLocationIcon.getHeight() : PlaceholderImages.getOverlayHeight(layoutMode);

		float infoHeight = infoText.length() > 0 ? infoPaint.getTextSize() : 0;
		float subtitleHeight = subtitle.length() > 0 ? subtitlePaint.getTextSize() : 0;

		int height = 0;
		height += (int)Math.ceil( titlePaint.getTextSize() );

		if( subtitleHeight > 0 ) {
			height += (int)Math.ceil( Math.max(subtitleHeight,locationHeight) );
		}

		if( infoHeight > 0 ) {
			height += (int)Math.ceil( Math.max(infoHeight,infoLocationHeight) );
		}

		if( subtitleHeight > 0 && infoHeight > 0 ) {
			height += elongatedSubtitleInfoGap;
		}

		return height;
	}

	/**
	 * The real-times side paddings are added on top of the view padding that onMeasure adds; the
	 * compound += truncates the float description width to int.
	 */
	private int getContentWidth_Elongated_RealTimes() {
		int width = 0;
		width += elongatedRtPaddingLeft;
		width += descriptionBlock.getTextWidth();
		width += elongatedRtPaddingRight;

		return width;
	}

	/**
	 * Only the description and the info text size are summed; the subtitle badge and share icon
	 * add no height of their own.
	 */
	private int getContentHeight_Elongated_RealTimes() {
		float infoHeight = infoText.length() > 0 ? infoPaint.getTextSize() : 0;

		int height = 0;
		height += elongatedRtPaddingTop;
		height += (int)Math.ceil(descriptionBlock.getTextHeight());
		if( infoHeight > 0 ) {
			height += (int)Math.ceil( infoHeight );
		}
		height += elongatedRtPaddingBottom;

		return height;
	}

	/**
	 * Wraps the description to the width inside horizontal padding and the full view height. For
	 * REALTIME1 and REALTIME3 it also subtracts the real-times side paddings, and in square mode
	 * with a subtitle, the subtitle width plus three saved paddings. Example: 300 − 32 = 268, then
	 * 268 − (18 + 70) − 8 − 8 = 164.
	 */
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// layout the description text block

		int descriptionBlockMaxWidth = 0;
		int descriptionBlockMaxHeight = 0;

		descriptionBlockMaxWidth = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
		// The height limit is the whole view height; vertical padding is not taken off.
		descriptionBlockMaxHeight = bottom - top;
		
		if(appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3) {
			// real times
			int maxWidth = 0;
			boolean savedFavoritesBadge = layoutMode == LAYOUT_MODE_SQUARE && subtitle.length() > 0;

			if(savedFavoritesBadge) {
				// subtitle width plus badge padding
				maxWidth = savedPaddingH * 3;
				maxWidth += (int)Math.ceil(subtitlePaint.measureText(subtitle));
			}
			
			descriptionBlockMaxWidth = Math.max(0, descriptionBlockMaxWidth - maxWidth - elongatedRtPaddingLeft - elongatedRtPaddingRight);
		}

		
		descriptionBlock.layout(descriptionBlockMaxWidth, descriptionBlockMaxHeight);
		// A redraw follows so the new wrap is painted even when layout does not invalidate the
		// view on its own.
		invalidate();
	}

	/**
	 * Works inside the padded content box, clamped at zero, and picks the drawing routine from the
	 * mode and, in elongated mode, the appearance.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
		int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

		if(layoutMode == LAYOUT_MODE_SQUARE) {
			drawSquare(canvas, left, top, width, height);
		} else {
			if(appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3) {
				// elongated real times
				drawRealTimes(canvas, left, top, width, height);
			} else {
				// normal elongated
				drawElongated(canvas, left, top, width, height);
			}
		}
	}

	/**
	 * Draws the description at the top, the title just above the bottom row, and a bottom row with
	 * info text on the left and the subtitle placed by appearance, then the icons at the right.
	 * Visibility here depends on which strings are empty, unlike the measure helpers, which go by
	 * appearance. It also updates the recorded share-icon position and hidden flag.
	 */
	private void drawSquare(Canvas canvas, int left, int top, int width, int height) {
		// pick the appropriate bottom padding

		int paddingBottom = 0;
		if(appearance == APPEARANCE_ALBUM1 || appearance == APPEARANCE_ALBUM2) {
			paddingBottom = squareAlbumPaddingBottom;
		} else {
			paddingBottom = squareEventPaddingBottom;
		}
		
		boolean useDescription = descriptionBlock.getText().length() > 0;
		boolean useTitle = this.title.length() > 0;
		boolean useInfo = this.infoText.length() > 0;
		boolean useSubtitle = this.subtitle.length() > 0;
		boolean useLocation = locationIcon != null;
		boolean useShareIcon;

		TextPaint subtitlePaint2;
		String subtitleText;
		if(appearance == APPEARANCE_ALBUM1) {
			// album: the bottom row shows the subtitle, or the title if there is no subtitle
			useShareIcon = false;

			// Example: with a title and no subtitle, the title moves into the bottom row in
			// titlePaint and no separate title line is drawn. With both set, the title keeps its
			// own line and the row shows the subtitle.
			boolean useTitleAndSubtitle = useTitle && useSubtitle;
			boolean titleInBottomRow = useTitle && !useSubtitle;
			useSubtitle = useTitle || useSubtitle;
			subtitlePaint2 = titleInBottomRow ? titlePaint : subtitlePaint;
			subtitleText = titleInBottomRow ? title : subtitle;
			useTitle = useTitleAndSubtitle;
		} else {
			// Only REALTIME1 and REALTIME3 show the share icon, and only while
			// setShouldShowShareIcon is true.
			useShareIcon = shouldShowShareIcon && (appearance == APPEARANCE_REALTIME1 || appearance == APPEARANCE_REALTIME3);
			subtitlePaint2 = subtitlePaint;
			subtitleText = subtitle;
		}

		// The title is lifted above the bottom row by the taller of the two row text sizes.
		float lineHeight = Math.max(subtitlePaint2.getTextSize(), infoPaint.getTextSize());

		// draw description text block
		if(useDescription) {
			descriptionBlock.draw(canvas, left, top + squarePaddingTop);
		}

		// draw title on the left
		if(useTitle) {
			// The title may use the full content width, with no room kept for icons.
			CharSequence displayTitle = TextUtils.ellipsize(title, titlePaint, (float)(width), TextUtils.TruncateAt.END);
			canvas.drawText(displayTitle, 0, displayTitle.length(), left, top + height - paddingBottom - lineHeight - (float)titleSubtitleGap, titlePaint);
		}

		// draw info text and subtitle
		if(!bottomRowHidden) {
			int locationWidth = useLocation ? locationIcon.getWidth() : 0;
			int locationHeight = useLocation ? locationIcon.getHeight() : 0;
			int shareIconWidth = useShareIcon ? shareIcon.getWidth() : 0;
			int shareIconHeight = useShareIcon ? shareIcon.getHeight() : 0;
			// Width kept at the right for icons: the location icon width plus shareIconGap
			// whenever either icon shows.
			int iconAreaWidth = (useLocation || useShareIcon) ? locationWidth + shareIconGap : 0;

			
			
			float textHorizontalGap = 0;

			// The spacing goes between the texts only when both exist.
			if(useInfo && useSubtitle) {
				textHorizontalGap = subtitleInfoSpacing;
			}

			// Truncate the text elements.
			// First pass assumes that we can let the text take what it needs.
			// If we run out of space in the second pass, then one of the elements needs truncation.
			// We only handle the case of two elements fighting for space one at a time -- we don't attempt to gracefully support three elements.

			float maxWidth1 = Math.max(width - iconAreaWidth - textHorizontalGap, 0);
			// Both texts start with the same allowance: the full width minus icons and spacing.
			float maxWidth2 = Math.max(width - iconAreaWidth - textHorizontalGap, 0);

			CharSequence text1 = TextUtils.ellipsize(infoText, infoPaint, maxWidth1, TextUtils.TruncateAt.END);
			CharSequence text2 = TextUtils.ellipsize(subtitleText, subtitlePaint2, maxWidth2, TextUtils.TruncateAt.END);
			float textWidth1 = infoPaint.measureText(text1, 0, text1.length());
			float textWidth2 = subtitlePaint2.measureText(text2, 0, text2.length());

			float segmentWidth = 0;
			segmentWidth += iconAreaWidth;
			segmentWidth += textHorizontalGap;
			if(useInfo) {
				segmentWidth += textWidth1;
			}
			if(useSubtitle) {
				segmentWidth += textWidth2;
			}

			// Example: allowance 188 in a width of 200, info 120 and subtitle 100 give 232 > 200.
			// Since 100 is not under 94, each text is capped at 94. A 60 px subtitle would stay
			// whole, and info would get 188 − 60 − 12 = 116.
			if(segmentWidth > width && useInfo && useSubtitle) {
				// must truncate one of the elements
				// pick which one to truncate by capping at 50% width each, then seeing which one goes under and still meets the other half's demand
				boolean truncateText1 = textWidth2 < maxWidth2 * 0.5;

				maxWidth1 = truncateText1 ? maxWidth1 - textWidth2 - (float)subtitleInfoSpacing : maxWidth1 / 2;
				// -1 marks that the subtitle keeps its first-pass ellipsis and measured width.
				maxWidth2 = truncateText1 ? -1 : maxWidth2 / 2;

				text1 = TextUtils.ellipsize(infoText, infoPaint, maxWidth1, TextUtils.TruncateAt.END);
				textWidth1 = infoPaint.measureText(text1, 0, text1.length());
				if(maxWidth2 > -1) {
					text2 = TextUtils.ellipsize(subtitleText, subtitlePaint2, maxWidth2, TextUtils.TruncateAt.END);
					textWidth2 = subtitlePaint2.measureText(text2, 0, text2.length());
				}
			}

			// draw the bottom row

			float x = 0;

			if(useInfo) {
				// Info text sits on the bottom baseline at the content's left edge; x records
				// where a subtitle following it starts.
				float y = top + height - paddingBottom;
				canvas.drawText(text1, 0, text1.length(), left, y, infoPaint);
				x = textWidth1 + textHorizontalGap;
			}

			// draw the subtitle, with a badge background for saved real times
			if(useSubtitle) {
				// These paddings matter only for the REALTIME3 and REALTIME4 badges.
				int paddingH = appearance == APPEARANCE_REALTIME3 ? savedPaddingH : savedEventLikePaddingH;
				int paddingV = appearance == APPEARANCE_REALTIME3 ? savedPaddingV : savedEventLikePaddingV;

				Rect subtitleBounds = new Rect();
				// Bounds are used only for the badge height, which only REALTIME3 and REALTIME4
				// draw, and there subtitlePaint2 is subtitlePaint.
				subtitlePaint.getTextBounds(subtitleText, 0, subtitleText.length(), subtitleBounds);

				float subtitleLeft = x;
				float subtitleBaseline;

				// Positions are relative to the content box, and left/top are added when drawing.
				// For REALTIME3 with width 200, text 60 and savedPaddingH 6, the text starts at
				// 134 and the badge at 128.
				switch (appearance)
				{
					case APPEARANCE_EVENT:
					case APPEARANCE_REALTIME1:
					case APPEARANCE_REALTIME2: {
						// right-aligned
						subtitleBaseline = height - paddingBottom;
						subtitleLeft = width - textWidth2;
						break;
					}
					case APPEARANCE_REALTIME3: {
						subtitleLeft = width - savedPaddingH - textWidth2;
						subtitleBaseline = height - paddingBottom - savedPaddingV;
						break;
					}
					case APPEARANCE_REALTIME4: {
						subtitleLeft = width - savedEventLikePaddingH - textWidth2;
						subtitleBaseline = height - paddingBottom - savedEventLikePaddingV;
						break;
					}
					default:
					{
						// drawn after the info text
						subtitleBaseline = height - paddingBottom;
						break;
					}
				}

				// The badge is a fill at alpha 0x40 under a stroked outline of savedBorderWidth at
				// alpha 0x7f. Both run to the content's right edge, so they cover the icon area
				// too.
				if(appearance == APPEARANCE_REALTIME3 || appearance == APPEARANCE_REALTIME4) {
					Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
					rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

					rectPaint.setColor(0xff000000);
					rectPaint.setAlpha(0x40);
					rectPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(left + subtitleLeft - paddingH, top + subtitleBaseline - subtitleBounds.height() - paddingV, left + width, top + subtitleBaseline + paddingV, rectPaint);

					rectPaint.setColor(0xffffffff);
					rectPaint.setAlpha(0x7f);
					rectPaint.setStyle(Paint.Style.STROKE);
					rectPaint.setStrokeWidth(savedBorderWidth);
					canvas.drawRect(left + subtitleLeft - paddingH, top + subtitleBaseline - subtitleBounds.height() - paddingV, left + width, top + subtitleBaseline + paddingV, rectPaint);
				}

				canvas.drawText(text2, 0, text2.length(), left + subtitleLeft, top + subtitleBaseline, subtitlePaint2);
			}

			// draw location icon
			if(useLocation) {
				// The icon's x is shifted right by shareIconGap, so it extends that far past the
				// content edge into the right padding.
				canvas.drawBitmap(locationIcon, left + width - locationWidth + shareIconGap, top + height - locationHeight, bitmapPaint);
			}

			// draw share icon
			if(useShareIcon) {
				// With a subtitle, the share icon sits at the top and stays reportable. Without
				// one, it shares the bottom row and inherits that row's hidden state.
				if(useSubtitle) {
					// with a subtitle: draw share icon at the top
					shareIconY = top + squarePaddingTop;

					shareIconHidden = false;
				} else {
					// without a subtitle: draw share icon in the bottom row
					shareIconY = top + height - paddingBottom - shareIconHeight;

					shareIconHidden = bottomRowHidden;
				}

				// Same right-edge rule as the location icon, so if both show they are drawn at the
				// same x when the widths match.
				shareIconX = left + width - shareIconWidth + shareIconGap;
				canvas.drawBitmap(shareIcon, shareIconX, shareIconY, bitmapPaint);
			}
		}
	}

	/**
	 * Draws the title at the top, then stacks rows upward from the bottom: the info row, then the
	 * subtitle row. Each row has its icon centered in one icon column as wide as the wider icon.
	 * Text heights come from the glyph bounds of "a" rather than from the text size.
	 */
	private void drawElongated(Canvas canvas, int left, int top, int width, int height) {
		
		Rect bounds = new Rect();

		float infoLocationWidth = 0;
		float infoLocationHeight = 0;
		float locationWidth = 0;
		float locationHeight = 0;
		
		if( infoLocationIcon != null ) {
			infoLocationWidth = (float)infoLocationIcon.getWidth();
			infoLocationHeight = (float)infoLocationIcon.getHeight();
		}
		if( locationIcon != null ) {
			locationWidth = (float)locationIcon.getWidth();
			locationHeight = (float)locationIcon.getHeight();
		}

		float iconAreaWidth = Math.max(locationWidth, infoLocationWidth);

		boolean useSubtitle = subtitle.length() > 0;
		boolean useInfo = infoText.length() > 0;

		float titleHeight = titlePaint.getTextSize();
		// The bounds of "a" have no ascender or descender, so centering text against icons uses
		// that small height.
		subtitlePaint.getTextBounds("a", 0, 1,bounds);
		float subtitleTextHeight = (float)bounds.height();
		infoPaint.getTextBounds("a", 0, 1, bounds);
		float infoTextHeight = (float)bounds.height();

		// The title is shortened to leave room for the action area and bottomRowOffset at the
		// right.
		float availableWidthForTitle = Math.max(width - actionAreaWidth - bottomRowOffset, 0);
		CharSequence titleText = TextUtils.ellipsize(title, titlePaint, availableWidthForTitle, TextUtils.TruncateAt.END);

		// draw title
		{
			CharSequence displayTitle = titleText;
			// titleOffsetY shifts the baseline, which sits one title text size below the top.
			canvas.drawText(displayTitle, 0, displayTitle.length(), left, top + titleOffsetY + titleHeight, titlePaint);
		}

		// draw info
		float infoRtGap = 0;

		// infoRtGap is how far the subtitle row sits above the bottom padding. It is the info row
		// height plus gap when info exists; with no info and a hidden bottom row, it is the
		// subtitle row's own height plus gap.
		if( useInfo ) {
			float infoIconHeight = Math.max( infoLocationHeight, infoTextHeight );
			float distanceFromLeft = elongatedLocationInfoGap; //gap between icon and text
			// The shorter of icon and text is offset by half the difference so they share a
			// center; with icon 16 and text 9, the text offset is 3.5.
			float infoIconOffsetY = (infoIconHeight - infoLocationHeight)/2.0f;
			float infoTextOffsetY = (infoIconHeight - infoTextHeight)/2.0f;
			
			if( !bottomRowHidden ) {
				// The info baseline rises from the bottom by squareLocationPadding plus the
				// centering offset.
				float y = top + height - squareLocationPadding - infoTextOffsetY;
				float x = left + iconAreaWidth + distanceFromLeft;
				if( infoLocationIcon != null ) {
					canvas.drawBitmap(infoLocationIcon, left + (iconAreaWidth - infoLocationWidth) / 2, top + height - squareLocationPadding - infoLocationHeight + infoIconOffsetY, bitmapPaint); //ICON
				}
				
				canvas.drawText( infoText, x, y, infoPaint ); //INFO TEXT
			}
			
			infoRtGap = infoIconHeight + (float)elongatedSubtitleInfoGap;
		} else if( bottomRowHidden ) {
			infoRtGap = Math.max( locationHeight, subtitleTextHeight ) + (float)elongatedSubtitleInfoGap;
		}

		// draw subtitle
		if( useSubtitle ) {
			float subtitleIconHeight = Math.max( locationHeight, subtitleTextHeight );
			// The subtitle baseline sits above the info row by infoRtGap and is centered against
			// the location icon in the same way.
			float y = top + height - squareLocationPadding - infoRtGap - (subtitleIconHeight - subtitleTextHeight)/2.0f; //y axis and add gap between top of info and subtitle
			// Same ALBUM1 gap choice as getContentWidth_Elongated.
			float distanceFromLeft = appearance != APPEARANCE_ALBUM1 ? (float)elongatedSubtitleGap : (float)elongatedLocationSubtitleGap;

			float x = left + iconAreaWidth + distanceFromLeft;
			
			if( locationIcon != null ) {
				canvas.drawBitmap( locationIcon, left + (iconAreaWidth-locationWidth)/2, top + height - squareLocationPadding - infoRtGap - locationHeight + (subtitleIconHeight - locationHeight)/2, bitmapPaint ); //ICON
			}	
						
			// The subtitle may use the width after the icon column and gap; actionAreaWidth is not
			// subtracted here.
			float maxWidth = Math.max(width - iconAreaWidth - distanceFromLeft, 0);	
			CharSequence subtitleTxt = TextUtils.ellipsize(subtitle, subtitlePaint, maxWidth, TextUtils.TruncateAt.END);
			canvas.drawText( subtitleTxt, 0, subtitleTxt.length(), x, y, subtitlePaint );	//SUBTITLE
		}
	}

	/**
	 * Insets by the real-times paddings and draws the description in the tint color. The bottom
	 * row has a REALTIME3-only subtitle badge at the left, info text inside a filled circle at the
	 * right and the share icon left of the circle, all sharing one vertical center.
	 */
	private void drawRealTimes(Canvas canvas, int left, int top, int width, int height) {
		boolean useInfo = infoText.length() > 0;
		boolean useSubtitle = appearance == APPEARANCE_REALTIME3 && subtitle.length() > 0;

		// cut out offsets
		left += elongatedRtPaddingLeft;
		top += elongatedRtPaddingTop;
		width -= elongatedRtPaddingLeft + elongatedRtPaddingRight;
		height -= elongatedRtPaddingTop + elongatedRtPaddingBottom;

		// draw description text
		{
			// tint the text and then restore the color
			int savedColor = descriptionBlock.getTextColor();
			descriptionBlock.setTextColor(tintColor);
			descriptionBlock.draw(canvas, (int)(float)left, (int)(float)top);
			descriptionBlock.setTextColor(savedColor);
		}

		// draw subtitle, info and share icon
		if(!bottomRowHidden) {
			int sw = shareIcon.getWidth();
			int sh = shareIcon.getHeight();

			int spH = savedPaddingH;
			int spV = savedPaddingV;

			Rect subtitleBounds = new Rect();
			// Measured even when the subtitle is not shown; lw and lh are then forced to zero.
			subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), subtitleBounds);

			float lw = useSubtitle ? subtitleBounds.width() : 0;
			float lh = useSubtitle ? subtitleBounds.height() : 0;

			float infoTextWidth = infoPaint.measureText(infoText);
			float infoTextHeight = infoPaint.getTextSize();
			float infoTextRadius = 0;

			if( useInfo ) {
				// The radius is half the larger of text width and size, plus 30% of the size as
				// margin. A 30 px wide info text at 12 px gives 15 + 3.6 = 18.6.
				infoTextRadius = Math.max( infoTextWidth/2, infoTextHeight/2 ) + 0.3f * infoTextHeight;
			}

			// vertical center of the bottom row
			float centerY = top + height - Math.max( lh/2, Math.max( sh/2, infoTextRadius ) );

			if( useSubtitle ) {
				// saved badge: white text on a gray background
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				int savedColor = subtitlePaint.getColor();
				// The badge text is drawn opaque; the subtitle paint's color is put back
				// afterwards so other drawing is unaffected.
				subtitlePaint.setColor(0xffffffff);

				float ltX = left + spH;
				float ltY = centerY + lh/2;

				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				p.setColor(0xff808080);
				p.setStyle(Paint.Style.FILL);
				// The badge covers the text bounds plus spH on each side and spV above and below,
				// so its left edge ltX − spH equals left.
				canvas.drawRect( ltX - spH, ltY - lh - spV, spH + (ltX + lw), ltY + spV, p );
				canvas.drawText( subtitle, 0, subtitle.length(), ltX, ltY, subtitlePaint );

				subtitlePaint.setColor( savedColor );
			}

			// Without info text, the share icon is placed from the content's right edge.
			float shareIconRight = left + width;

			if( useInfo ) {
				/* CIRCLE + INFO */
				int savedColor = infoPaint.getColor();
				// The circle's center sits one radius in from the right edge, so the circle
				// touches it, and the share icon's reference moves to the circle's left edge.
				float x = left + width - infoTextRadius;
				shareIconRight = x - infoTextRadius;

				infoPaint.setColor(0xff808080);
				canvas.drawCircle( x, centerY, infoTextRadius, infoPaint );
				infoPaint.setColor(0xffffffff);
				// The text is centered horizontally on the circle. The baseline is set half a text
				// size below center, minus half the descent, so the glyphs look vertically
				// centered.
				canvas.drawText(
						infoText,
						x - infoTextWidth/2,
						infoTextHeight/2 + centerY - infoPaint.getFontMetrics().descent/2,
						infoPaint);

				infoPaint.setColor(savedColor);
			}

			shareIconY = (int)centerY - sh/2;
			// The icon's left edge sits two icon widths left of shareIconRight, leaving one icon
			// width of space. With right 300 and a 24 px icon, x = 252, and y is the center minus
			// half the icon height, using integer division.
			shareIconX = (int)(shareIconRight - sw*2);
			/* SHARE ICON */
			canvas.drawBitmap( shareIcon, shareIconX, shareIconY, bitmapPaint );
		} 
	}
}
