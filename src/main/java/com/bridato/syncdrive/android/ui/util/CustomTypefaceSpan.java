/*
 * Text span that applies a typeface loaded from the app's fonts asset folder to both measurement
 * and drawing. Loaded typefaces sit in a static cache of 14 entries shared by all instances.
 * withTypeface returns a new span so that the injected singleton itself does not have to change.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomTypefaceSpan extends MetricAffectingSpan {

	/** An <code>LruCache</code> for previously loaded typefaces. */
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(14);

	/**
	 * Stays null until loadTypeface runs, so both update methods then pass null to setTypeface.
	 */
	private Typeface typeface;
	private Context context;

	@Inject
	public CustomTypefaceSpan(Context context) {
		this.context = context;
	}

	public final Typeface loadTypeface(String assetPath) {
		// The cache key is the bare asset path: "x.ttf" is looked up as "x.ttf" but loaded from
		// "fonts/x.ttf".
		typeface = typefaceCache.get(assetPath);

		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", assetPath));
			// Because the cache is static, a typeface loaded by any instance is reused by all
			// later ones until it is evicted.
			typefaceCache.put(assetPath, typeface);
		}

		return typeface;
	}

	/**
	 * Builds a separate span with the same Context, so the typeface is set on the new span rather
	 * than on this one.
	 */
	public final MetricAffectingSpan withTypeface(String assetPath){
		CustomTypefaceSpan span = new CustomTypefaceSpan(context);
		span.loadTypeface(assetPath);
		return span;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// Measurement and drawing apply the same typeface and flag, so text is measured the way it
		// is drawn.
		p.setTypeface(typeface);

		// OR adds subpixel positioning while keeping every flag already set on the paint.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		// Same steps as updateMeasureState, applied to the paint used when drawing.
		textPaint.setTypeface(typeface);

		textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
