/*
 * Maps a numeric font style code, as read from the fontType layout attribute by the font views, to
 * a typeface loaded through CustomTypefaceSpan, with unmatched codes giving null.
 */
package com.bridato.syncdrive.android.ui.customViews;

import android.graphics.Typeface;

import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

public final class FindFonts {

    private FindFonts() {
    }

    /**
     * Returns null for 0, which is the attribute default used by the font views, and for any value
     * outside 1 to 13, so callers keep their default typeface. The typefaceSpan is dereferenced
     * only when a case matches, so a null span is tolerated for those other codes.
     */
    public static Typeface getTypeface(CustomTypefaceSpan typefaceSpan, int style) {
        Typeface typeface = null;
        switch (style) {
            case 1:
                typeface = typefaceSpan.loadTypeface("ApexNewMedium.otf");
                break;
            case 2:
                typeface = typefaceSpan.loadTypeface("RobotoRegular.ttf");
                break;
            case 3:
                typeface = typefaceSpan.loadTypeface("RobotoItalic.ttf");
                break;
            case 4:
                typeface = typefaceSpan.loadTypeface("ApexBook.otf");
                break;
            case 5:
                typeface = typefaceSpan.loadTypeface("ApexBold.otf");
                break;
            case 6:
                typeface = typefaceSpan.loadTypeface("Roboto-Medium.ttf");
                break;
            case 7:
                typeface = typefaceSpan.loadTypeface("RobotoBold.ttf");
                break;
            case 8:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskDSStd-75Bd.otf");
                break;
            case 9:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskTXStd-75Bd.otf");
                break;
            case 10:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskTXStd-55Rg.otf");
                break;
            case 11:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskTXStd-65Md.otf");
                break;
            // Codes 11 and 12 load the same file, so they give the same face.
            case 12:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskTXStd-65Md.otf");
                break;
            // Codes 9 and 13 also load the same file.
            case 13:
                typeface = typefaceSpan.loadTypeface("NHaasGroteskTXStd-75Bd.otf");
                break;
            default:
                break;
        }
        return typeface;
    }
}
