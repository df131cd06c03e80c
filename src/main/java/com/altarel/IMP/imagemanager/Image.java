/*
 * Wraps a decoded bitmap, or only its dimensions, together with an EXIF orientation code, a
 * natural flag and a bid value, and derives display geometry from them. Width and height always
 * describe the stored pixels. The display getters and computeScale swap width and height for the
 * four orientations that turn the picture a quarter turn. createOrientationMatrix builds the
 * transform that stands the stored pixels upright, and scaledMatrix appends the scale from
 * computeScale to it. computeScaleInset turns that scale into a distance from 1 so that two
 * candidate images can be ranked against the same bounds.
 */
package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;

/*
 * Wrapper for an image plus additional information
 */
public final class Image {
    /**
     * Stored-pixel size, taken from the bitmap or given directly; never swapped for orientation.
     */
    private int width;
    private int height;
    /**
     * One of the ExifInterface ORIENTATION_* codes; any other value behaves like normal
     * orientation in every method here.
     */
    private int orientation;
    private boolean natural;
    /**
     * Only stored, returned and printed within this class.
     */
    private int bid;
    private Bitmap bitmap;

    Image(Bitmap theBitmap, int theOrientation, boolean theIsNatural, int theBid) {
        bitmap = theBitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        orientation = theOrientation;
        natural = theIsNatural;
        bid = theBid;
    }

    // intrinsic
    Image(int theWidth, int theHeight, int theOrientation, boolean theIsNatural, int theBid) {
        width = theWidth;
        height = theHeight;
        orientation = theOrientation;
        natural = theIsNatural;
        bid = theBid;
    }

    /**
     * A plain bitmap is taken as upright, natural and with bid 0, so its orientation matrix is the
     * identity.
     */
    public Image(Bitmap theBitmap) {
        bitmap = theBitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        orientation = ExifInterface.ORIENTATION_NORMAL;
        natural = true;
        bid = 0;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * EXIF codes 5 to 8 (TRANSPOSE through ROTATE_270) are the quarter-turn cases, so width and
     * height trade places; a 4000x3000 bitmap tagged ROTATE_90 displays 3000 wide and 4000 high.
     */
    public final int getDisplayWidth() {
        return (orientation < ExifInterface.ORIENTATION_TRANSPOSE || orientation > ExifInterface.ORIENTATION_ROTATE_270) ? width
                : height;
    }

    public final int getDisplayHeight() {
        return (orientation < ExifInterface.ORIENTATION_TRANSPOSE || orientation > ExifInterface.ORIENTATION_ROTATE_270) ? height
                : width;
    }

    public final int getOrientation() {
        return orientation;
    }

    public final boolean isNatural() {
        return natural;
    }

    public final int getBid() {
        return bid;
    }

    /**
     * The scale is post-applied after the orientation, so it acts on the upright picture. A
     * negative bound on either side returns the orientation matrix alone.
     */
    public final Matrix scaledMatrix(int theBoundsW, int theBoundsH, int theScaleMode) {
        Matrix transform = createOrientationMatrix();

        if (theBoundsW >= 0 && theBoundsH >= 0) {
            PointF scale = computeScale(theBoundsW, theBoundsH, theScaleMode);
            transform.postScale(scale.x, scale.y);
        }

        return transform;
    }

    /**
     * Each case rotates or mirrors about the origin, which moves the content into negative
     * coordinates, then translates it back. For ROTATE_90, (x,y) becomes (-y,x), so x spans
     * -height..0 and the translate by height restores 0..height. TRANSPOSE needs no translate
     * because rotate then mirror yields (y,x). Normal and unknown codes leave the identity.
     */
    public final Matrix createOrientationMatrix() {
        Matrix result = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                result.postScale(-1.0F, 1.0F);
                result.postTranslate(width, 0.0F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result.postRotate(180.0F);
                result.postTranslate(width, height);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                result.postRotate(180.0F);
                result.postScale(-1.0F, 1.0F);
                result.postTranslate(0.0F, height);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                result.postRotate(90.0F);
                result.postScale(-1.0F, 1.0F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                result.postRotate(90.0F);
                result.postTranslate(height, 0.0F);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                result.postRotate(-90.0F);
                result.postScale(-1.0F, 1.0F);
                result.postTranslate(height, width);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result.postRotate(-90.0F);
                result.postTranslate(0.0F, width);
        }

        return result;
    }

    /**
     * Zero width or height yields (0,0). A negative bound yields (1,1). Otherwise mode 1 fits
     * (uniform min), mode 2 fills (uniform max), and any other mode stretches each axis on its
     * own. Example: a 400x200 ROTATE_90 image in 100x100 bounds uses raw 200x400, giving 0.5 and
     * 0.25; mode 1 returns 0.25 for both.
     */
    public final PointF computeScale(int theBoundsW, int theBoundsH, int theScaleMode) {
        PointF result;

        if (width != 0 && height != 0) {
            if (theBoundsW >= 0 && theBoundsH >= 0) {
                int rawW;
                int rawH;

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        rawW = height;
                        rawH = width;
                        break;
                    default:
                        rawW = width;
                        rawH = height;
                }

                // A zero bound is allowed and gives a scale of 0 on that axis.
                float scaleWidth = (float) theBoundsW / (float) rawW;
                float scaleHeight = (float) theBoundsH / (float) rawH;

                switch (theScaleMode) {
                    case 1:
                        float scale = Math.min(scaleWidth, scaleHeight);
                        result = new PointF(scale, scale);
                        break;
                    case 2:
                        float scale2 = Math.max(scaleWidth, scaleHeight);
                        result = new PointF(scale2, scale2);
                        break;
                    default:
                        result = new PointF(scaleWidth, scaleHeight);
                }
            } else {
                result = new PointF(1.0F, 1.0F);
            }
        } else {
            result = new PointF(0.0F, 0.0F);
        }

        return result;
    }

    /**
     * Maps a scale to how far it is from 1, treating shrinking and enlarging alike. Both 0.5 and
     * 2.0 give 0.5, and 1.0 gives 0. A zero scale gives 1. A smaller result means the image is
     * closer to the requested size.
     */
    public final PointF computeScaleInset(int theBoundsW, int theBoundsH, int theScaleMode) {
        PointF scale = computeScale(theBoundsW, theBoundsH, theScaleMode);

        float insetWidth = scale.x < 1.0F ? 1.0F - scale.x : 1.0F - 1.0F / scale.x;
        float insetHeight = scale.y < 1.0F ? 1.0F - scale.y : 1.0F - 1.0F / scale.y;

        scale.x = insetWidth;
        scale.y = insetHeight;

        return scale;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Image = {");
        sb.append(width).append(", ").append(height);
        sb.append(", ").append(orientationName(orientation));
        sb.append(", ").append(natural ? "nat:1" : "nat:0");
        sb.append(", bid: ").append(bid);
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Names which corner holds the first stored row and column under each EXIF code; unknown codes
     * print "??".
     */
    static String orientationName(int theOrientation) {
        String result;

        switch (theOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                result = "top-left";
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                result = "top-right";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result = "bot-right";
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                result = "bot-left";
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                result = "left-top";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = "right-top";
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                result = "right-bot";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result = "left-bot";
                break;
            default:
                result = "??";
        }

        return result;
    }
}
