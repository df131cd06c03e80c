/*
 * Formats text marked off by a token: pairs of markers are found with indexOf, the text between
 * them gets spans, and the markers are deleted. applySpans handles the first pair, and
 * colorizeSegments repeats it pair by pair with a foreground color plus one style from its varargs
 * in order. extractBetween returns the first marked text without styling, and the other helpers
 * add link handling or a whole-string underline to a TextView.
 */
package com.bridato.syncdrive.android.model.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpanTokensHelper {
	
	@Inject
	public SpanTokensHelper() {
		
	}
	
	/**
	 * Installs LinkMovementMethod unless the view already has one, since clickable spans only
	 * react to taps with it.
	 */
	public static void enableLinkMovement(TextView textView) {
        if (textView != null) {
            MovementMethod m = textView.getMovementMethod();
            if (!(m instanceof LinkMovementMethod && m != null)) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
	}

    /**
     * Styles only the first pair: for "a*b*c" with token "*" the markers sit at 1 and 3, each
     * style covers index 2 to 3 ("b"), and the result reads "abc". Content without two markers
     * comes back unchanged.
     */
    public static CharSequence applySpans(CharSequence content, String token, CharacterStyle... styles) {
        int tokenLength = token.length();
        int startingIndex = content.toString().indexOf(token);
        int endingIndex =
        		content.toString().indexOf(token, startingIndex + tokenLength);

        if (startingIndex < 0 || endingIndex < 0) {
            return content;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        for(CharacterStyle span : styles){
	        sb.setSpan(span, startingIndex + tokenLength, endingIndex, 0);
        }
        // The closing marker is deleted first so startingIndex still points at the opening one;
        // the builder shifts the spans as text is removed.
        sb.delete(endingIndex, endingIndex + tokenLength);
        sb.delete(startingIndex, startingIndex + tokenLength);
        return sb;
    }

    /**
     * For "x|ab|y" with token "|", start is 2 and end is 4, giving "ab"; null when no closing
     * marker follows.
     */
    public static CharSequence extractBetween(CharSequence content, String token) {
        int start =
        		content.toString().indexOf(token) +
                token.length();
        int end =
        		content.toString().indexOf(token, start);
        if (start < 0 || end < 0) {
            return null;
        }
        return content.subSequence(start, end);
    }

    /**
     * Pair i reads styles[i], so there must be at least one style per marker pair; an unpaired
     * trailing marker stays in the text.
     */
    public final CharSequence colorizeSegments(CharSequence content, String token, int color, CharacterStyle... styles) {
        int tokenLength = token.length();
        CharSequence acumulator = "";
        int i = 0;
        while (content.toString().contains(token)) {
            int startingIndex =
                    content.toString().indexOf(token) + token.length();
            int endingIndex =
                    content.toString().indexOf(token, startingIndex);
            if (endingIndex < 0) {
                break;
            }
            CharSequence substring =
                    content.subSequence(0, endingIndex + tokenLength);
            substring = applySpans(substring, token,new ForegroundColorSpan(color),styles[i]);
            acumulator = TextUtils.concat(acumulator, substring);
            // When the closing marker ends the content nothing is left to scan: for "a#b#" the end
            // is 3, 4 < 5, and the remainder is set empty.
            if (content.length() < endingIndex + tokenLength + 1) {
                content = "";
                break;
            }
            content =
                    content.subSequence(endingIndex + tokenLength, content.length());
            i++;
        }
        return TextUtils.concat(acumulator, content);
    }
    
    /**
     * Converting to String drops any spans already on cs before the underline span is applied.
     */
    public final void setUnderlinedText(final TextView textView,
            final CharSequence cs, final boolean isVisibleWhenUnderlined) {
        if (textView != null && cs != null) {
            setUnderlinedText(textView, cs.toString(), isVisibleWhenUnderlined);
        }
    }

    public final void setUnderlinedText(final TextView textView,
            final String s, final boolean isVisibleWhenUnderlined) { 
        if (textView != null && s != null) {
            SpannableString spannableString = new SpannableString(s);            
            // The span covers the whole string, and updateDrawState lets isVisibleWhenUnderlined
            // decide whether the underline is drawn, so false shows plain text.
            spannableString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setUnderlineText(isVisibleWhenUnderlined);
                }
            }, 0, spannableString.length(), 0);
            textView.setText(spannableString);        
        }
    }
}
